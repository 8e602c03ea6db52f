/*
 * Shows the members of the user's group for a course or an activity. onCreate starts GetGroupData,
 * which posts the user id plus either the intent's cono extra or globalVariable.actSeq to one of
 * two URLs. It reads groupId from the JSON reply and has parseClassList turn items.stuList into
 * rows. On success onPostExecute draws the list with the group label. On failure it asks handler
 * for a retry dialog that starts a new task.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TBLMyGroupActivity extends BasicActivity {
    private final static String TAG = TBLMyGroupActivity.class.getSimpleName();

    /**
     * Rows from items.stuList; each row's stu value fills one list item.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    private ListView lv;
    private SimpleAdapter adapter;
    private SharedPreferences sharedData;
    /**
     * Set in onCreate; GetGroupData uses its own url field instead.
     */
    private String url;
    private Bundle bundle;
    private TextView title1, title2;
    /**
     * Written on the worker thread in GetGroupData and read by showList once the task has
     * finished.
     */
    private String groupId;
    private final int CLOSE_PROGRESSBAR = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        setTitle(isEnglish ? "My Group" : "我的分組");

        sharedData = getSharedPreferences("Data", 0);
        lv = (ListView) findViewById(R.id.listView);
        title1 = (TextView) findViewById(R.id.title1);
        title2 = (TextView) findViewById(R.id.title2);
        title2.setText((isEnglish) ? "My Group" : "學生清單");

        url = this.getResources().getString(R.string.URL_TBL_STU_GROUP);
        // Read by GetGroupData. With no extras, bundle is null and the task's first getString
        // throws; that is caught and reported through the network-error dialog.
        this.bundle = getIntent().getExtras();

        GetGroupData task = new GetGroupData();
        task.execute();

        Log.d(TAG, "onCreate End");
    }

    /**
     * Expects {"items":{"groupId":...,"stuList":[{...},...]}} and builds one trimmed map per
     * non-null element. Example: stuList [{"stu":" S001 "}] gives [{stu=S001}]. Input of length 0
     * or 1 gives an empty list, and a parse error is logged and returns the rows added so far.
     */
    public ArrayList<HashMap<String, String>> parseClassList(String result) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (result.length() > 1) {
                JSONArray jsonArr = (new JSONObject(result))
                        .getJSONObject("items").getJSONArray("stuList");
                for (int i = 0; jsonArr.length() > i; i++) {
                    HashMap<String, String> hash = new HashMap<String, String>();
                    if (!jsonArr.isNull(i)) {
                        JSONObject line = jsonArr.getJSONObject(i);
                        Iterator<String> keys = line.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            hash.put(key, line.getString(key).trim());
                        }
                        list.add(hash);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseClassList Error:" + e.toString());
        }
        return list;
    }

    private void showList() {
        if (serverDataList != null && serverDataList.size() != 0) {
            // The label is "分組" followed by groupId in both languages, for example groupId 3 shows
            // 分組3.
            title1.setText("分組" + groupId);
            adapter = new SimpleAdapter(getApplicationContext(), serverDataList,
                    R.layout.about_school_list_item, new String[]{"stu"},
                    new int[]{R.id.title});
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    HashMap<String, String> entity = (HashMap<String, String>) lv
                            .getItemAtPosition(position);
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tbl_mygroup_page;
    }

    private class GetGroupData extends AsyncTask<String, Integer, String> {
        /**
         * Default endpoint for course groups. doInBackground swaps in the activity-group URL when
         * there is no cono extra.
         */
        private String url = TBLMyGroupActivity.this.getResources().getString(R.string.URL_TBL_STU_GROUP);
        /**
         * Set to "true" or "false" by doInBackground. onPostExecute reads this field, because its
         * own parameter is "更新完成" on both paths.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request, so a retry shows the dialog again too.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> httppost = new HashMap<String, String>();
                httppost.put("stuno", globalVariable.UserID);

                // A cono extra selects the course group. Without one, the group of the activity in
                // globalVariable.actSeq is requested from URL_TBL_ACT_GROUP.
                if (TBLMyGroupActivity.this.bundle.getString("cono") != null) {
                    httppost.put("cono", TBLMyGroupActivity.this.bundle.getString("cono"));
                } else {
                    url = TBLMyGroupActivity.this.getResources().getString(R.string.URL_TBL_ACT_GROUP);
                    httppost.put("actSeq", TBLMyGroupActivity.this.globalVariable.actSeq);
                }

                resultString = TBLMyGroupActivity.this.serverResource.getWebServiceDataUsingPost(url, httppost);

                // 取出回傳結果
                returnCode = new JSONObject(resultString).getString("result");
                // If the reply lacks "result" or items.groupId, the exception marks the run as
                // failed and the student list is not parsed.
                groupId = new JSONObject(resultString).getJSONObject("items").getString("groupId");
                result = "true";

                // Assigned on the worker thread; onPostExecute reads it on the main thread after
                // the task completes.
                serverDataList = parseClassList(resultString);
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
            // Failure goes through handler for the retry dialog. Success draws directly, since
            // onPostExecute already runs on the main thread.
            if ("false".equals(GetGroupData.this.result)) {
                handler.sendEmptyMessage(3000);
            } else {
                showList();
            }
        }
    }

    /**
     * Created with the activity on the main thread and dismisses the progress dialog on every
     * message. CLOSE_PROGRESSBAR redraws the list. Message 3000 offers a retry that starts a new
     * GetGroupData, whose onPreExecute shows the progress dialog again; cancel does nothing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(TBLMyGroupActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(
                                    getStringById(R.string.net_error_retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new GetGroupData().execute();
                                        }
                                    })
                            .setNegativeButton(
                                    getStringById(R.string.net_error_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
