/*
 * Shows one year's summary of scores and its per-course history for the user in
 * globalVariable.UserID. onCreate titles the screen from the "year" extra, then GetGrowHisData
 * posts teafno and syear in the background, keeps the raw response and parses its "courList" array
 * into courList. When the response parses, onPostExecute hands the raw string to showList, which
 * fills the fixed summary views from the "items" object and appends one inflated row per course
 * under root1; otherwise only a toast is shown.
 */
package tw.edu.belmelin.act;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WacTeaFun1DetailActivity extends BasicActivity {

    private final static String TAG = "WacTeaFun1DetailActivity";
    private String url;
    /**
     * Filled on the background thread by parseList and read by showList after onPostExecute has
     * run.
     */
    private ArrayList<HashMap<String, String>> courList;
    /**
     * Extras from the year list; "year" supplies both the title and the syear request field.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        bundle = getIntent().getExtras();
        sharedData = getSharedPreferences("Data", MODE_PRIVATE);
        url = getResources().getString(R.string.URL_WAC_TA_GROW_HIS);
        String yearName = bundle.getString("year");
        setTitle(yearName + "年");
        progressDialog.show();
        // onPreExecute shows the same progress dialog again; onPostExecute dismisses it on both
        // outcomes.
        new GetGrowHisData().execute();

        Log.d(TAG, "onCreate End");
    }


    @Override
    protected int getLayoutId() {
        return R.layout.wac_ta_grow_detail_page;
    }

    /**
     * Expects the root to hold an "items" object carrying the score and self-growth keys read
     * below; getString throws on any missing key.
     */
    private void showList(String jsonStr) {
        // The summary has its own try block, so a missing key only stops the remaining setText
        // calls there; the course rows are still added afterwards.
        try {
            //parse full info
            JSONObject jsonRootObject = new JSONObject(jsonStr);
            JSONObject itemListJsonObject = jsonRootObject.getJSONObject("items");

            //show yearInfo list
            TextView title11 = (TextView) findViewById(R.id.title11);
            TextView title12 = (TextView) findViewById(R.id.title12);
            TextView title21 = (TextView) findViewById(R.id.title21);
            TextView title22 = (TextView) findViewById(R.id.title22);
            TextView title41 = (TextView) findViewById(R.id.title41);
            TextView title51 = (TextView) findViewById(R.id.title51);
            TextView title52 = (TextView) findViewById(R.id.title52);
            TextView title53 = (TextView) findViewById(R.id.title53);
            TextView title54 = (TextView) findViewById(R.id.title54);
            TextView title61 = (TextView) findViewById(R.id.title61);
            TextView title62 = (TextView) findViewById(R.id.title62);
            TextView title63 = (TextView) findViewById(R.id.title63);
            TextView title64 = (TextView) findViewById(R.id.title64);
            TextView title71 = (TextView) findViewById(R.id.title71);

            // Labels switch on isEnglish while values come straight from the response, e.g. a
            // scoreTeach of 12 shows as Teaching-development:12 in English.
            title21.setText((isEnglish ? "Teaching-development:" : "教學成長:") + itemListJsonObject.getString("scoreTeach"));
            title22.setText((isEnglish ? "Research-development:" : "研究成長:") + itemListJsonObject.getString("scoreResearch"));
            title41.setText((isEnglish ? "Self-development:" : "自我成長:") + itemListJsonObject.getString("selfTotal"));
            title51.setText(isEnglish ? "Counseling" : "輔導知能");
            title52.setText(isEnglish ? "Gender equality" : "性別平等");
            title53.setText(isEnglish ? "Ethical law" : "倫理法律");
            title54.setText(isEnglish ? "Others" : "不分類");
            // These four values are shown without labels; their captions are set into title51 to
            // title54 just above.
            title61.setText(itemListJsonObject.getString("selfTutor"));
            title62.setText(itemListJsonObject.getString("selfEquality"));
            title63.setText(itemListJsonObject.getString("selfEthics"));
            title64.setText(itemListJsonObject.getString("selfNC"));
            title71.setText((isEnglish ? "Total:" : "總計:") + itemListJsonObject.getString("scoreTotal"));

        } catch (Exception e) {
            Log.d(TAG, "Exception:" + e.toString());
        }

        //show his info list
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.root1);
        //nothing to list when the request failed
        if (courList == null) {
            return;
        }
        //逐一顯示歷年資料
        int i = 0;
        for (HashMap<String, String> mHashMap : courList) {
            // Each course gets a fresh row inflated with no parent, so its views are looked up
            // inside that row and do not clash with the same ids in the summary.
            View view = getLayoutInflater().inflate(R.layout.wac_ta_grow_detail_item, null);
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.root);

            //設定單雙層顏色
            if (i++ % 2 == 0) {
                ll.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg1);
            } else {
                ll.setBackgroundResource(R.drawable.wac_ta_grow_detail_item_bg2);
            }

            TextView courName = (TextView) view.findViewById(R.id.title11);
            TextView title21 = (TextView) view.findViewById(R.id.title21);
            TextView title22 = (TextView) view.findViewById(R.id.title22);
            TextView title31 = (TextView) view.findViewById(R.id.title31);
            // A key missing from the row map gives null, which leaves that TextView empty.
            courName.setText(mHashMap.get("courName"));
            title21.setText(mHashMap.get("courType"));
            title22.setText(mHashMap.get("score"));
            title31.setText(mHashMap.get("yearsem"));

            linearLayout.addView(view);
        }
    }

    /**
     * Unlike the cached parser in WacTeaFun1Activity, "items" is an object here and the list sits
     * under the key passed as name; each non-null element becomes a map of trimmed strings.
     */
    public ArrayList<HashMap<String, String>> parseList(String jsonStr, String name) {

        ArrayList<HashMap<String, String>> rList =
                new ArrayList<HashMap<String, String>>();
        try {
            // A string of one character or less skips parsing and returns an empty list.
            if (jsonStr.length() > 1) {
                JSONObject jsonOin = new JSONObject(jsonStr);
                JSONObject jsonOin1 = jsonOin.getJSONObject("items");
                JSONArray jsonArray = jsonOin1.getJSONArray(name);

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        Iterator<?> itr = jsonObj.keys();
                        while (itr.hasNext()) {
                            String key = (String) itr.next();
                            map.put(key, jsonObj.getString(key).trim());
                        }
                        rList.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the rows parsed before the failure are still returned.
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return rList;
    }

    //=================== Server Resource ====================
    private class GetGrowHisData extends AsyncTask<String, Integer, String> {

        /**
         * Set to "true" or "false" by doInBackground; onPostExecute reads it as this.result
         * because its own parameter has the same name.
         */
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> passData = new HashMap<String, String>();
                // The user id comes from globalVariable.UserID and the year from the list screen's
                // extras.
                passData.put("teafno", globalVariable.UserID);
                passData.put("syear", bundle.getString("year"));
                // resultString keeps the raw body so showList can parse the summary again on the
                // UI thread.
                resultString = serverResource.getWebServiceDataUsingPost(url, passData);
                // Reading "result" doubles as a validity check: a non-JSON body or one without
                // that key throws, result becomes "false" and the screen shows only a toast.
                returnCode = new JSONObject(resultString).getString("result");
                result = "true";

                //parse course list
                courList = parseList(resultString, "courList");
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
            // On failure the screen keeps its previous contents and only the toast appears.
            if (!"true".equals(this.result)) {
                Toast.makeText(WacTeaFun1DetailActivity.this,
                        isEnglish ? "Failed to load data" : "讀取資料失敗", Toast.LENGTH_LONG).show();
                return;
            }
            showList(resultString);
        }
    }
    //=================== Server Resource ====================

}
