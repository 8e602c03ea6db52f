/*
 * Loads the current student's papers from a web service and shows them in a ListView, for either a
 * course (when the launching intent carries "cono") or an activity (using globalVariable.actSeq).
 * GetTpListData runs on every onResume and every swipe-refresh, stores the parsed rows in
 * serverDataList on its background thread, and then calls showList on the UI thread to bind them.
 * Tapping a row opens a read-only screen, shows a blocked toast, or asks for confirmation before
 * launching TBLActivity or TBLGRATActivity with the row's fields as extras. A second path,
 * getExamData → GetExamData → show99View, fetches one paper's detail into examMap and examDataList
 * and builds a full-screen, read-only dialog of scores, marked options and answers. Failures of
 * the list fetch are routed through handler as message 3000, which offers a retry.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.TBLTpListViewAdapter;
import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

public class TBLTpListActivity extends BasicActivity {
    private static final String TAG = TBLTpListActivity.class.getSimpleName();

    private ListView lv;
    /**
     * Rows of the paper list, one map per non-null element of the response's "items" array. It is
     * written on GetTpListData's worker thread and read by showList on the UI thread. It stays
     * null until the first fetch succeeds, and showList treats null and empty the same way.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * One map per entry of items.subquList in the exam detail response. show99View reads
     * questionType, description, scoreDesc, imgPath, optionList, myAnswer and stdAnswer from each
     * map.
     */
    private ArrayList<HashMap<String, String>> examDataList;
    private SimpleAdapter adapter;

    private SharedPreferences sharedData;
    private Bundle bundle;
    /**
     * The detail response's "items" object flattened to string values; show99View reads ansTime,
     * teafEnam or teafNam, description and scoreDesc from it.
     */
    private HashMap<String, String> examMap;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Message code that makes handler close the progress dialog and rebuild the list; 3000 is the
     * only other code it handles.
     */
    private final int CLOSE_PROGRESSBAR = 10;

    /**
     * Download prefix for question images; show99View appends imgPath to it unchanged, so the file
     * name is sent without any encoding here.
     */
    private String imageUrl = "https://tbl.school.example/tblapi/tbl/download?file=";

    /**
     * Only sets up views and listeners; the first fetch comes from onResume, which the lifecycle
     * always runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);

        setTitle(isEnglish ? "Please select a paper" : "請選擇試卷");

        sharedData = getSharedPreferences("Data", 0);
        lv = findViewById(R.id.listView);
        bundle = getIntent().getExtras();

        mSwipeRefreshLayout = findViewById(R.id.refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh starts a new task instance, because an AsyncTask can execute only
                // once. The swipe spinner is hidden at once, so the progress dialog from
                // onPreExecute is the visible busy indicator.
                new GetTpListData().execute();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        Log.d(TAG, "onCreate End");

    }

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * the main thread; this lets GetTpListData post the error dialog from its worker thread. The
     * progress dialog is dismissed first, whatever the message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
            case CLOSE_PROGRESSBAR:
                showList();
                break;
            // Sent by GetTpListData.doInBackground when the request or JSON parsing fails. Retry
            // starts a fresh GetTpListData; cancel only closes the dialog.
            case 3000:
                progressDialog.dismiss();
                new AlertDialog.Builder(TBLTpListActivity.this)
                        .setTitle(getStringById(R.string.net_error_title))
                        .setMessage(getStringById(R.string.net_error_message))
                        .setPositiveButton(getStringById(R.string.net_error_retry),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new GetTpListData().execute();
                                    }
                                })
                        .setNegativeButton(getStringById(R.string.net_error_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {// 按下取消重整按鈕
                                    }
                                })
                        .show();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.tbl_tplist_page;
    }

    /**
     * Refetches each time the screen returns to the foreground, so coming back from a paper shows
     * its updated status.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        new GetTpListData().execute();
    }

    /**
     * With no rows the adapter is set to null so stale rows disappear. Otherwise a new adapter is
     * built over serverDataList on every call, and the click listener is reattached each time.
     */
    private void showList() {
        if (serverDataList == null || serverDataList.size() == 0) {
            lv.setAdapter(null);
        } else {
            // from and to pair up by index: payDate goes to title11 and amount goes to title22 in
            // each row layout.
            String[] from = {"payDate", "amount"};
            // 綁定介面
            int[] to = {R.id.title11, R.id.title22};
            TBLTpListViewAdapter listViewAdapter = new TBLTpListViewAdapter(
                    getApplicationContext(), serverDataList,
                    R.layout.tbl_tplist_list_item, from, to);
            lv.setAdapter(listViewAdapter);
            lv.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position,
                                        long id) {
                    // 取得所選的視圖
                    final HashMap<String, String> map = (HashMap<String, String>) lv
                            .getItemAtPosition(position);

                    // Checked before ansStatus, so a read-only row opens TBLReadOnlyActivity even
                    // when its ansStatus is 9. Every field of the row becomes a string extra.
                    if ("true".equals(map.get("readonly"))) {
                        Intent intent = new Intent(TBLTpListActivity.this, TBLReadOnlyActivity.class);
                        for (String key : map.keySet()) {
                            intent.putExtra(key, map.get(key));
                        }
                        startActivity(intent);
                        return;
                    }

                    // ansStatus為9表示已被封鎖
                    if ("9".equals(map.get("ansStatus"))) {
                        // The toast reads "blocked, cannot answer" and is centred on screen.
                        String msg_test_end = "已被封鎖無法作答";
                        Toast toast = Toast.makeText(TBLTpListActivity.this, msg_test_end,
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    // The warning says that leaving midway or pressing HOME scores 0. The 10dp
                    // padding on each side is converted to pixels by ImageTool.dip2px.
                    TextView msg = new TextView(TBLTpListActivity.this);
                    msg.setPadding(ImageTool.dip2px(TBLTpListActivity.this, 10),
                            ImageTool.dip2px(TBLTpListActivity.this, 10),
                            ImageTool.dip2px(TBLTpListActivity.this, 10),
                            ImageTool.dip2px(TBLTpListActivity.this, 10));
                    msg.setText("注意：中途退出或按HOME鍵，以0分計算");
                    msg.setTextColor(Color.RED);
                    msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                    // The dialog title is the row's description, and the positive button is
                    // labelled "answer".
                    new AlertDialog.Builder(TBLTpListActivity.this)
                            .setTitle(map.get("description"))
                            .setView(msg)
                            .setPositiveButton("作答", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is looked up again by the captured position when the
                                    // button is pressed, so it reflects whatever row sits at that
                                    // position in the list at that moment.
                                    final HashMap<String, String> map = (HashMap<String, String>) lv
                                            .getItemAtPosition(position);

                                    Intent intent = new Intent(TBLTpListActivity.this,
                                            TBLActivity.class);
                                    // 問卷題型為GRAT或是活動問卷，改導向至TBLGRATActivity
                                    if ("GRAT".equals(map.get("qutype"))
                                            || "應用活動".equals(map.get("qutype"))) {
                                        intent = new Intent(TBLTpListActivity.this,
                                                TBLGRATActivity.class);
                                    }
                                    // Each field is copied as a separate string extra, and the
                                    // whole map is also passed as "dataMap"; HashMap is
                                    // Serializable, so it fits in an Intent.
                                    for (String key : map.keySet()) {
                                        intent.putExtra(key, map.get(key));
                                    }

                                    intent.putExtra("dataMap", map);

                                    startActivity(intent);
                                }
                            }).setNegativeButton(getStringById(R.string.system_msg_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();

                }

            });
        }
    }

    /**
     * Expects an object with an "items" array of objects. Each non-null element becomes a map of
     * key → getString(key).trim(); getString turns numbers and booleans into text, and nested
     * arrays or objects into their JSON text. Null elements are skipped, so list indexes can
     * differ from JSON indexes. For example, items [{"a":" x "}, null, {"b":1}] gives [{a=x},
     * {b=1}]. Input of length 0 or 1 gives an empty list. Any error is logged, and the rows parsed
     * before it are still returned.
     */
    public ArrayList<HashMap<String, String>> parseClassList(String result) {
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        try {

            if (result.length() > 1) {
                JSONObject jsonObj = new JSONObject(result);
                JSONArray clsItems = jsonObj.getJSONArray("items");
                for (int i = 0; i < clsItems.length(); i++) {
                    HashMap<String, String> clsItem = new HashMap<String, String>();
                    if (!clsItems.isNull(i)) {
                        // 取得每一筆資料
                        JSONObject jsonRow = clsItems.getJSONObject(i);
                        // 取得所有jsonRow 物件的Key值
                        Iterator<String> keyIter = jsonRow.keys();
                        while (keyIter.hasNext()) {
                            String key = keyIter.next();
                            clsItem.put(key, jsonRow.getString(key).trim());
                        }
                        items.add(clsItem);
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "parseClassList Error:" + e.toString());
        }
        return items;
    }

    /**
     * Starts the detail fetch for one paper; the result appears later as the dialog built by
     * show99View.
     */
    public void getExamData(String quid) {
        new GetExamData().execute(quid);
    }

    /**
     * Posts stuno and quid to the exam detail URL, fills examMap and examDataList, and then shows
     * the detail dialog on the UI thread.
     */
    private class GetExamData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_EXAM_DETAIL);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... quid) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);
                map.put("quid", quid[0]);

                // Blocking network call, made here because doInBackground runs off the UI thread.
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject jsonObj = new JSONObject(resultString);
                returnCode = jsonObj.getString("result");
                this.result = "true";

                // 處理JSON回傳結果
                examMap = parseExamMap(resultString);
                // The response is parsed twice: parseExamMap reads the flat fields, and parseList
                // receives the "items" object's JSON text and pulls its "subquList" array.
                examDataList = parseList(jsonObj.getJSONObject("items").toString(), "subquList");

                Log.d(TAG, "examDataList size is :" + examDataList.size());
                Log.d(TAG, "examMap is :" + examMap);

            } catch (Exception e) {
                // On failure examMap and examDataList keep their earlier values, or stay null, yet
                // onPostExecute still calls show99View.
                this.result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            try {
                // Any exception thrown while building the dialog, whether from missing data or
                // from bad optionList JSON, is only logged, so no dialog appears in that case.
                show99View();
            } catch (Exception e) {
                Log.d(TAG, "show99View Exception:" + e.toString());
            }
        }
    }

    /**
     * Builds the whole dialog in code. A header block holds the answer time and teacher name (each
     * with a 20dp icon), then the question title beside the total score. After that comes one
     * block per examDataList entry. Everything is wrapped in a ScrollView inside a RelativeLayout
     * with a close button. Declared to throw because optionList parsing can raise JSONException.
     */
    public void show99View() throws Exception {

        LinearLayout dialogView = new LinearLayout(TBLTpListActivity.this);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        LinearLayout titleLayout = new LinearLayout(TBLTpListActivity.this);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setBackgroundResource(R.drawable.irs_record_bg);

        TextView time = new TextView(TBLTpListActivity.this);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        time.setTextColor(Color.BLACK);
        time.setText(examMap.get("ansTime") + "      ");
        Drawable imgTime = getResources().getDrawable(R.drawable.irs_ans_time);
        // setCompoundDrawables draws a drawable at the bounds it already has, so the bounds must
        // be set first; here they are a 20dp square.
        imgTime.setBounds(0, 0, ImageTool.dip2px(TBLTpListActivity.this, 20),
                ImageTool.dip2px(TBLTpListActivity.this, 20));
        time.setCompoundDrawables(imgTime, null, null, null);

        TextView teacher = new TextView(TBLTpListActivity.this);
        teacher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        teacher.setTextColor(Color.BLACK);
        teacher.setText(examMap.get(isEnglish ? "teafEnam" : "teafNam"));
        Drawable imgTeacher = getResources().getDrawable(R.drawable.irs_teacher);
        imgTeacher.setBounds(0, 0, ImageTool.dip2px(TBLTpListActivity.this, 20),
                ImageTool.dip2px(TBLTpListActivity.this, 20));
        teacher.setCompoundDrawables(imgTeacher, null, null, null);

        LinearLayout timeTeacherLayout = new LinearLayout(TBLTpListActivity.this);
        timeTeacherLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeTeacherLayout.addView(time);
        timeTeacherLayout.addView(teacher);
        titleLayout.addView(timeTeacherLayout);

        TextView title = new TextView(TBLTpListActivity.this);
        // The width is a share of the display width in pixels, multiplied before dividing: on a
        // display 1080 px wide the title gets 1080*50/100 = 540 px and the score gets 324 px.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(display.getWidth()
                * 50 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.LEFT;
        title.setLayoutParams(titleParams);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText("Q:" + examMap.get("description"));

        TextView score = new TextView(TBLTpListActivity.this);
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(
                display.getWidth() * 30 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
        scoreParams.gravity = Gravity.LEFT;
        score.setLayoutParams(scoreParams);
        score.setGravity(Gravity.LEFT);
        score.setTextColor(Color.BLACK);
        score.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        score.setText((isEnglish ? "Score" : "得分:") + examMap.get("scoreDesc"));

        LinearLayout titleScoreLayout = new LinearLayout(TBLTpListActivity.this);
        titleScoreLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleScoreLayout.addView(title);
        titleScoreLayout.addView(score);
        titleLayout.addView(titleScoreLayout);

        dialogView.addView(titleLayout);

        for (int index = 0; index < examDataList.size(); index++) {
            LinearLayout questLayout = new LinearLayout(TBLTpListActivity.this);
            questLayout.setOrientation(LinearLayout.VERTICAL);
            questLayout.setBackgroundResource(R.drawable.irs_record_bg);

            HashMap<String, String> questMap = examDataList.get(index);

            // 依題型呈現不同作答題型以及參考答案
            String examType = examDataList.get(index).get("questionType");

            TextView quest = new TextView(TBLTpListActivity.this);
            quest.setTextColor(Color.BLACK);
            quest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Questions are numbered from 1: index 0 shows as "1.".
            quest.setText((index + 1) + "." + (String) questMap.get("description"));
            questLayout.addView(quest);

            // A right-aligned box with 5dp margins on every side that shows this question's
            // scoreDesc.
            TextView mark = new TextView(TBLTpListActivity.this);
            mark.setTag("timer");
            LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timerParams.gravity = Gravity.RIGHT;
            timerParams.leftMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
            timerParams.rightMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
            timerParams.topMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
            timerParams.bottomMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
            mark.setLayoutParams(timerParams);
            mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mark.setTextColor(Color.BLACK);
            mark.setText((isEnglish ? "  Score" : "  得分:") + questMap.get("scoreDesc") + "  ");
            mark.setBackgroundResource(R.drawable.irs_record_btn_detail);
            questLayout.addView(mark);

            final String fileName = questMap.get("imgPath");
            ImageView imgView = new ImageView(TBLTpListActivity.this);
            String imagePath = imageUrl + fileName;
            // 有圖片路徑則圖片可點可放大
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(TBLTpListActivity.this,
                            150));
            imgParams.gravity = Gravity.CENTER;
            imgView.setLayoutParams(imgParams);
            imgView.setScaleType(ScaleType.CENTER_INSIDE);
            // The image, its click-to-zoom action and its hint are added only when imgPath is not
            // empty; otherwise the ImageView is built but never attached.
            if (!"".equals(fileName)) {
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ZoomImageActivity receives only the file name, not the full download
                        // URL.
                        Intent intent = new Intent(TBLTpListActivity.this, ZoomImageActivity.class);
                        intent.putExtra("imgFileName", fileName);
                        intent.putExtra("header", "");
                        startActivity(intent);
                    }
                });
                // The download runs asynchronously with the full URL and the bare file name.
                new ImageDownloaderTask(imgView, null, TBLTpListActivity.this).execute(imagePath,
                        fileName);

                questLayout.addView(imgView);

                TextView clickhint = new TextView(TBLTpListActivity.this);
                clickhint.setText(isEnglish ? "Click image to enlarge" : "點擊圖片可放大");
                clickhint.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams clickParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                clickParams.gravity = Gravity.CENTER;
                clickhint.setLayoutParams(clickParams);
                questLayout.addView(clickhint);
            }

            // 選項的部分
            // 單選
            if ("2".equals(examType)) {
                RadioGroup radioGroup = new RadioGroup(TBLTpListActivity.this);
                radioGroup.setTag("radioGroup" + index);

                // optionList holds JSON array text, because parseList stored the nested array
                // through getString. Each option needs optKey, optVal and correct, or the
                // JSONException aborts the whole dialog.
                JSONArray radioItems = new JSONArray(questMap.get("optionList"));
                // 計算JSONArray中的物件數目
                for (int i = 0; i < radioItems.length(); i++) {
                    JSONObject jsonRow = radioItems.getJSONObject(i);
                    RadioButton radioButton = new RadioButton(TBLTpListActivity.this);
                    // The plain tag and the R.id.btn keyed tag are stored separately, so both
                    // coexist: the first holds the option number, the second holds optKey.
                    radioButton.setTag("radioButton" + (i + 1));
                    radioButton.setTextColor(Color.BLACK);
                    radioButton.setText(jsonRow.getString("optKey") + "."
                            + jsonRow.getString("optVal"));
                    radioButton.setTag(R.id.btn, jsonRow.getString("optKey"));
                    radioButton.setEnabled(false);

                    // Buttons are disabled and checked by "correct", so the group marks the right
                    // answer; the student's own answer appears as text below it.
                    radioButton.setChecked(jsonRow.getBoolean("correct"));
                    radioGroup.addView(radioButton);
                }

                questLayout.addView(radioGroup);

                TextView userAns = new TextView(TBLTpListActivity.this);
                LinearLayout.LayoutParams ansParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ansParams.leftMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                ansParams.rightMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                ansParams.topMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                ansParams.bottomMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                userAns.setLayoutParams(ansParams);
                userAns.setTextColor(Color.BLACK);
                userAns.setText((isEnglish ? "My ans:" : "我的答案:") + questMap.get("myAnswer"));
                questLayout.addView(userAns);
            }
            // 複選
            else if ("3".equals(examType)) {
                JSONArray checkItems = new JSONArray(questMap.get("optionList"));
                // 計算JSONArray中的物件數目
                for (int i = 0; i < checkItems.length(); i++) {
                    JSONObject jsonRow = checkItems.getJSONObject(i);
                    CheckBox checkBox = new CheckBox(TBLTpListActivity.this);
                    // The tag combines the question index and the option number, e.g. question
                    // index 0, option 2 → "checkBox0_2".
                    checkBox.setTag("checkBox" + index + "_" + (i + 1));
                    checkBox.setTextColor(Color.BLACK);
                    checkBox.setText(jsonRow.getString("optKey") + "."
                            + jsonRow.getString("optVal"));
                    checkBox.setTag(R.id.btn, jsonRow.getString("optKey"));

                    // As with the single-choice case, the boxes show the correct options, and the
                    // student's answer is given as text underneath.
                    checkBox.setChecked(jsonRow.getBoolean("correct"));

                    checkBox.setEnabled(false);
                    questLayout.addView(checkBox);
                }

                TextView userAns = new TextView(TBLTpListActivity.this);
                LinearLayout.LayoutParams ansParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ansParams.leftMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                ansParams.rightMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                ansParams.topMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                ansParams.bottomMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                userAns.setLayoutParams(ansParams);
                userAns.setTextColor(Color.BLACK);
                userAns.setText((isEnglish ? "My ans:" : "我的答案:") + questMap.get("myAnswer"));
                questLayout.addView(userAns);
            }
            // 填充
            else if ("4".equals(examType)) {
                // A fill-in answer is shown in a disabled EditText, so it can be read but not
                // edited.
                EditText answerEt = new EditText(TBLTpListActivity.this);
                LinearLayout.LayoutParams answerEtParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                answerEtParams.leftMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                answerEtParams.rightMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                answerEtParams.topMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                answerEtParams.bottomMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                answerEt.setLayoutParams(answerEtParams);
                answerEt.setEnabled(false);
                answerEt.setTag("edit" + 1);
                answerEt.setTextColor(Color.BLACK);
                answerEt.setBackgroundResource(R.drawable.irs_record_blue_round);
                answerEt.setText((String) questMap.get("myAnswer"));
                questLayout.addView(answerEt);

                TextView refAns = new TextView(TBLTpListActivity.this);
                LinearLayout.LayoutParams refAnsParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                refAnsParams.leftMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                refAnsParams.rightMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                refAnsParams.topMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                refAnsParams.bottomMargin = ImageTool.dip2px(TBLTpListActivity.this, 5);
                refAns.setLayoutParams(refAnsParams);
                refAns.setTextColor(Color.BLACK);
                refAns.setText((isEnglish ? "Right ans:" : "標準答案:") + questMap.get("stdAnswer"));
                // The reference-answer line is attached only when stdAnswer is non-empty.
                if (!"".equals(questMap.get("stdAnswer")))
                    questLayout.addView(refAns);
            }

            dialogView.addView(questLayout);
        }

        // The ScrollView is added to the RelativeLayout before the close button, so the 30dp
        // button, aligned to the parent's right, is drawn on top of the scrolling content's
        // top-right corner.
        ScrollView dialogScrollView = new ScrollView(TBLTpListActivity.this);
        dialogScrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dialogScrollView.addView(dialogView);

        RelativeLayout dialogFindLayout = new RelativeLayout(TBLTpListActivity.this);
        dialogFindLayout.addView(dialogScrollView);

        Button btnCancel = new Button(TBLTpListActivity.this);
        btnCancel.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
                ImageTool.dip2px(TBLTpListActivity.this, 30), ImageTool.dip2px(
                        TBLTpListActivity.this, 30));
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnCancel.setLayoutParams(cancelParams);
        dialogFindLayout.addView(btnCancel);

        final ViewDialog alert = new ViewDialog();
        // Type "99" makes the dialog fill the screen. The dialog is not cancelable, so the close
        // button is the way to dismiss it.
        alert.showDialog(TBLTpListActivity.this, dialogFindLayout, "99");

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    /**
     * Holds one Dialog at a time: each showDialog creates a new Dialog and replaces the reference,
     * and dismiss closes only the latest one. showDialog must run before dismiss, since the field
     * is null until then.
     */
    public class ViewDialog {

        private Dialog dialog;

        public void showDialog(Activity activity, View content, String type) {
            dialog = new Dialog(activity);
            // requestWindowFeature has to be called before setContentView, or Android rejects the
            // window feature request.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(content);
            // "99" makes the window fill the screen in both directions; any other type keeps the
            // full width but wraps the height to the content.
            if ("99".equals(type)) {
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            } else {
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * Flattens the response's "items" object into key → trimmed string. Nested values such as
     * subquList end up in the map as JSON text. Input of length 0 or 1, or any parse error, gives
     * an empty or partly filled map.
     */
    public HashMap<String, String> parseExamMap(String resultString) {
        HashMap<String, String> dataMap = new HashMap<String, String>();
        try {
            if (resultString.length() > 1) {
                JSONObject jsonObj = new JSONObject(resultString);
                JSONObject clsItems = jsonObj.getJSONObject("items");
                // 取得所有items 物件的Key值
                Iterator<String> keyIter = clsItems.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    dataMap.put(key, clsItems.getString(key).trim());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseExamMap Error:" + e.toString());

        }
        return dataMap;
    }

    /**
     * Works like parseClassList, but reads the array named by itemName. It is called with the
     * "items" object's JSON text and "subquList".
     */
    public ArrayList<HashMap<String, String>> parseList(String resultString, String itemName) {
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        try {

            if (resultString.length() > 1) {
                JSONObject jsonObj = new JSONObject(resultString);
                JSONArray clsItems = jsonObj.getJSONArray(itemName);
                for (int i = 0; i < clsItems.length(); i++) {
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    if (!clsItems.isNull(i)) {
                        // 取得每一筆資料的JSONObject
                        JSONObject jsonRow = clsItems.getJSONObject(i);
                        // 取得所有jsonRow 物件的Key值
                        Iterator<String> keyIter = jsonRow.keys();
                        while (keyIter.hasNext()) {
                            String key = keyIter.next();
                            dataMap.put(key, jsonRow.getString(key).trim());
                        }
                        arrayList.add(dataMap);
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return arrayList;
    }

    /**
     * Fetches the paper list. The course-list URL is the default; doInBackground switches to the
     * activity-list URL when there is no "cono". Since each execute uses a new instance, that
     * switch never carries over to a later fetch.
     */
    private class GetTpListData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        private String url = getResources().getString(R.string.URL_TBL_STU_TPLIST);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("stuno", globalVariable.UserID);

                // 有cono則查課程試卷，否則查活動試卷
                if (bundle.getString("cono") != null) {
                    map.put("cono", bundle.getString("cono"));
                } else {
                    url = getResources().getString(R.string.URL_TBL_ACT_TPLIST);
                    map.put("actSeq", globalVariable.actSeq);
                }

                Log.d(TAG, "map is " + map.toString());

                // A blocking POST on the worker thread. The "result" field must be present for the
                // parse to continue; its value is read but not checked before the rows are parsed.
                resultString = serverResource.getWebServiceDataUsingPost(url, map);
                JSONObject jsonObj = new JSONObject(resultString);
                returnCode = jsonObj.getString("result");
                this.result = "true";

                // 處理JSON回傳結果
                serverDataList = parseClassList(resultString);
            } catch (Exception e) {
                this.result = "false";
                Log.d(TAG, "Exception:" + e.toString());
                // On failure serverDataList keeps its previous rows, and onPostExecute still runs
                // showList, so the old list stays visible behind the retry dialog.
                handler.sendEmptyMessage(3000);
            }

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Runs on the UI thread after doInBackground, so the rows stored in serverDataList are
            // bound to the ListView here.
            showList();
        }
    }
}
