/*
 * Fetches one semester's course list for the signed-in teacher from a web service in a background
 * task and shows it as an expandable list. onCreate reads semName and semCode from the launching
 * intent's extras and starts GetCourData. The task posts the user id and semCode, then parses the
 * response's top-level "items" array into conoList. onPostExecute closes the progress dialog and
 * calls showList, which has prepareListData turn each course into a header with a child list built
 * from its "statList" JSON string. onDestroy cancels the task and closes the dialog.
 */
package tw.edu.belmelin.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.EVvl4TACourseExpandableListAdapter;
import tw.edu.belmelin.resource.ServerResource;

public class EvlTACourseActivity extends BasicActivity {
    private final static String TAG=EvlTACourseActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private TextView myTitle;
    private ServerResource serverResource;
    protected Display display;
    private Bundle bundle;
    /**
     * Set in onCreate when the app_locale string resource is "en"; every label chooses English or
     * Chinese text from it.
     */
    private boolean isEnglish = false;
    private MyApplication globalVariable;
    ExpandableListView expListView;
    EVvl4TACourseExpandableListAdapter listAdapter;
    /**
     * Keyed by the header's position in listDataHeader as a decimal string, so the third course's
     * rows are under "2".
     */
    HashMap<String, List<HashMap<String,String>>> listDataChild;
    List<HashMap<String, String>> listDataHeader;
    /**
     * Filled on the background thread and read on the UI thread only after onPostExecute; each
     * entry is one course's fields as trimmed strings.
     */
    private ArrayList<HashMap<String, String>> conoList;
    private GetCourData getCourData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG,"onCreate start");
        super.onCreate(savedInstanceState);
        bundle=this.getIntent().getExtras();
        serverResource= ServerResource.getInstance(getApplicationContext());
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        isEnglish = this.getResources().getString(R.string.app_locale).equals("en")?true:false;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle((isEnglish?"Loading..":"讀取中..."));
        progressDialog.setMessage((isEnglish?"Please wait":"請稍候"));
        progressDialog.setCanceledOnTouchOutside(false);
        globalVariable = (MyApplication) getApplication();

        // The extras must carry semName and semCode; semCode is also sent to the server and copied
        // into every header row.
        setTitle(bundle.getString("semName"));

        //取得課程清單
        getCourData = new GetCourData();
        getCourData.execute();
        Log.d(TAG,"onCreate End");
    }

    private class GetCourData extends AsyncTask<String, Integer,String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        /**
         * Resolved when the task is constructed, which happens on the UI thread in onCreate.
         */
        private String url = EvlTACourseActivity.this.getResources().getString(R.string.URL_EVL_TA_COURSE);

        //onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
        //doInBackground方法內部执行后台任务,不可在此方法內修改UI
        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> requestData = new HashMap<String, String>();
                requestData.put("teafno", globalVariable.UserID);
                requestData.put("yearsem", bundle.getString("semCode"));
                resultString = serverResource.getWebServiceDataUsingPost(url,requestData);
                JSONObject jsonResult = new JSONObject(resultString);
                // getString throws when the response has no "result" key, and new JSONObject
                // throws on non-object text; both send control to the catch block.
                returnCode = jsonResult.getString("result");
                result = "true";

                // parseList catches its own errors, so the catch below is reached only from the
                // request or the parse above it.
                conoList=parseList(resultString, "items");

            }
            catch (Exception e) {
                result="false";
                // Keeps a list parsed earlier, otherwise substitutes an empty one so that size()
                // in onPostExecute and the loop in prepareListData never see null.
                if (conoList == null) conoList = new ArrayList<HashMap<String, String>>();
                Log.d(TAG,"Exception:" + e.toString());
            }
            // The return value is a fixed string; onPostExecute's parameter of the same name hides
            // the result field, which is never passed on.
            return "更新完成";
        }
        //onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Log.d(TAG, "conoList size:" + conoList.size());
            // Runs on the UI thread, so showList may touch views.
            showList();
        }
    }

    private void showList(){
        expListView = (ExpandableListView)findViewById(R.id.lvExp);
        // setting list adapter
        expListView.setGroupIndicator(null);
        // Builds fresh header and child collections on every call, so the new adapter never shares
        // lists with an earlier one.
        prepareListData();
        listAdapter = new EVvl4TACourseExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        expListView.setVisibility(View.VISIBLE);

    }

    private void prepareListData() {
        listDataHeader = new ArrayList<HashMap<String, String>>();
        listDataChild = new HashMap<String, List<HashMap<String, String>>>();
        ArrayList<HashMap<String, String>> statList = new ArrayList<HashMap<String, String>>();
        int i=0;
        for(HashMap<String, String> hashmap : conoList)
        {
            try{
                // A new list per course; if the statList string is not a valid JSON array the
                // constructor throws and this course gets an empty child list, without the label
                // row.
                statList = new ArrayList<HashMap<String, String>>();
                JSONArray jsonArray = new JSONArray(hashmap.get("statList"));
                HashMap<String, String> headerMap = new HashMap<String, String>();
                // The label row goes first, at child index 0, with an empty stKey and the captions
                // for the total and valid-count columns.
                headerMap.put("stKey", "");
                headerMap.put("stValAll", (isEnglish?"Total":"全部評量"));//全部評量
                headerMap.put("stValValid", (isEnglish?"Authentic":"有效評量"));//有效評量
                statList.add(headerMap);
                for (int x = 0; x < jsonArray.length() ; x++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Null array entries are skipped, so child rows after the label row can be
                    // fewer than jsonArray.length().
                    if (!jsonArray.isNull(x)) {
                        JSONObject jsonObject = jsonArray.getJSONObject(x);
                        Iterator iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String)iterator.next();
                            map.put(key, jsonObject.getString(key).trim());
                        }
                        statList.add(map);
                    }
                }
            }catch (Exception e) {
                Log.d(TAG, "Exception:" + e.toString());
            }
            // Writes semCode into the course map itself, so the conoList entries change as well.
            hashmap.put("semCode", bundle.getString("semCode"));
            listDataHeader.add(hashmap);
            listDataChild.put(i+"", statList);
            i++;
        }
    }

    /**
     * Returns an empty list when the text has one character or fewer or fails to parse; if an
     * entry fails partway, the maps added before it are still returned.
     */
    public ArrayList<HashMap<String, String>> parseList(String returnString,String obtString) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (returnString.length() > 1) {
                JSONObject jsonObject = new JSONObject(returnString);//step1:解析json中的大分類
                JSONArray jsonArray = jsonObject.getJSONArray(obtString);
                for (int i = 0; i < jsonArray.length() ; i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);//step2:解析json中的子分類
                        Iterator iterator = jsonObject2.keys();
                        while (iterator.hasNext()) {
                            String key = (String)iterator.next();//step3:取得json的各個欄位
                            map.put(key, jsonObject2.getString(key).trim());//step4:將解析出來的資料放到map裡面
                        }
                        list.add(map);
                    }
                }
            }
        }catch (Exception e) {
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return list;
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG,"onDestroy");
        // cancel(true) interrupts the background work, and AsyncTask does not call onPostExecute
        // for a cancelled task, so showList never runs on a destroyed activity.
        if (getCourData != null)
            getCourData.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        // Layout resource handed to the base class through its overridden hook.
        return R.layout.evl_ta_course_page;
    }
}
