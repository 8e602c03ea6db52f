/*
 * Shows the details of one course picked from the schedule list. onCreate reads the extras passed
 * by the list screen, uses the course name as the title, and starts GetServerData. That task
 * fetches records for the passed seqno on a background thread and posts CLOSE_PROGRESSBAR to the
 * main-thread handler. showList then fills fixed TextViews from the first record. It decodes that
 * record's outline and textbook fields, which hold JSON arrays as text, with getChildAry. Request
 * errors reach the handler as code 3000 and offer a retry that restarts the same fetch.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 點選課表後的詳細
 */

public class MyScheduledClassDetailActivity extends BasicActivity {

    private static final String TAG = MyScheduledClassDetailActivity.class.getSimpleName();

    private Bundle bundle;
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;    //從server端回傳的資料

    private final int CLOSE_PROGRESSBAR = 10;

    /**
     * Bound to the main thread because it is created while the activity is constructed there. Each
     * message dismisses the progress dialog first, so both success and error end the loading
     * state.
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
                    new AlertDialog.Builder(MyScheduledClassDetailActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(
                                    getStringById(R.string.net_error_message))
                            .setPositiveButton(
                                    getStringById(R.string.net_error_retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Retry shows the progress dialog again and runs a new
                                            // GetServerData, which replaces serverDataList when it
                                            // finishes.
                                            progressDialog.show();
                                            new GetServerData().execute(1000);
                                            return;
                                        }
                                    })
                            .setNegativeButton(
                                    getStringById(R.string.net_error_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // do nothing
                                        }
                                    }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);

        //接收轉入資料
        bundle = getIntent().getExtras();
        // The extras are the keys of the row tapped in the list screen. The English course name
        // becomes the title when isEnglish is set.
        String chineseco = bundle.getString(isEnglish ? "englishco" : "chineseco");
        setTitle(chineseco);

        display = getWindowManager().getDefaultDisplay();
        url = getResources().getString(R.string.URL_MYCLASS_DETAIL);
        progressDialog.show();
        new GetServerData().execute(1000);

        Log.d(TAG, "onCreate End");
    }

    //顯示課表明細
    private void showList() {

        // Null comes from a failed request; empty comes from being offline or from no matching
        // record. Either way an alert is shown, and pressing its button closes the screen. The
        // null case does not normally arrive here, because doInBackground posts CLOSE_PROGRESSBAR
        // only for non-null results.
        if (null == serverDataList || serverDataList.size() == 0) {
            new AlertDialog.Builder(MyScheduledClassDetailActivity.this)
                    .setTitle(currentLocale.equals("en") ? "Alert" : "警示訊息")
                    .setMessage(currentLocale.equals("en") ? "No Data" : "查無資料")
                    .setNegativeButton(currentLocale.equals("en") ? "OK" : "確定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }).show();
            return;
        }

        String offhour = "";

        TextView title1 = (TextView) findViewById(R.id.title1);
        TextView title2 = (TextView) findViewById(R.id.title2);
        TextView title3 = (TextView) findViewById(R.id.title3);
        TextView title4 = (TextView) findViewById(R.id.title4);
        TextView title5 = (TextView) findViewById(R.id.title5);
        TextView title6 = (TextView) findViewById(R.id.title6);
        TextView title7 = (TextView) findViewById(R.id.title7);
        title1.setText(isEnglish ? "Information" : "課程資訊");
        title2.setText(isEnglish ? "Abstract" : "課程大綱");
        title3.setText(isEnglish ? "Goal" : "課程目的");
        title4.setText(isEnglish ? "Method" : "教學方法");
        title5.setText(isEnglish ? "Requirement" : "課程要求");
        title6.setText(isEnglish ? "Score" : "成績評定");
        title7.setText(isEnglish ? "Textbooks" : "主要教材");

        // Only the first record is shown. The list holds just serverDataList.get(0), so the loop
        // body runs once and any further records are ignored.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(serverDataList.get(0));
        HashMap<String, String> map = null;
        for (int i = 0; i < list.size(); i++) {
            map = list.get(i);
            TextView text11 = (TextView) findViewById(R.id.text11);
            TextView text12 = (TextView) findViewById(R.id.text12);
            TextView text21 = (TextView) findViewById(R.id.text21);
            TextView text22 = (TextView) findViewById(R.id.text22);
            TextView text31 = (TextView) findViewById(R.id.text31);
            TextView text32 = (TextView) findViewById(R.id.text32);
            TextView text41 = (TextView) findViewById(R.id.text41);
            TextView text42 = (TextView) findViewById(R.id.text42);
            TextView text51 = (TextView) findViewById(R.id.text51);

            // Each line joins a localized label with the value of a key chosen by language, e.g.
            // "Credit:" + "3" gives "Credit:3". The English and Chinese keys differ for the name,
            // teacher, department and category.
            text11.setText((isEnglish ? "Course Number:" : "當期課號:") + map.get("seqno"));
            text12.setText((isEnglish ? "Subject:" : "中文科名:")
                    + map.get(isEnglish ? "englishco" : "chineseco"));

            text21.setText((isEnglish ? "Instructor:" : "授課教師:")
                    + map.get(isEnglish ? "teafenam" : "teafnam"));

            text22.setText((isEnglish ? "Department:" : "開課單位:")
                    + map.get(isEnglish ? "edeptnam" : "deptnam"));

            text31.setText((isEnglish ? "Credit:" : "學分數:") + map.get("credit"));
            text32.setText((isEnglish ? "Number of students:" : "選課人數:")
                    + map.get("cm"));

            text41.setText((isEnglish ? "Category:" : "修習別:")
                    + map.get(isEnglish ? "esm" : "sm"));

            // outline holds a JSON array as text. An empty or unparseable value gives an empty
            // list, so an empty map is added to let the get(0) calls below return null instead of
            // failing on an empty list.
            ArrayList<HashMap<String, String>> Outline = getChildAry(map.get("outline"));
            if (Outline.isEmpty()) {
                Outline.add(new HashMap<String, String>());
            }
            // The office hour is read from the first outline entry only. When it is absent, the
            // line shows just the label.
            if (Outline.get(0).get("officehour") == null) {
                offhour = "";
            } else {
                offhour = Outline.get(0).get("officehour");
            }
            text42.setText("Office Hour:" + offhour);

            TextView desc2 = (TextView) findViewById(R.id.desc2);
            // nullToEmpty turns missing fields into empty text before the regex runs. The pattern
            // removes the literal two-character text backslash-t, not actual tab characters.
            desc2.setText(nullToEmpty(Outline.get(0).get(isEnglish ? "eSyllabn" : "syllabn"))
                    .replaceAll("\\\\t", ""));
            TextView desc3 = (TextView) findViewById(R.id.desc3);
            desc3.setText(nullToEmpty(Outline.get(0).get(isEnglish ? "ePurpos" : "purpos"))
                    .replaceAll("\\\\t", ""));
            TextView desc4 = (TextView) findViewById(R.id.desc4);
            desc4.setText(nullToEmpty(Outline.get(0).get(isEnglish ? "eMethod" : "method"))
                    .replaceAll("\\\\t", ""));
            TextView desc5 = (TextView) findViewById(R.id.desc5);
            desc5.setText(nullToEmpty(Outline.get(0).get(isEnglish ? "eSeqnir" : "seqnir"))
                    .replaceAll("\\\\t", ""));
            TextView desc6 = (TextView) findViewById(R.id.desc6);
            desc6.setText(Outline.get(0).get(isEnglish ? "eAsses" : "asses"));
            TextView desc7 = (TextView) findViewById(R.id.desc7);

            // Each textbook entry adds three labelled lines and a separator line of equals signs.
            // Missing fields print as empty, e.g. an entry with only a title X gives a first line
            // with an empty author and title X. An empty or unparseable textbook value leaves
            // desc7 empty.
            ArrayList<HashMap<String, String>> ary = getChildAry(map
                    .get("textbook"));
            // The buffer collects all entries, so desc7 is set once after the loop.
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < ary.size(); j++) {
                HashMap<String, String> childmap = ary.get(j);
                String auther = "";
                String title = "";
                String seq = "";
                String tpnos = "";
                String isbn = "";
                String pub = "";

                if (childmap.get("author") == null) {
                    auther = "";
                } else {
                    auther = childmap.get("author");
                }
                if (childmap.get("title") == null) {
                    title = "";
                } else {
                    title = childmap.get("title");
                }
                if (childmap.get("seqno") == null) {
                    seq = "";
                } else {
                    seq = childmap.get("seqno");
                }
                if (childmap.get("tpnos") == null) {
                    tpnos = "";
                } else {
                    tpnos = childmap.get("tpnos");
                }

                if (childmap.get("isbn") == null) {
                    isbn = "";
                } else {
                    isbn = childmap.get("isbn");
                }
                if (childmap.get("pub") == null) {
                    pub = "";
                } else {
                    pub = childmap.get("pub");
                }

                text.append((isEnglish ? "Author" : "作者:") + auther
                        + (isEnglish ? "  Title:" : "  書名:") + title + "\n");
                text.append((isEnglish ? "Book Number" : "書號:") + seq
                        + (isEnglish ? "  Category:" : "  類別:") + tpnos + "\n");
                text.append("ISBN:" + isbn
                        + (isEnglish ? "  Publisher:" : "  出版社:") + pub + "\n");
                text.append("===============================" + "\n");
            }
            desc7.setText(text.toString());
        }
    }

    /**
     * Returns the given string, or an empty string for null, so that string methods can be called
     * on optional fields.
     */
    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    //讀取型別為多筆的資料
    private ArrayList<HashMap<String, String>> getChildAry(String str) {
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray jsonAry = new JSONArray(str);
            for (int index = 0; index < jsonAry.length(); index++) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (!jsonAry.isNull(index)) {
                    JSONObject jsonObj = jsonAry.getJSONObject(index);
                    Iterator<?> it = jsonObj.keys();
                    String key = "";
                    while (it.hasNext()) {
                        key = (String) it.next();
                        map.put(key, jsonObj.getString(key).trim());
                    }
                    ret.add(map);
                }
            }
        } catch (Exception e) {
            Log.d("Loal POI Json to Map Exception", e.toString());
        }

        return ret;
    }

    /**
     * The list is empty when offline, and CLOSE_PROGRESSBAR is still sent afterwards. On error it
     * is null and only the retry dialog shows.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<HashMap<String, String>>();
        }
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

        try {
            HashMap<String, String> uriMap = new HashMap<String, String>();
            // seqno is the course number the list screen passed as an extra; it is sent as the seq
            // parameter.
            uriMap.put("seq", bundle.getString("seqno"));
            dataList = serverResource.readServerData(url, uriMap);
        } catch (Exception e) {
            handler.sendEmptyMessage(3000);
            dataList = null;
        }
        return dataList;
    }

    /**
     * 由server端讀取資料至serverDataList
     */
    private class GetServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Written in the background before posting, so the handler reads this fetch's result.
            // The null check keeps a failed request to a single message, the 3000 retry dialog,
            // instead of also triggering showList.
            serverDataList = readServerDataList();
            if (serverDataList != null)
                handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.class_detail_page;
    }
}
