/*
 * Shows a questionnaire for one course or for one of its teachers, records ratings and written
 * answers, and posts them to a web service. onCreate reads the intent extras, picks a fetch
 * endpoint from "type" and starts GetServerData. That task downloads the reply (falling back to a
 * copy in SharedPreferences), parses it into serverDataList, progDataList and teacherDataList, and
 * messages handler on the main thread. The handler picks one entry and calls initViewPager, whose
 * radio listeners write answers into questionAnsMap. Submit validates those answers, builds a JSON
 * array and runs UploadQuestionData; a successful upload clears the answers and fetches again.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.EvlQuestionTeacherListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.view.BadgeView;

/**
 * State lives in fields shared by the async tasks, the handler and the listeners built in
 * initViewPager. GetServerData assigns serverDataList, progDataList, teacherDataList, resultString
 * and me on its background thread, and UploadQuestionData reads me there. Every other field is
 * touched only from main-thread callbacks.
 */
public class EvlQuestionActivity  extends BasicActivity {
    
    private final static String TAG = "EvlQuestionActivity";
    private SimpleAdapter adapter;
    private Bundle bundle;
    private SharedPreferences sharedData;
    private MyApplication globalVariable;
    /**
     * One map per questionnaire entry, with each value stored as a trimmed string. In "class" mode
     * it holds a single map built from the whole "items" object; otherwise it holds one map per
     * element of "questions". initViewPager and showActionDialog index into this list.
     */
    private ArrayList<HashMap<String, String>> serverDataList; //取得每門課程問卷列表
    /**
     * Parsed "prog" entries; the only use here is passing them to EvlProgActivity from the
     * top-right button.
     */
    private ArrayList<HashMap<String, String>> progDataList;
    /**
     * Assigned only outside "class" mode, from "answeredTeacher"; its size is the answered count
     * shown on the page.
     */
    private ArrayList<HashMap<String, String>> teacherDataList; //已填寫教師列表
    /**
     * Raw text of the last fetch, read again in GetServerData.onPostExecute to check "result" and
     * "reason".
     */
    private String resultString;
    private ListView lv;
    private String url;
    /**
     * "class" versus anything else chooses the fetch and upload endpoints and which parsers run.
     * Pressing btn2 in initTypeBtn changes it to "teacher".
     */
    private String type = "class";
    /**
     * Copied from items.me by the parsers and sent back unchanged as the "me" upload parameter.
     */
    private String me;
    /**
     * Teacher number from the extras. When set, the handler preselects that teacher, the page
     * title no longer opens the picker, and uploads send push=Y.
     */
    private String teafno;
    private Button btn1;
    private Button btn2;
    private String norYn ;
    private TextView member;
    private LinearLayout memberLy ;
    /**
     * Message code sent to handler after every fetch; the only other code handled there is 3000,
     * for a fetch error.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    private List<String> choiceNumList = new ArrayList<String>();
    private List<String> questionNumList = new ArrayList<String>();
    /**
     * Answers keyed by page index. For example, "0_t3" holds the 1–6 rating for question 3 on page
     * 0, and "0_emi" holds the EMI choice "0" or "1". Keys are added only by radio listeners or
     * the EMI default, so a missing key means unanswered.
     */
    private HashMap<String, String> questionAnsMap = new HashMap<String, String>();
    private ViewPager mViewPager;
    private List<View> viewList;
    private List<String> titleList;
    private List<ImageView> dots;// 小圆点
    /**
     * Display labels built in showActionDialog, one per serverDataList entry, prefixed with a
     * full-width asterisk when canEvl is "true".
     */
    private String[] teacherKey;
    private int teacherIdx ;
    /**
     * Keys in an entry map that hold up to three open-question texts. onCreate swaps in the etoqt
     * keys when isEnglish is set, so every later lookup through toqt reads the English texts.
     */
    private String []toqt = {"toqt1","toqt2","toqt3"};
    private String []etoqt = {"etoqt1","etoqt2","etoqt3"};
    /**
     * Dot count used by addDots and selectDot; it does not follow viewList.size().
     */
    private static final int NUM_PAGES = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // The intent must carry extras, because bundle is read at once for type, teafno, norYn and
        // the title.
        bundle = getIntent().getExtras();
        // The swap happens before any lookup through toqt, so counting and display use the same
        // key set.
        if (isEnglish) {
            toqt = etoqt;
        }
        sharedData = getSharedPreferences("Data", 0);
        lv = (ListView) findViewById(R.id.listView);
        // Any type other than "class" uses URL_EVL_QUESTION and, after the fetch, the questions,
        // prog and answeredTeacher parsers.
        type = bundle.getString("type");
        if ("class".equals(type)) {
            url = getResources().getString(R.string.URL_EVL_STUQFC);
        } else {
            url = getResources().getString(R.string.URL_EVL_QUESTION);
        }
        teafno = bundle.getString("teafno");
        Log.d(TAG, "teafno is " + teafno);
        norYn = bundle.getString("norYn");
        Log.d(TAG, "norYn is " + norYn);

        globalVariable = (MyApplication) getApplication();
        // The title comes from "englishco" or "chineseCo"; the two keys differ in capitalisation
        // and must match what the caller put.
        setTitle(bundle.getString(isEnglish? "englishco":"chineseCo"));
        initTeacherBtn();

        // The dialog stays up until handler receives a message from the fetch, since handleMessage
        // dismisses it for every message.
        progressDialog.show();
        // doInBackground never reads the integer argument.
        new GetServerData().execute(1000);

        Log.d(TAG, "onCreate End");
    }
    /**
     * Sets up the two tabs on an inflated question page: btn1 shows the question scroll view, and
     * btn2 shows the list of teachers already answered (member). The page starts on btn1, and
     * "class" mode hides the teacher title and subject row. The badge on btn1 shows the size of
     * serverDataList, so the fetch must already have been parsed.
     */
    private void initTypeBtn(View view){
        memberLy = (LinearLayout) view.findViewById(R.id.memberLayout);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        member =  (TextView) view.findViewById(R.id.member);
        TextView title =  (TextView) view.findViewById(R.id.title);
        title.setVisibility("class".equals(type)?View.GONE:View.VISIBLE);
        LinearLayout title2Ly = (LinearLayout) view.findViewById(R.id.linearLayout2);
        title2Ly.setVisibility("class".equals(type)?View.GONE:View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        member.setVisibility(View.GONE);
        memberLy.setVisibility(View.GONE);
        btn1 = (Button) view.findViewById(R.id.btn01);
        btn2 = (Button) view.findViewById(R.id.btn02);
        btn1.setBackgroundResource(R.drawable.evl_baseline_red);
        btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        BadgeView badgeView = new BadgeView(this, btn1);
        if("0".equals(bundle.getString("cntY"))&&"0".equals(bundle.getString("cntN"))){
            badgeView.setText(serverDataList.size()+"");
        }else{
            badgeView.setText(serverDataList.size()+"");
        }
        badgeView.show();
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn1.setBackgroundResource(R.drawable.evl_baseline_red);
                btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                scrollView.setVisibility(View.VISIBLE);
                member.setVisibility(View.GONE);
                memberLy.setVisibility(View.GONE);
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn2.setBackgroundResource(R.drawable.evl_baseline_red);
                btn1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                // Choosing the second tab also switches type to "teacher". That changes the upload
                // endpoint and adds teafno and deptno to each submitted answer object.
                type = "teacher";
                scrollView.setVisibility(View.GONE);
                member.setVisibility(View.VISIBLE);
                memberLy.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Writes the title into the custom title_txt view instead of the window title, with 50 dp of
     * right padding.
     */
    public void setTitle(CharSequence title) {
        TextView txtTitle = findViewById(R.id.title_txt);
        txtTitle.setText(title);
        if("class".equals(type)){
        }
        txtTitle.setPadding(0,0,ImageTool.dip2px(this,50),0);

    }
    /**
     * Configures the two header buttons. btFunction is sized 50×35 dp and opens the teacher
     * picker, but it is set to GONE here. btFunctionR1 is visible, wraps its text at 35 dp height,
     * and opens EvlProgActivity with progDataList, norYn and the Chinese course name.
     */
    private void initTeacherBtn(){
        Button functionBt = (Button)findViewById(R.id.btFunction);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ImageTool.dip2px(this,50), ImageTool.dip2px(this,35));
        layoutParams.topMargin = ImageTool.dip2px(this,5);
        functionBt.setLayoutParams(layoutParams);
        functionBt.setVisibility(View.GONE);
        functionBt.setBackgroundResource(R.drawable.year_search_btn);
        functionBt.setText(getResources().getString(R.string.icon_evlquestion_1));
        functionBt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        functionBt.setTextColor(Color.WHITE);
        functionBt.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showActionDialog();
            }
        });

        Button functionBtR1 = (Button)findViewById(R.id.btFunctionR1);
        LinearLayout.LayoutParams layoutParamsR1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this,35));
        layoutParamsR1.topMargin = ImageTool.dip2px(this,5);
        layoutParamsR1.leftMargin = ImageTool.dip2px(this,5);
        layoutParamsR1.rightMargin = ImageTool.dip2px(this,5);
        functionBtR1.setLayoutParams(layoutParamsR1);
        functionBtR1.setVisibility(View.VISIBLE);
        functionBtR1.setBackgroundResource(R.drawable.year_search_btn);
        functionBtR1.setText(getResources().getString(R.string.icon_evlquestion_2));
        functionBtR1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        functionBtR1.setTextColor(Color.WHITE);
        functionBtR1.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent(EvlQuestionActivity.this,EvlProgActivity.class);
                intent.putExtra("progDataList",progDataList);
                intent.putExtra("norYn",norYn);
                intent.putExtra("chineseCo",bundle.getString("chineseCo"));
                startActivity(intent);
            }
        });
    }
    /* 選擇填寫教師 */
    private void showActionDialog() {
        teacherKey = new String[serverDataList.size()];
        for (int i = 0; i < serverDataList.size(); i++) {
            String nameLb = "";
            // Each entry must carry a canEvl value, because equals is called on it directly.
            if(serverDataList.get(i).get("canEvl").equals("true")){
                nameLb = "＊"+(isEnglish?serverDataList.get(i).get("teafenam"):serverDataList.get(i).get("teacherName"));
            }else{
                nameLb = (isEnglish?serverDataList.get(i).get("teafenam"):serverDataList.get(i).get("teacherName"));
            }
            teacherKey[i] = nameLb;

        }
        View dialogview = getLayoutInflater().inflate(R.layout.dialog_listview, null);
        final AlertDialog queryDialog = new AlertDialog.Builder(EvlQuestionActivity.this)
                .setTitle(isEnglish?"＊Can be evaluated":"＊目前可評量教師")
                .setView(dialogview)
                .setNegativeButton(getResources().getString(R.string.system_msg_cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        ListView listView = (ListView) dialogview.findViewById(R.id.lv);
        EvlQuestionTeacherListViewAdapter adapter = new EvlQuestionTeacherListViewAdapter(this,serverDataList,R.layout.evl_teacher_list_item,
                new String[]{"title11", "title12"} , new int[]{ R.id.title11, R.id.title12 });
        listView.setAdapter(adapter);
        //點選後更新畫面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(serverDataList.get(position).get("canEvl").equals("true")){
                    teacherIdx = position ;
                    // Answer keys use the page index, not the teacher index, so without clearing,
                    // answers given for the previous teacher would count for the new one.
                    questionAnsMap.clear();
                    initViewPager(teacherIdx);
                }else{
                    Toast toast;
                    toast = Toast.makeText(EvlQuestionActivity.this,isEnglish?"Cannot be evaluated now":"目前無法評量",Toast.LENGTH_LONG );
                    toast.setGravity(Gravity.CENTER,0, 0);
                    toast.show();
                }
                queryDialog.cancel();
            }
        });
        queryDialog.show();
    }
    /**
     * Builds the questionnaire page for serverDataList entry idx and installs it in the ViewPager.
     * It switches the window to fullscreen, resets the per-page counters and inflates
     * evl_class_question_v1 only for the matching index. For each built page it then fills the
     * teacher title, subjects, up to ten rating questions, the compliance section, the EMI
     * question and up to three open questions. It also wires the listeners that record answers in
     * questionAnsMap.
     */
    public void initViewPager(int idx) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LayoutInflater mInflater = getLayoutInflater();
        mInflater = LayoutInflater.from(this);
        viewList = new ArrayList<>();// 将要分页显示的View装入数组中
        choiceNumList.clear();
        questionNumList.clear();
        // Only the entry at idx produces a view, so viewList ends with one page when idx is in
        // range and with none otherwise.
        for(int i = 0; i < serverDataList.size(); i++) {
            if(idx == i){
                LinearLayout root = null;
                View v = mInflater.inflate(R.layout.evl_class_question_v1, null);
                root = (LinearLayout) v.findViewById(R.id.root_layout);
                // Every child except EditText fields hides the keyboard on touch, so tapping
                // outside a text field closes the keyboard.
                setAllChildViewTouchOutsideEvent(root);
                viewList.add(v);

            }
        }
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setCurrentItem(0);
        // instantiateItem adds the prebuilt view to the container and returns that view as the
        // page key, which is why isViewFromObject can be an identity check.
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }
        };
        mViewPager.setAdapter(mPagerAdapter);
        // pageChangeListener retitles the screen with the page position when the page changes.
        mViewPager.setOnPageChangeListener(pageChangeListener);

        for (int i = 0; i < viewList.size(); i++) {
            // j is the page index captured for the submit listener; it is also the prefix of every
            // answer key on this page.
            final int j = i ;
            View view = (View) viewList.get(i);

            initTypeBtn(view);
            // tempMap is always the idx entry. comp, isEmi and emiQuestion decide the compliance
            // and EMI sections below, using the English keys when isEnglish is set.
            HashMap<String, String> tempMap = serverDataList.get(idx);
            String comp = tempMap.get(isEnglish?"ecomp":"comp");
            String isEmi = tempMap.get("isEmi");
            String emiQuestion = tempMap.get(isEnglish?"emiQuestionEn":"emiQuestion");

            TextView memberTitle = (TextView) view.findViewById(R.id.title);
            // Without a fixed teacher, the title gets a 15 dp down-arrow and opens the teacher
            // picker on tap; with teafno set, tapping it does nothing.
            if (teafno == null) {
                Drawable nav_up=getResources().getDrawable(R.drawable.index_down);
                nav_up.setBounds(0, 0, ImageTool.dip2px(this,15),ImageTool.dip2px(this,15));
                memberTitle.setCompoundDrawables(null,null,nav_up,null);
            }
            memberTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (teafno == null){
                        showActionDialog();
                    }
                }
            });
            final TextView memberTitleTv = (TextView) view.findViewById(R.id.title2);
            final Button submitBt = (Button) view.findViewById(R.id.btn2);
            // The submit button is shown and wired only when the pager holds exactly one page.
            if (viewList.size() == 1) {
                submitBt.setVisibility(View.VISIBLE);
                submitBt.setText(getResources().getString(R.string.system_msg_Submit));
                submitBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //檢查每題是否作答
                        int tempInt = Integer.parseInt(choiceNumList.get(j));
                        boolean allDone = true;
                        List<String> questionNumbers = new ArrayList<String>();
                        for (int c = 1; c <= tempInt; c++) {
                            if (questionAnsMap.get(j + "_t" + c) == null) {
                                if (questionNumbers.size() > 0) {
                                    questionNumbers.add("、" + c);
                                }else{
                                    questionNumbers.add(c+"");
                                }
                                allDone = false;
                            }
                        }
                        if (questionNumbers.size() > 0) {
                            String questionNumber = "";
                            for(int one = 0; one < questionNumbers.size(); one++){
                                questionNumber += questionNumbers.get(one);
                            }
                            Toast toast;
                            toast = Toast.makeText(EvlQuestionActivity.this, "第" + questionNumber + "題未作答", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER,0, 0);
                            toast.show();
                            allDone = false;
                        }

                        // t6 and the EMI answer are read from page j once, then written into every
                        // page's object below. This replaces the t6 the loop copies per page.
                        String ansT6 = questionAnsMap.get(j + "_t6");
                        Log.d(TAG ,"ansT6 is "+ansT6);
                        String ansT8 = questionAnsMap.get(j + "_emi");
                        Log.d(TAG ,"ansT8 is "+ansT8);

                        if (allDone) {
                        // One JSON object per page, added in page order, makes up the array sent
                        // as the "answers" parameter.
                        JSONArray resultAry = new JSONArray();
                            for (int pos = 0; pos < viewList.size(); pos++) {
                                JSONObject jobj = new JSONObject();
                                try {
                                    View view = (View) viewList.get(pos);
                                    // Teacher-mode objects name the teacher and department from
                                    // tempMap, the entry this page was built for.
                                    if ("teacher".equals(type)) {
                                        jobj.put("teafno", tempMap.get("teafno"));
                                        jobj.put("deptno", tempMap.get("deptNo"));
                                    }
                                    // t1 to t10 are copied from questionAnsMap. In org.json, put
                                    // with a null value leaves the key out, so unanswered or
                                    // unused questions are absent, not null.
                                    for (int c = 1; c <= 10; c++) {
                                        jobj.put("t" + c, questionAnsMap.get(pos + "_t" + c));
                                        String str = questionAnsMap.get(pos + "_t" + c);
                                        if ("1".equals(questionAnsMap.get(pos + "_t" + c))) {
                                        } else if ("2".equals(questionAnsMap.get(pos + "_t" + c))) {
                                        }
                                    }
                                    jobj.put("t6", ansT6);
                                    // The EMI answer is sent as t8. When the EMI section is shown,
                                    // it defaults to "1" from the preset in initViewPager.
                                    jobj.put("t8", ansT8);

                                    //性平事件
                                    for (int c1 = -1; c1 < 9; c1++) {
                                        View compview = view.findViewById(R.id.compview2);
                                        EditText edit = (EditText) compview.findViewById(R.id.edit9);
                                        RadioGroup radioGroups =  (RadioGroup) compview.findViewById(R.id.rgComp);
                                        RadioButton radioButton = (RadioButton) compview.findViewById(radioGroups.getCheckedRadioButtonId());
                                        String tag = radioButton.getTag().toString();
                                        jobj.put("t7", tag+"");
                                        if (tag.equals("0")){
                                            continue ;
                                        }else{
                                            if(edit.getText().toString().length()==0){
                                                Toast toast;
                                                toast = Toast.makeText(EvlQuestionActivity.this, isEnglish ? "If it violates gender equality, please describe." : "勾違反性平選項需填寫意見", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                return ;
                                            }else{
                                                jobj.put("openq0", edit.getText().toString() + "");
                                            }
                                        }
                                    }
                                    //主觀題
                                    int openCount = Integer.parseInt(questionNumList.get(pos));
                                    for (int c = 1; c <= openCount; c++) {
                                        EditText answerTxt = (EditText) view.findViewById(getResources().getIdentifier("edit" + c, "id", getPackageName()));
                                        jobj.put("openq" + c, answerTxt.getText().toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                resultAry.put(jobj);
                            }
                        new UploadQuestionData().execute(resultAry.toString());
                            Log.d(TAG, "resultAry is " + resultAry.toString());
                        }
                    }
                });
        }

            // The header always uses teacherName, with only the suffix following the language.
            memberTitle.setText(tempMap.get("teacherName")+(isEnglish?"Instructor":"老師"));
            String tempSubject = "";
            try {
            // subjectList holds JSON array text, because org.json's getString turned the nested
            // array into text during parsing. Elements are joined with newlines and no trailing
            // one, so ["A","B"] becomes "A\nB". Text that fails to parse leaves the string empty
            // and hides the row.
            String subjectListStr = tempMap.get(isEnglish?"esubjectList":"subjectList");
            JSONArray subArray = new JSONArray(subjectListStr);
            for(int c = 0; c < subArray.length() ; c++){
                if(c == subArray.length()-1){
                    tempSubject += subArray.getString(c);
                }else {
                    tempSubject += subArray.get(c) + "\n";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
            memberTitleTv.setText(tempSubject);
            if(tempSubject.equals("")){
                memberTitleTv.setVisibility(View.GONE);
            }
            // tempInt counts the leading qDesc entries before the first empty or missing one. If
            // qDesc1 to qDesc4 are set and qDesc5 is empty, the count is 4. If all ten are set,
            // the loop never breaks and leaves 10.
            int tempInt = 0;
            for (int c = 1; c <= 10; c++) {
                String questionStr  = tempMap.get("qDesc"+c);
                if("".equals(questionStr)||questionStr==null){
                    break;
                }
                tempInt = c; //依據有作答的題數
            }
            // choiceNumList and questionNumList gain one entry per built page, read later by page
            // index. Every call to initViewPager clears them before building.
            choiceNumList.add("" + tempInt);
            // In teacher mode, the header names the signed-in user and shows the answered count in
            // red over the total of pending plus answered teachers. For example, 2 answered and 3
            // pending give "已填寫教師數: 2 / 5". The answered names, English or Chinese, fill the
            // member list one per line.
            if ("teacher".equals(type)) {
                TextView memberTitle1 = (TextView) view.findViewById(R.id.memberTitle1);
                memberTitle1.setText("學生:" + globalVariable.userName + " / " + globalVariable.UserID);
                TextView memberTitle2 = (TextView) view.findViewById(R.id.memberTitle2);
                memberTitle2.setText("");
                Spannable parent = new SpannableString("已填寫教師數: ");
                parent.setSpan(new ForegroundColorSpan(Color.BLACK), 0, parent.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Spannable content = new SpannableString("" + teacherDataList.size());
                content.setSpan(new ForegroundColorSpan(Color.RED), 0, content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                memberTitle2.setText(parent);
                memberTitle2.append(content);
                memberTitle2.append(" / " + (serverDataList.size() + teacherDataList.size()));
                //for show already evaluated teacher
                String teacherListString = "";
                for(int c = 0 ; c < teacherDataList.size(); c++){
                    if(c == teacherDataList.size() - 1){
                        teacherListString += ("" + teacherDataList.get(c).get(isEnglish? "teafenam" :"teaName") + "");
                    }else{
                        teacherListString += ("" + teacherDataList.get(c).get(isEnglish? "teafenam" : "teaName") + "\n");
                    }
                }
                member.setText(teacherListString);
            }
            // Rating rows v1 to v10 are found by resource name. A row whose description is empty
            // or missing is hidden but still gets its listener. Displayed text uses eqDesc in
            // English, while the count used for validation always comes from qDesc. The
            // agreement-scale label appears only above question 1.
            for (int c = 1; c <= 10; c++) {
                String questionStr =tempMap.get((isEnglish?"eqDesc":"qDesc")+c);
                View v = view.findViewById(getResources().getIdentifier("v" + c, "id", getPackageName()));
                if("".equals(questionStr)||questionStr==null){
                    v.setVisibility(View.GONE);
                }
                TextView title =(TextView) v.findViewById(R.id.title);
                title.setText(questionStr);
                TextView section = (TextView) v.findViewById(R.id.title2);
                section.setText(isEnglish?"Low<-------Level of Agreement------->High":"低" + "<-------同意程度------->" + "高");
                section.setVisibility("1".equals(c+"")?View.VISIBLE:View.GONE);
                RadioGroup radioGroups =  (RadioGroup)v.findViewById(R.id.q);
                // The group's tag is the answer key, for example "0_t4" for question 4 on page 0.
                // The listener reads the tag back instead of capturing c, so one listener body
                // serves every row.
                radioGroups.setTag(i + "_t" + c);
                radioGroups.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener(){
                    public  void  onCheckedChanged(RadioGroup group,  int  checkedId){
                        for (int i=0; i<group.getChildCount(); i++) {
                        }
                        if (checkedId != -1) {
                        // rank1 to rank6 store the strings "1" to "6", and any other id is only
                        // logged. A cleared group (id -1) leaves the previous answer in place.
                        switch (checkedId) {
                            case R.id.rank1:
                                questionAnsMap.put(group.getTag() + "", 1 + "");
                                break;
                            case R.id.rank2:
                                questionAnsMap.put(group.getTag() + "", 2 + "");
                                break;
                            case R.id.rank3:
                                questionAnsMap.put(group.getTag() + "", 3 + "");
                                break;
                            case R.id.rank4:
                                questionAnsMap.put(group.getTag() + "", 4 + "");
                                break;
                            case R.id.rank5:
                                questionAnsMap.put(group.getTag() + "", 5 + "");
                                break;
                            case R.id.rank6:
                                questionAnsMap.put(group.getTag() + "", 6 + "");
                                break;
                            default:
                                Log.v(TAG,"Huh?");                }
                        }
                    }
                });
                RadioButton q1 = (RadioButton) v.findViewById(R.id.rank1);
                q1.setClickable(true);
            }

            // Counts leading open questions through the toqt keys. Only an exact empty string
            // stops the count: three non-empty texts give 3, and an empty second text gives 1. A
            // missing key is counted like a present one.
            int tempCount2 = 0;
            for (int c = 0; c < toqt.length; c++) {
                if ("".equals(tempMap.get(toqt[c]))) {
                    break;
                } else {
                    tempCount2 = c+1;
                }
            }
            questionNumList.add("" + tempCount2);
            Log.d(TAG, "tempCount is " + tempCount2);


            // The compliance section is shown only when comp is non-empty. compList entries have
            // the form "N_text". For each slot N from 0 to 9, rb_ContentN is hidden unless some
            // entry has that N; if one does, the button shows the segment after the first
            // underscore and carries N as its tag. For example, "2_text" reveals rb_Content2 with
            // "text" and tag "2". edit9 is revealed only when some listed option has an N other
            // than 0.
            View compview2 = view.findViewById(R.id.compview2);
            final EditText edit9 = (EditText) compview2.findViewById(R.id.edit9);
            if (!"".equals(comp) && comp != null) {
                try {
                    TextView compTitle = (TextView) compview2.findViewById(R.id.title);
                    compTitle.setText(comp);
                    RadioButton rb_Content1 = (RadioButton) compview2.findViewById(R.id.rb_Content1);
                    RadioButton rb_Content2 = (RadioButton) compview2.findViewById(R.id.rb_Content2);
                    JSONArray compList = new JSONArray(tempMap.get(isEnglish?"ecompList":"compList"));
                    RadioButton rb_Content ;
                    edit9.setVisibility(View.GONE);
                    for (int c = -1; c < 9; c++) {
                        rb_Content = (RadioButton) compview2.findViewById(getResources().getIdentifier("rb_Content" + (c + 1), "id", getPackageName()));
                        rb_Content.setVisibility(View.GONE);
                        for (int d = 0; d < compList.length(); d++) {
                            String comStr = compList.getString(d);
                            String th = comStr.split("_")[0];
                            String content = comStr.split("_")[1];
                            if (th.equals((c + 1) + "")) {
                                rb_Content.setVisibility(View.VISIBLE);
                                rb_Content.setText(content);
                                rb_Content.setTag(th);
                                // Checking option 0 clears edit9; checking any other option shows
                                // a long centred toast with reporting instructions. The selected
                                // tag is not stored here; submit reads it from the group's checked
                                // button.
                                rb_Content.setOnClickListener(new RadioButton.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        RadioButton radio = (RadioButton) v2;
                                        String idx = radio.getTag().toString();
                                        Log.d(TAG, "onClick idx is "+idx +" text is "+radio.getText()+"  v2 isChecked is "+radio.isChecked());
                                        RadioButton rb0 = (RadioButton) compview2.findViewById(R.id.rb_Content0);
                                        if(radio.isChecked()){
                                            if(idx.equals("0")){
                                                for (int c = 0; c < 9; c++) {
                                                    edit9.setText("");
                                                }
                                            }else{
                                                Toast toast;
                                                toast = Toast.makeText(EvlQuestionActivity.this,isEnglish?"TO report a sexual assault incident, please call 07-5550123":"如有性平事件需具名通報請撥打07\u20105550123",Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER,0, 0);
                                                toast.show();
                                            }
                                        }
                                    }

                                });
                                if (!th.equals("0")) {
                                    edit9.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

            } else {
                compview2.setVisibility(View.GONE);
            }

            //EMI題
            final   View emiView = view.findViewById(R.id.emiView);
            // The EMI question shows unless isEmi is "false" or missing. Showing it presets i_emi
            // to "1", so submitting without touching it sends t8 = 1. Afterwards rank1 stores "0"
            // and rank2 stores "1".
            if("false".equals(isEmi) ||isEmi==null){
                emiView.setVisibility(View.GONE);
            }else{
                try{
                    TextView title =(TextView) emiView.findViewById(R.id.title);
                    TextView title2 =(TextView) emiView.findViewById(R.id.title2);
                    title2.setVisibility(View.GONE);
                    title.setText(emiQuestion);
                    questionAnsMap.put(i + "_emi", 1 + "");

                    RadioGroup radioGroups =  (RadioGroup)emiView.findViewById(R.id.rgEmi);
                    radioGroups.setTag(i + "_emi") ;
                    radioGroups.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener(){
                        public  void  onCheckedChanged(RadioGroup group,  int  checkedId){
                            for (int i=0; i<group.getChildCount(); i++) {
                            }
                            if (checkedId != -1) {
                            switch (checkedId) {
                                case R.id.rank1:
                                    questionAnsMap.put(group.getTag() + "", 0 + "");
                                    break;
                                case R.id.rank2:
                                    questionAnsMap.put(group.getTag() + "", 1 + "");
                                    break;

                                default:
                                    Log.v(TAG,"Huh?");                }
                            }
                        }
                    });
                    RadioButton q1 = (RadioButton) emiView.findViewById(R.id.rank1);

                    q1.setClickable(true);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Open-question rows e1 to e3 and their titles titleE1 to titleE3 are found by
            // resource name; an empty or missing text hides the row.
            for (int c = 0; c < toqt.length; c++) {
                String question =tempMap.get(toqt[c]);
                View v = view.findViewById(getResources().getIdentifier("e" + (c+1), "id", getPackageName()));
                if("".equals(question)||question==null){
                    v.setVisibility(View.GONE);
                }
                TextView title =(TextView) v.findViewById(getResources().getIdentifier("titleE" + (c+1), "id", getPackageName()));
                title.setText( question);
            }
        }
    }

    /**
     * Adds NUM_PAGES dot images to the dots layout, with the first marked selected. It also
     * installs a page-change listener that calls selectDot. That listener replaces
     * pageChangeListener, so the title no longer changes with the page afterwards. mViewPager must
     * already be set by initViewPager.
     */
    public void addDots(){
        //新建一个dots的集合
        dots = new ArrayList<ImageView>();
        //获取存放小圆点的布局
        LinearLayout dotLayout = (LinearLayout)findViewById(R.id.dots);
        //生成小圆点 循环生成根据页面数生成小圆点 NUM_PAGES页面个数
        for (int i = 0; i < NUM_PAGES; i++){
            ImageView dot = new ImageView(this);//新建一个小圆点的imageview
            dot.setImageDrawable(getResources().getDrawable(i==0? R.drawable.pager_selected : R.drawable.pager_unselected));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = ImageTool.dip2px(this,10);//设置小圆点间的间距

            dotLayout.addView(dot,params);//将生成的小圆点添加到layout上
            dots.add(dot);
        }
        //设置setOnPageChangeListener 用来监听页面的切换改变小圆点
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                selectDot(arg0);//用arg0的值来更新小点的状态
            }
        });
    }
    /**
     * Marks dot i as selected and every other dot as unselected; an i outside 0 to NUM_PAGES-1
     * leaves all dots unselected.
     */
    public void selectDot(int i){
        Resources res = getResources();
        for (int j = 0; j < NUM_PAGES; j++ ){
            Drawable drawable = res.getDrawable(j==i? R.drawable.pager_selected : R.drawable.pager_unselected);
            dots.get(j).setImageDrawable(drawable);
        }
    }

    /**
     * Runs on GetServerData's background thread. It starts from the reply cached under key TAG,
     * posts year, semester, seqno and the user id (plus filltype outside "class" mode), and caches
     * the new reply. On an exception, handler gets message 3000 and the cached text is returned.
     * With no network, mainHandler gets 2000 and the method returns an empty string.
     */
    private String readServerDataList() {
        String resultString = sharedData.getString(TAG, "");
        if (isNetworkAlive()) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("year", bundle.getString("sYear"));
                params.put("sem", bundle.getString("sem"));
                params.put("seqno", bundle.getString("seqno"));
                params.put("stuno", globalVariable.UserID);
                if ("teacher".equals(type)) {
                    // pblYn "Y" sends "b"; anything else, including a missing value, sends "n".
                    String filled = "Y".equals(bundle.getString("pblYn")) ? "b" : "n";
                    params.put("filltype", filled);
                }
                Log.d(TAG, "map is " + params.toString());
                resultString = serverResource.getWebServiceDataUsingPost(url, params);
                SharedPreferences.Editor editor = sharedData.edit();
                editor.putString(TAG, resultString);
                // commit writes synchronously on this background thread, so the cache is updated
                // before the reply is parsed.
                editor.commit();
            } catch (Exception e) {
                Log.d(TAG, "Error:" + e.toString());
                handler.sendEmptyMessage(3000);
            }
        } else {
            mainHandler.sendEmptyMessage(2000);
            return "";
        }
        return resultString;
    }

    /**
     * Turns the "items" object of a class-mode reply into a one-element list: each key of items
     * becomes a map entry with its trimmed string value, and me is read from it. A reply of length
     * 0 or 1, or one that fails to parse or lacks items or me, yields an empty list. The handler
     * then builds no page.
     */
    public ArrayList<HashMap<String, String>> parseClassList(String jsonStr) {

        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
        try {
            // The length check lets the empty string from an offline fetch give an empty list
            // without throwing.
            if (jsonStr.length() > 1) {
                JSONObject jsonAry = (new JSONObject(jsonStr)).getJSONObject("items");
                me = jsonAry.getString("me");
                HashMap<String, String> map = new HashMap<String, String>();
                Iterator it = jsonAry.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = jsonAry.getString(key);
                    map.put(key, value.trim());
                }
                tempList.add(map);
            }
        } catch (Exception e) {
            Log.d(TAG, "parseClassList Error:" + e.toString());
        }
        return tempList;
    }
    /**
     * Reads items.prog as an array of objects, giving one map per non-null element with trimmed
     * values. Null elements are skipped, so list indices need not match array indices. An error
     * partway returns what was collected so far.
     */
    public ArrayList<HashMap<String, String>> parseClassProgList(String jsonStr) {

        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
        try {
            if (jsonStr.length() > 1) {
                JSONArray jsonAry = (new JSONObject(jsonStr)).getJSONObject("items").getJSONArray("prog");
                for (int i = 0; i < jsonAry.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonAry.isNull(i)) {
                        JSONObject jsonObject = jsonAry.getJSONObject(i);
                        Iterator it = jsonObject.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            String value = jsonObject.getString(key);
                            map.put(key, value.trim());
                        }
                        tempList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseClassList Error:" + e.toString());
        }
        return tempList;
    }
    /**
     * The general parser used outside "class" mode. It reads items.me, then the array named by
     * target ("prog", "questions" or "answeredTeacher"), into one trimmed-string map per non-null
     * element. Because me is read first, a reply without it yields empty lists for all three
     * targets.
     */
    public ArrayList<HashMap<String, String>> parseQuestionList(String jsonStr, String target) {

        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
        try {
            if (jsonStr.length() > 1) {
                JSONObject jsonObj = (new JSONObject(jsonStr)).getJSONObject("items");
                me = jsonObj.getString("me");
                JSONArray jsonAry = jsonObj.getJSONArray(target);
                for (int i = 0; i < jsonAry.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonAry.isNull(i)) {
                        JSONObject jsonObject = jsonAry.getJSONObject(i);
                        Iterator it = jsonObject.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            String value = jsonObject.getString(key);
                            map.put(key, value.trim());
                        }
                        tempList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseQuestionList Error:" + e.toString());
        }
        return tempList;
    }
    /**
     * Parses the reply cached under key TAG, expecting "items" to be an array of objects, with one
     * trimmed map per non-null element. Empty or unparsable text gives an empty list.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
        String tempStr = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
        try {
            if (tempStr.length() > 1) {
                JSONArray jsonAry = (new JSONObject(tempStr)).getJSONArray("items");
                for (int i = 0; i < jsonAry.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonAry.isNull(i)) {
                        JSONObject jsonObject = jsonAry.getJSONObject(i);
                        Iterator it = jsonObject.keys();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            String value = jsonObject.getString(key);
                            map.put(key, value.trim());
                        }
                        tempList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
        }
        return tempList;
    }

    // ** view touch */------------

    public View.OnTouchListener m_onHideKeyboardTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View p_vView, MotionEvent p_meEvent)
        {
            // Hides the soft keyboard for whichever view is touched and returns false, so the
            // touch still reaches the view's normal handling, such as clicks, radio checks and
            // scrolling.
            InputMethodManager imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(p_vView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return false;
        }

    };


    /**
     * Walks the view tree depth-first. Each ViewGroup gets the listener and is then descended
     * into. Leaf views get it unless they are an EditText, so touching a text field still lets the
     * keyboard open.
     */
    public void setAllChildViewTouchOutsideEvent(ViewGroup p_views)
    {
        for (int i = 0; i < p_views.getChildCount(); i++)
        {
            View vChild = p_views.getChildAt(i);
            if (vChild instanceof ViewGroup)
            {
                setTouchOutsideListener(vChild);
                setAllChildViewTouchOutsideEvent((ViewGroup)vChild);

            }
            else
            {
                if (!(vChild instanceof EditText))
                {
                    setTouchOutsideListener(vChild);
                }
            }
        }

    }

    public void setTouchOutsideListener(View v)
    {
        v.setOnTouchListener(m_onHideKeyboardTouchListener);
    }
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so
     * messages from the background fetch are handled on the UI thread. Every message first
     * dismisses the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    // After a fetch with at least one entry, the page opens on the entry whose
                    // teafno equals the extra. The loop keeps the last match, so matches at 1 and
                    // 3 give 3; no extra or no match gives 0. An empty list builds nothing.
                    if (serverDataList.size() > 0) {
                        int idx = 0;
                        if (teafno != null && !"".equals(teafno)) {
                            for (int i = 0; i < serverDataList.size(); i++) {
                                if (teafno.equals(serverDataList.get(i).get("teafno"))) {
                                    idx = i;
                                }
                            }
                        }
                        Log.d(TAG,"initViewPager idx is "+idx);
                        initViewPager(idx);
                    }
                    break;
                // Sent by readServerDataList on a fetch error. Retry shows the progress dialog and
                // fetches again; Cancel only closes the dialog. doInBackground still sends
                // CLOSE_PROGRESSBAR after this message, so a page built from cached data may
                // already be behind the dialog.
                case 3000:
                    progressDialog.dismiss();
                    AlertDialog.Builder networkError = new AlertDialog.Builder(EvlQuestionActivity.this);
                    networkError.setTitle(getResources().getString(R.string.net_error_title))
                            .setMessage(getResources().getString(R.string.net_error_message))
                            .setPositiveButton(getResources().getString(R.string.net_error_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    new GetServerData().execute(1000);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    break;
            }
            super.handleMessage(msg);
        }

    };
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override


        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int state, float arg0, int arg1) {

        }

        @Override
        public void onPageSelected(int state) {
            // Title is the Chinese course name followed by the 1-based page and the page count, so
            // page 0 of a one-page pager ends in "1/1".
            setTitle(bundle.getString("chineseCo") + (state + 1) + "/" + viewList.size());
        }
    };
    /**
     * Fetch-and-parse task. doInBackground fetches, parses by type and posts CLOSE_PROGRESSBAR so
     * that handler builds the page. onPostExecute then checks the reply's "result"; when it is
     * "false", it shows the localized reason with an OK button that closes the activity. An empty
     * or non-JSON reply throws JSONException there and is only logged.
     */
    private class GetServerData extends AsyncTask<Integer, Integer, String> {
        String returnCode = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            resultString = readServerDataList();
                // In class mode, teacherDataList is not assigned and keeps whatever value it had
                // before.
                if ("class".equals(type)) {
                    serverDataList = parseClassList(resultString);
                    progDataList = parseClassProgList(resultString);
                } else {
                    progDataList = parseQuestionList(resultString,"prog");
                    serverDataList = parseQuestionList(resultString,"questions");
                    teacherDataList = parseQuestionList(resultString,"answeredTeacher");
                }
            // The message is queued before this method returns, so handler may build the page
            // before onPostExecute checks result.
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                returnCode = (new JSONObject(resultString)).getString("result");
                if("false".equals(returnCode)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(EvlQuestionActivity.this);
                    builder.setTitle((new JSONObject(resultString)).getString(isEnglish?"ereason":"reason"));
                    builder.setNegativeButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EvlQuestionActivity.this.finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Posts the answers JSON. onPreExecute fixes the endpoint from type: URL_EVL_STUFILL for
     * "class", URL_EVL_FILL otherwise. Parameters repeat the fetch identifiers, plus me from the
     * last parse and push, which is "Y" when teafno was given. Success is judged only by the
     * reply's result being "true". Any other outcome, including a network or parse exception,
     * shows the failure dialog with reason, which is empty when none was read.
     */
    private class UploadQuestionData extends AsyncTask<String, Integer, String> {
        String result ="";
        String resultString ="";
        String returnCode = "";
        String reason ="";
        String url = getResources().getString(R.string.URL_EVL_FILL);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            if ("class".equals(type)) {
                url = getResources().getString(R.string.URL_EVL_STUFILL);
            } else {
                url = getResources().getString(R.string.URL_EVL_FILL);
            }

        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("year", bundle.getString("sYear"));
                params.put("sem", bundle.getString("sem"));
                params.put("seqno", bundle.getString("seqno"));
                params.put("stuno", globalVariable.UserID);
                params.put("me", me);
                params.put("answers", arg0[0].toString());
                params.put("push",teafno!=null?"Y":"N");
                Log.d(TAG, "map:"+params.toString());
                Log.d(TAG, "url:"+url);
                resultString = serverResource.getWebServiceDataUsingPost(url, params);

                returnCode = (new JSONObject(resultString)).getString("result");
                // The reason key follows currentLocale instead of isEnglish; optString gives an
                // empty string when the key is absent.
                reason = (new JSONObject(resultString)).optString(currentLocale.equals("en")?"ereason":"reason");


                result = "true";

            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if("true".equals(returnCode)) {
                // Answers are cleared only after a confirmed upload, so a failed upload keeps
                // every choice for another try.
                questionAnsMap.clear();
                AlertDialog.Builder builder = new AlertDialog.Builder(EvlQuestionActivity.this);
                builder.setTitle(isEnglish ? "Upload Completed" : "上傳成功");
                builder.setNegativeButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Refetching goes through handler, which rebuilds the page from the fresh
                        // lists.
                        new GetServerData().execute(1000);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(EvlQuestionActivity.this);
                builder.setTitle(isEnglish ? "Upload Failed" : "上傳失敗");
                builder.setMessage(reason);
                builder.setNegativeButton(isEnglish?"OK":"確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    /**
     * Layout for this screen; the methods above look up listView, title_txt, btFunction,
     * btFunctionR1, viewpager and dots within it.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.viewpager_main;
    }
}
