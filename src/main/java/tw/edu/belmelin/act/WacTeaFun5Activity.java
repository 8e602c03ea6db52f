/*
 * Lists a teacher's remittance records for one semester. onCreate hides the layout's root view and
 * starts GetReMitData. The task posts the user ID and semester code and parses the response's
 * "items" array into dataList, then showList binds it to the list view. progressDialog,
 * globalVariable, serverResource, isEnglish and sharedData are not declared here and come from
 * BasicActivity.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.WacTAremitListViewAdapter;

public class WacTeaFun5Activity extends BasicActivity {
    /**
     * 教師個人匯款資料查詢
     */

    private static final String TAG = WacTeaFun5Activity.class.getSimpleName();
    private Bundle bundle;
    private ArrayList<HashMap<String, String>> dataList;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // The extras must supply title (the screen title) and semCode (sent as yearsem). Without
        // extras, bundle is null and the next getString call throws.
        bundle = this.getIntent().getExtras();
        sharedData = getSharedPreferences("Data", MODE_PRIVATE);
        setTitle(bundle.getString("title"));
        // Only listView is used on this reused layout, so the root view's content is hidden.
        this.findViewById(R.id.root).setVisibility(View.GONE);
        lv = this.findViewById(R.id.listView);
        new GetReMitData().execute();
        Log.d(TAG, "onCreate End");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wac_ta_midalert_stuinfo_detail_page;
    }

    /**
     * 取得教師匯款資料
     */
    private class GetReMitData extends AsyncTask<String, Integer, String> {
        private String result = "", resultString = "", returnCode = "";
        private String url = getResources().getString(R.string.URL_WAC_TA_REMIT);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("teafno", globalVariable.UserID);
                postData.put("yearsem", bundle.getString("semCode"));
                resultString = serverResource.getWebServiceDataUsingPost(url, postData);
                JSONObject object1 = new JSONObject(resultString);
                returnCode = object1.getString("result");
                // Set once the "result" key is present, whatever its value. A missing "items" key
                // still throws, and the catch turns this back to "false".
                result = "true";
                // getString returns an "items" array as its JSON text, which parseList parses
                // again. If "items" is an object instead, parseList fails internally and returns
                // an empty list while result stays "true".
                dataList = parseList(new JSONObject(resultString).getString("items"));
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
            Log.d(TAG, "dataList size:" + (dataList == null ? 0 : dataList.size()));
            if (!"true".equals(this.result)) {
                Toast.makeText(WacTeaFun5Activity.this,
                        isEnglish ? "Failed to load data" : "讀取資料失敗", Toast.LENGTH_LONG).show();
                return;
            }
            showList();
        }
    }

    /**
     * 顯示處理資料，顯示在listView
     */
    private void showList() {
        // Success with no rows leaves the list without an adapter, so the screen stays blank and
        // shows no message.
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        WacTAremitListViewAdapter adapter = new WacTAremitListViewAdapter(
                getApplicationContext(), dataList, R.layout.wac_ta_remit_item,
                new String[]{"payDate", "amount"}, new int[]{
                R.id.title11, R.id.title22});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                HashMap<String, String> map = (HashMap<String, String>) lv
                        .getItemAtPosition(pos);
                //進入詳細頁面
                Intent intent = new Intent(WacTeaFun5Activity.this, WacTeaFun1DetailActivity.class);
                // Copies every server field of the tapped row into the intent extras under the
                // same key names.
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    intent.putExtra(key, map.get(key));
                }
            }
        });
    }

    /**
     * 解析server回傳字串
     */
    public ArrayList<HashMap<String, String>> parseList(String responseString) {
        // Unlike WacTeaFun4Activity.parseList, the input is the array text itself. Null elements
        // are skipped, values are trimmed, and any error returns the rows gathered so far.
        ArrayList<HashMap<String, String>> tableList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item;
        String key;
        try {
            if (responseString.length() > 1) {//有資料
                JSONArray jsonArray = new JSONArray(responseString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    item = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Iterator keys = object.keys();
                        while (keys.hasNext()) {
                            key = keys.next().toString();
                            item.put(key, object.getString(key).trim());
                        }
                        tableList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return tableList;
    }


}
