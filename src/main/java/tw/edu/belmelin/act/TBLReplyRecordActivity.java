/*
 * Shows a student's record of answered questions and, on request, the full detail of one question.
 * onCreate starts GetQaListData, which posts to a list endpoint in the background and parses the
 * "items" array into serverDataList; showList then binds those rows to the ListView. Tapping a row
 * starts GetExamData, which fills examMap and examDataList from a detail endpoint, after which
 * show99View builds a full-screen, read-only dialog entirely in code. Whether the intent extras
 * carry "cono" picks the endpoint pair and request parameters for both fetches. A failed list
 * fetch sends message 3000 to the handler, which offers a retry; a failed detail fetch shows a
 * plain error dialog.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.TBLReplyRecordListViewAdapter;
import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.tool.ImageTool;

/**
 * @description: QA作答紀錄
 */
public class TBLReplyRecordActivity extends BasicActivity {

    private final static String TAG = TBLReplyRecordActivity.class.getSimpleName();
    /**
     * Message code the handler answers by dismissing the progress dialog and calling showList.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    private ListView lv;
    private SharedPreferences sharedData;
    private SimpleAdapter adapter;
    /**
     * One string map per answered question, written by GetQaListData on its worker thread and read
     * by showList on the UI thread once the task completes.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * Top-level fields of the detail response's "items" object, such as ansTime, teafNam,
     * teafEnam, description and scoreDesc, all stored as trimmed text.
     */
    private HashMap<String, String> examMap;
    /**
     * One map per sub-question from "items.subquList"; nested values such as optionList are held
     * as JSON text and parsed again while the dialog is built.
     */
    private ArrayList<HashMap<String, String>> examDataList;

    /**
     * Intent extras, read again by each background task. If the activity was started without
     * extras this is null, and the getString call throws inside the task's try block, so the fetch
     * is reported as failed.
     */
    private Bundle bundle;

    /**
     * Prefix for sub-question images; the imgPath value is appended to it unencoded.
     */
    private String imageUrl = "https://app.example/tblapi/tbl/download?file=";

    @Override
    protected int getLayoutId() {
        return R.layout.tbl_replyrecord_page;
    }

    /**
     * The bundle must be assigned before the task is started, because doInBackground reads it to
     * choose the endpoint.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        setTitle("作答記錄");
        sharedData = getSharedPreferences("Data", MODE_PRIVATE);
        lv = (ListView) this.findViewById(R.id.listView);
        bundle = getIntent().getExtras();
        new GetQaListData().execute();
        Log.d(TAG, "onCreate End");
    }

    /**
     * With a null or empty list nothing is bound, so the ListView stays empty and no message is
     * shown. Each row's "payDate" and "amount" values are handed to the adapter together with the
     * two text view ids.
     */
    private void showList() {
        if (serverDataList != null && serverDataList.size() != 0) {
            TBLReplyRecordListViewAdapter adapter =
                    new TBLReplyRecordListViewAdapter(getApplicationContext(),
                            serverDataList, R.layout.tbl_replyrecord_list_item,
                            new String[]{"payDate", "amount"},
                            new int[]{R.id.title11, R.id.title22});
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast depends on the adapter returning the row map for the position; the
                    // row's questionId becomes the quid of the detail request.
                    HashMap<String, String> hashMap = (HashMap<String, String>) lv.getItemAtPosition(position);
                    String questionId = hashMap.get("questionId");
                    getExamData(questionId);
                }
            });
        }
    }

    /**
     * Expects an object whose "items" member is an array of objects. Each non-null element becomes
     * a map from key to trimmed text; non-string values are stored as their text, for example
     * {"items":[{"questionId":" 7 "}]} gives one map {questionId=7}. Input of length 0 or 1 yields
     * an empty list. A parse error is logged and the rows collected so far are returned.
     */
    public ArrayList<HashMap<String, String>> parseClassList(String resultStr) {
        ArrayList<HashMap<String, String>> serverDataList = new ArrayList<>();
        try {
            if (resultStr.length() > 1) {
                JSONObject rootJObj = new JSONObject(resultStr);
                JSONArray namesArray = rootJObj.getJSONArray("items");
                for (int i = 0; i < namesArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    if (!namesArray.isNull(i)) {
                        JSONObject disJOBJ = namesArray.getJSONObject(i);
                        Iterator<String> keys = disJOBJ.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = disJOBJ.getString(key).trim();
                            hashMap.put(key, value);
                        }
                        serverDataList.add(hashMap);
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "parseClassList Error:" + ex.toString());
        }
        return serverDataList;
    }

    /**
     * Fetches the question list; result is set to "true" or "false" so onPostExecute can choose
     * between showing the list and offering a retry.
     */
    private class GetQaListData extends AsyncTask<String, Integer, String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        /**
         * Defaults to the endpoint used when the extras carry "cono"; doInBackground swaps it
         * otherwise. Each task instance starts from this default, so a retry chooses again.
         */
        private String url = getResources().getString(R.string.URL_TBL_STU_QALIST);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> hashParams = new HashMap<String, String>();
                hashParams.put("stuno", globalVariable.UserID);
                // With "cono" the request sends stuno and cono; without it, the other list
                // endpoint is used with stuno and actSeq.
                if (bundle.getString("cono") != null) {
                    hashParams.put("cono", bundle.getString("cono"));
                } else {
                    url = getResources().getString(R.string.URL_TBL_ACT_QALIST);
                    hashParams.put("actSeq", globalVariable.actSeq);
                }
                resultString = serverResource.getWebServiceDataUsingPost(url, hashParams);
                // Parsing the whole response and reading "result" makes a non-JSON reply or one
                // missing that key count as a failure; the value read does not affect the outcome.
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");
                result = "true";
                // Assigned on the worker thread; onPostExecute reads it on the UI thread only
                // after this method returns.
                serverDataList = parseClassList(resultString);
            } catch (Exception ex) {
                result = "false";
                Log.d(TAG, "Exception:" + ex.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // A failed fetch signals the retry handler; otherwise the list is shown.
            if ("false".equals(result)) {
                handler.sendEmptyMessage(3000);
                return;
            }
            showList();
        }
    }

    /**
     * Each call needs a new task instance, since an AsyncTask can be executed only once.
     */
    public void getExamData(String questionId) {
        new GetExamData().execute(questionId);
    }

    /**
     * Fetches one question's detail, where params[0] is the question id, and on success opens the
     * detail dialog.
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
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> hashParams = new HashMap<String, String>();
                hashParams.put("stuno", globalVariable.UserID);
                hashParams.put("quid", params[0]);
                // Without "cono" the request switches to the other detail endpoint and adds
                // actSeq; with it, only stuno and quid are sent.
                if (bundle.getString("cono") == null) {
                    url = getResources().getString(R.string.URL_TBL_ACT_EXAM_DETAIL);
                    hashParams.put("actSeq", globalVariable.actSeq);
                }

                resultString = serverResource.getWebServiceDataUsingPost(url, hashParams);
                JSONObject jsonObject = new JSONObject(resultString);
                returnCode = jsonObject.getString("result");

                result = "true";

                // parseExamMap logs its own errors and may return an empty map, but the next line
                // throws when "items" is not an object, which marks the fetch as failed.
                examMap = parseExamMap(resultString);
                // "items" is serialised back to text because parseList takes a JSON string and
                // reads the array under the given key.
                String jObj = new JSONObject(resultString).getJSONObject("items").toString();
                String key = "subquList";
                examDataList = parseList(jObj, key);

                Log.d(TAG, "examDataList size is :" + examDataList.size());
                Log.d(TAG, "examMap is :" + examMap);

            } catch (Exception ex) {
                result = "false";
                Log.d(TAG, "Exception:" + ex.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // Unlike a failed list fetch, this error dialog offers only a cancel button and no
            // retry.
            if ("false".equals(result)) {
                new AlertDialog.Builder(TBLReplyRecordActivity.this)
                        .setTitle(getStringById(R.string.net_error_title))
                        .setMessage(getStringById(R.string.net_error_message))
                        .setNegativeButton(getStringById(R.string.net_error_cancel), null)
                        .show();
                return;
            }
            try {
                // Any throw while building, such as an optionList that is not valid JSON, is
                // logged here and no dialog is shown.
                show99View();
            } catch (Exception e) {
                Log.d(TAG, "show99View Exception:" + e.toString());
            }
        }
    }

    /**
     * Builds the detail view in code: a header with answer time, teacher, question text and total
     * score, then one card per entry in examDataList in server order. A card shows the numbered
     * description, the score and an optional image, then controls that depend on questionType.
     * Throws when an optionList is not valid JSON or an option lacks optKey, optVal or correct.
     */
    public void show99View() throws Exception {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.parseColor("#FFFFFF"));

        LinearLayout ll_top = new LinearLayout(this);
        ll_top.setOrientation(LinearLayout.VERTICAL);
        ll_top.setBackgroundResource(R.drawable.irs_record_bg);

        {
            TextView txtAnsTime = new TextView(this);
            txtAnsTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            txtAnsTime.setTextColor(Color.BLACK);
            // A missing key is concatenated as the text "null"; the trailing spaces separate it
            // from the teacher name in the same row.
            String ansTime = examMap.get("ansTime");
            txtAnsTime.setText(ansTime + "      ");
            Drawable top_drawable = getResources().getDrawable(R.drawable.irs_ans_time);
            // setCompoundDrawables draws a drawable only with explicit bounds, so each icon is
            // sized to a 20dp square in pixels here.
            top_drawable.setBounds(0, 0, ImageTool.dip2px(this, 20), ImageTool.dip2px(this, 20));
            txtAnsTime.setCompoundDrawables(top_drawable, null, null, null);

            TextView txtTeacher = new TextView(this);
            txtTeacher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            txtTeacher.setTextColor(Color.BLACK);
            // isEnglish chooses between the two teacher-name keys of the response.
            String teacher = isEnglish ? examMap.get("teafEnam") : examMap.get("teafNam");
            txtTeacher.setText(teacher);
            Drawable top_drawable2 = getResources().getDrawable(R.drawable.irs_teacher);
            top_drawable2.setBounds(0, 0, ImageTool.dip2px(this, 20), ImageTool.dip2px(this, 20));
            txtTeacher.setCompoundDrawables(top_drawable2, null, null, null);

            LinearLayout ll_time = new LinearLayout(this);
            ll_time.setOrientation(LinearLayout.HORIZONTAL);
            ll_time.addView(txtAnsTime);
            ll_time.addView(txtTeacher);
            ll_top.addView(ll_time);
        }
        {
            TextView txtExamName = new TextView(this);
            // The question text takes half of the display width in pixels, e.g. 540 of 1080, and
            // the score below takes 30 percent, e.g. 324.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(display.getWidth() * 50 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            txtExamName.setLayoutParams(params);
            txtExamName.setGravity(Gravity.LEFT);
            txtExamName.setTextColor(Color.BLACK);
            txtExamName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            String name = "Q:" + examMap.get("description");
            txtExamName.setText(name);

            TextView txtScoreDesc = new TextView(this);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(display.getWidth() * 30 / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.LEFT;
            txtScoreDesc.setLayoutParams(params1);
            txtScoreDesc.setGravity(Gravity.LEFT);
            txtScoreDesc.setTextColor(Color.BLACK);
            txtScoreDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            String scoreDesc = isEnglish ? "Score" : "得分:";
            String scoreStr = examMap.get("scoreDesc");
            scoreDesc += scoreStr;
            txtScoreDesc.setText(scoreDesc);

            LinearLayout ll_scoreDesc = new LinearLayout(this);
            ll_scoreDesc.setOrientation(LinearLayout.HORIZONTAL);
            ll_scoreDesc.addView(txtExamName);
            ll_scoreDesc.addView(txtScoreDesc);

            ll_top.addView(ll_scoreDesc);
        }
        content.addView(ll_top);

        // Cards are numbered from 1, so the first sub-question is labelled "1." followed by its
        // description.
        for (int i = 0; i < examDataList.size(); i++) {
            LinearLayout ll_ans = new LinearLayout(this);
            ll_ans.setOrientation(LinearLayout.VERTICAL);
            ll_ans.setBackgroundResource(R.drawable.irs_record_bg);
            HashMap<String, String> hashMap = examDataList.get(i);
            String quest_type = hashMap.get("questionType");
            {
                TextView txtName = new TextView(this);
                txtName.setTextColor(Color.BLACK);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                txtName.setText((i + 1) + "." + hashMap.get("description"));
                ll_ans.addView(txtName);
            }
            {
                // Shows this sub-question's score, right-aligned with a 5dp margin on each side.
                TextView txtTime = new TextView(this);
                txtTime.setTag("timer");
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.RIGHT;
                params2.leftMargin = ImageTool.dip2px(this, 5);
                params2.rightMargin = ImageTool.dip2px(this, 5);
                params2.topMargin = ImageTool.dip2px(this, 5);
                params2.bottomMargin = ImageTool.dip2px(this, 5);
                txtTime.setLayoutParams(params2);
                txtTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                txtTime.setTextColor(Color.BLACK);
                String timer = isEnglish ? "  Score" : "  得分:";
                String scoreStr = hashMap.get("scoreDesc") + "  ";
                timer += scoreStr;
                txtTime.setText(timer);
                txtTime.setBackgroundResource(R.drawable.irs_record_btn_detail);
                ll_ans.addView(txtTime);
            }
            {//主圖
                // Final so the click listener can pass the bare file name on to ZoomImageActivity.
                final String fileName = hashMap.get("imgPath");
                ImageView userImage = new ImageView(this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ImageTool.dip2px(this, 150));
                params2.gravity = Gravity.CENTER;
                userImage.setLayoutParams(params2);
                userImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                String imgFilePath = imageUrl + fileName;
                // An empty imgPath skips both the image and the tap hint; otherwise the download
                // task starts with the full URL and the file name, and the image view is 150dp
                // tall.
                if (!"".equals(fileName)) {
                    userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(TBLReplyRecordActivity.this, ZoomImageActivity.class);
                            intent.putExtra("imgFileName", fileName);
                            intent.putExtra("header", "");
                            startActivity(intent);
                        }
                    });
                    new ImageDownloaderTask(userImage, null, this).execute(imgFilePath, fileName);
                    ll_ans.addView(userImage);

                    TextView txtTip = new TextView(this);
                    String tip = isEnglish ? "Click image to enlarge" : "點擊圖片可放大";
                    txtTip.setText(tip);
                    txtTip.setTextColor(Color.BLACK);
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params3.gravity = Gravity.CENTER;
                    txtTip.setLayoutParams(params3);
                    ll_ans.addView(txtTip);
                }
            }

            // Type "2" is single choice: disabled radio buttons, each checked from the option's
            // "correct" flag, so the marks show the correct option and the student's own answer
            // appears as text below. For example, [{"optKey":"A","optVal":"3","correct":true}]
            // gives a checked, disabled button "A.3".
            if ("2".equals(quest_type)) {
                RadioGroup radioGroup = new RadioGroup(this);
                radioGroup.setTag("radioGroup" + i);
                // optionList is held as JSON text in the row map, so it is parsed here; invalid
                // text throws out of show99View.
                JSONArray optionList = new JSONArray(hashMap.get("optionList"));
                for (int j = 0; j < optionList.length(); j++) {
                    JSONObject optionObj = (JSONObject) optionList.getJSONObject(j);

                    RadioButton btnOption = new RadioButton(this);
                    btnOption.setTag("radioButton" + (j + 1));
                    btnOption.setTextColor(Color.BLACK);
                    String optKey = optionObj.getString("optKey");
                    btnOption.setText(optKey + "." + optionObj.getString("optVal"));
                    // The keyed setTag stores the option key separately and does not replace the
                    // plain tag set above.
                    btnOption.setTag(R.id.btn, optionObj.getString("optKey"));

                    btnOption.setEnabled(false);
                    boolean isCorrect = optionObj.getBoolean("correct");
                    btnOption.setChecked(isCorrect);
                    radioGroup.addView(btnOption);
                }
                ll_ans.addView(radioGroup);
                TextView txtMyAns = new TextView(this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.leftMargin = ImageTool.dip2px(this, 5);
                params2.rightMargin = ImageTool.dip2px(this, 5);
                params2.topMargin = ImageTool.dip2px(this, 5);
                params2.bottomMargin = ImageTool.dip2px(this, 5);
                txtMyAns.setLayoutParams(params2);
                txtMyAns.setTextColor(Color.BLACK);
                String myAns = isEnglish ? "My ans:" : "我的答案:";
                myAns += hashMap.get("myAnswer");
                txtMyAns.setText(myAns);
                ll_ans.addView(txtMyAns);
            } else if ("3".equals(quest_type)) {
                JSONArray optionList = new JSONArray(hashMap.get("optionList"));
                for (int j = 0; j < optionList.length(); j++) {
                    JSONObject optionObj = (JSONObject) optionList.getJSONObject(j);
                    CheckBox btnOption = new CheckBox(this);
                    btnOption.setTag("checkBox" + i + "_" + (j + 1));
                    btnOption.setTextColor(Color.BLACK);
                    String optKey = optionObj.getString("optKey");
                    btnOption.setText(optKey + "." + optionObj.getString("optVal"));
                    btnOption.setTag(R.id.btn, optionObj.getString("optKey"));
                    boolean isCorrect = optionObj.getBoolean("correct");
                    btnOption.setChecked(isCorrect);
                    btnOption.setEnabled(false);
                    ll_ans.addView(btnOption);
                }
                TextView txtMyAns = new TextView(this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.leftMargin = ImageTool.dip2px(this, 5);
                params2.rightMargin = ImageTool.dip2px(this, 5);
                params2.topMargin = ImageTool.dip2px(this, 5);
                params2.bottomMargin = ImageTool.dip2px(this, 5);
                txtMyAns.setLayoutParams(params2);
                txtMyAns.setTextColor(Color.BLACK);
                String myAns = isEnglish ? "My ans:" : "我的答案:";
                myAns += hashMap.get("myAnswer");
                txtMyAns.setText(myAns);
                ll_ans.addView(txtMyAns);
            } else if ("4".equals(quest_type)) {
                {
                    EditText txtMyAnsTitle = new EditText(this);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.leftMargin = ImageTool.dip2px(this, 5);
                    params2.rightMargin = ImageTool.dip2px(this, 5);
                    params2.topMargin = ImageTool.dip2px(this, 5);
                    params2.bottomMargin = ImageTool.dip2px(this, 5);
                    txtMyAnsTitle.setLayoutParams(params2);
                    txtMyAnsTitle.setEnabled(false);
                    txtMyAnsTitle.setTag("edit1");
                    txtMyAnsTitle.setTextColor(Color.BLACK);
                    txtMyAnsTitle.setBackgroundResource(R.drawable.irs_record_blue_round);
                    String myAns = hashMap.get("myAnswer");
                    txtMyAnsTitle.setText(myAns);

                    ll_ans.addView(txtMyAnsTitle);
                }
                {
                    TextView txtStdAnsTitle = new TextView(this);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.leftMargin = ImageTool.dip2px(this, 5);
                    params2.rightMargin = ImageTool.dip2px(this, 5);
                    params2.topMargin = ImageTool.dip2px(this, 5);
                    params2.bottomMargin = ImageTool.dip2px(this, 5);
                    txtStdAnsTitle.setLayoutParams(params2);
                    txtStdAnsTitle.setTextColor(Color.BLACK);
                    String stdAnswer = isEnglish ? "Right ans:" : "標準答案:";
                    stdAnswer += hashMap.get("stdAnswer");
                    txtStdAnsTitle.setText(stdAnswer);
                    if (!"".equals(hashMap.get("stdAnswer"))) {
                        ll_ans.addView(txtStdAnsTitle);
                    }
                }
            }
            content.addView(ll_ans);
        }

        // The close button is added to the RelativeLayout after the ScrollView, so it sits above
        // the content at the top right.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(content);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(scrollView);
        Button btnClose = new Button(this);
        btnClose.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ImageTool.dip2px(this, 30), ImageTool.dip2px(this, 30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnClose.setLayoutParams(lp);
        relativeLayout.addView(btnClose);

        // Width code "99" makes the dialog fill the screen, and because the dialog is not
        // cancelable, the close button is the only way shown here to dismiss it.
        final ViewDialog alertDialog = new ViewDialog();
        alertDialog.showDialog(this, relativeLayout, "99");
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Flattens the "items" object into key-to-trimmed-text pairs, so the nested subquList is also
     * stored here as JSON text. Input of length 0 or 1 gives an empty map, and a parse error is
     * logged, returning whatever was collected so far.
     */
    public HashMap<String, String> parseExamMap(String resultStr) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String root = "items";
        try {
            if (resultStr.length() > 1) {
                JSONObject rootJObj = new JSONObject(resultStr);
                JSONObject dataObject = rootJObj.getJSONObject(root);

                Iterator<String> keys = dataObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = dataObject.getString(key).trim();
                    hashMap.put(key, value);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "parseExamMap Error:" + ex.toString());
        }
        return hashMap;
    }

    /**
     * Same row parsing as parseClassList but reads the array under the given key. Each element's
     * nested values, such as optionList, are kept as JSON text for later parsing.
     */
    public ArrayList<HashMap<String, String>> parseList(String jsonStr, String key) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {

            if (jsonStr.length() > 1) {
                JSONObject rootJObj = new JSONObject(jsonStr);
                JSONArray namesArray = rootJObj.getJSONArray(key);
                for (int i = 0; i < namesArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    if (!namesArray.isNull(i)) {
                        JSONObject disJOBJ = namesArray.getJSONObject(i);
                        Iterator<String> keys = disJOBJ.keys();
                        while (keys.hasNext()) {
                            String subKey = keys.next();
                            String value = disJOBJ.getString(subKey).trim();
                            hashMap.put(subKey, value);
                        }
                        list.add(hashMap);
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "parseList Error:" + ex.toString());
        }
        return list;
    }

    /**
     * Wraps one Dialog; dismiss must follow showDialog, because the dialog field is null until
     * then.
     */
    public class ViewDialog {
        private Dialog dialog;

        public void showDialog(Activity activity, View view, String width) {

            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // Only "99" stretches the dialog to full height; any other value keeps full width but
            // wraps the height.
            if ("99".equals(width)) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }

    }

    /**
     * Every message first dismisses the progress dialog. Code 3000 opens an error dialog whose
     * retry button starts a new list fetch and whose cancel button only closes the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(TBLReplyRecordActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(getStringById(R.string.net_error_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new task instance is required because an AsyncTask cannot
                                    // be executed twice.
                                    new GetQaListData().execute();
                                }
                            })
                            .setNegativeButton(getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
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

}
