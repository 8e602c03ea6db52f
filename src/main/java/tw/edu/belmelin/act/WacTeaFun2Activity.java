/*
 * Lists advisees with alert figures for the semester named in the extras, filtered by prtype.
 * onCreate sets up a search button, picks the label language and starts GetMidAlertData, which
 * posts teafno, the "semCode" extra and prtype, keeps the returned rows in stuInfoList and reads
 * the raw response's result and ereason fields. onPostExecute then either builds the list through
 * WacTAmidAlertListViewAdapter or clears it and shows ereason in an alert. Choosing a filter in
 * the search dialog changes prtype and runs a new query; tapping a student forwards that row's
 * fields to WacTeaFun2DetailActivity.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.WacTAmidAlertListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class WacTeaFun2Activity extends BasicActivity {

    private final static String TAG = "WacTeaFun2Activity";
    private ListView lv;
    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, String>> stuInfoList;
    /**
     * Filter code sent to the server, "1" to "3" matching typeKey positions 0 to 2; the default
     * "3" is the third entry, all advisees.
     */
    private String prtype = "3";
    private String url;
    private Bundle bundle;
    /**
     * Labels for the filter dialog; their order must match the prtype numbering set in
     * showTypeDialog.
     */
    private String[] typeKey = new String[]{"僅顯示預警危險率超過30%導生", "顯示有紅黃燈導生", "顯示所有導生"};
    /**
     * English labels in the same order; onCreate points typeKey at this array when isEnglish is
     * set, once per creation.
     */
    private String[] typeEnKey = new String[]{"Students with NGP>30% ", "Students with Red/Yellow light", "All students"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        bundle = getIntent().getExtras();
        sharedData = getSharedPreferences("Data", MODE_PRIVATE);
        url = getResources().getString(R.string.URL_WAC_TA_MIDALERT);

        //初始化按鈕
        initBtnFunction();
        //判斷語系
        if (isEnglish) typeKey = typeEnKey;
        lv = (ListView) findViewById(R.id.listView);
        // The title uses the "semName" extra, while the request sends "semCode".
        setTitle(bundle.getString("semName"));
        progressDialog.show();
        new GetMidAlertData().execute();

        Log.d(TAG, "onCreate End");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wac_ta_midalert_page;
    }

    /**
     * Turns the btFunction button into a square search icon, 35 on each side with a top margin of
     * 5, each passed through ImageTool.dip2px; its text is cleared so only the drawable shows.
     */
    private void initBtnFunction() {
        Button btFunction = (Button) findViewById(R.id.btFunction);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageTool.dip2px(this, 35), ImageTool.dip2px(this, 35));
        params.topMargin = ImageTool.dip2px(this, 5);
        btFunction.setLayoutParams(params);
        btFunction.setVisibility(View.VISIBLE);
        btFunction.setBackgroundResource(R.drawable.btn_search);
        btFunction.setText("");
        btFunction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btFunction.setTextColor(Color.WHITE);
        btFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });
    }

    /**
     * Builds a new dialog on each click, listing typeKey in the language chosen in onCreate.
     */
    private void showTypeDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
        final AlertDialog queryDialog = new AlertDialog.Builder(this)
                .setTitle("")
                .setView(dialogView)
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        ListView listView = (ListView) dialogView.findViewById(R.id.lv);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(WacTeaFun2Activity.this,
                android.R.layout.simple_list_item_1, typeKey);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //改變屬性後重新查詢資料
                prtype = "" + (position + 1);
                queryDialog.cancel();
                progressDialog.show();
                // Each query needs a new GetMidAlertData, since an AsyncTask runs only once;
                // prtype is read when its background step builds the request.
                new GetMidAlertData().execute();
            }
        });

        queryDialog.show();
    }

    private void showList() {
        // An empty result clears the previous rows and returns before any adapter is set.
        if (stuInfoList == null || stuInfoList.size() == 0) {
            lv.setAdapter(null);
            return;
        }

        // Each key is bound to the view id at the same index, e.g. "ngp" to title12 and "cntRed"
        // to title33.
        WacTAmidAlertListViewAdapter adapter = new WacTAmidAlertListViewAdapter(
                getApplicationContext(),
                stuInfoList,
                R.layout.wac_ta_midalert_stuinfo_item,
                new String[]{"stuInfo", "ngp", "sucrd", "rycrd", "cntRed", "cntYellow", "cntGreen"},
                new int[]{R.id.title11, R.id.title12, R.id.title31, R.id.title32, R.id.title33, R.id.title34, R.id.title35});
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // All of the row's keys travel as string extras, so the detail screen receives the
                // same fields the server sent for that student.
                HashMap<String, String> tempMap = (HashMap<String, String>) lv.getItemAtPosition(position);

                Intent intent = new Intent();
                intent.setClass(WacTeaFun2Activity.this, WacTeaFun2DetailActivity.class);

                for (String key : tempMap.keySet()) {
                    intent.putExtra(key, tempMap.get(key));
                }

                startActivity(intent);
            }
        });
    }

    /**
     * Reads the object under "items" and then the array under name, turning each non-null element
     * into a map of trimmed strings; a parse error is logged and the rows gathered so far are
     * returned.
     */
    public ArrayList<HashMap<String, String>> parseList(String jsonStr, String name) {

        ArrayList<HashMap<String, String>> rList =
                new ArrayList<>();
        try {
            if (jsonStr.length() > 1) {
                JSONObject jsonOin = new JSONObject(jsonStr);
                JSONObject jsonOin1 = jsonOin.getJSONObject("items");
                JSONArray jsonArray = jsonOin1.getJSONArray(name);

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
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
            Log.d(TAG, "parseList Error:" + e.toString());
        }
        return rList;
    }

    //=================== Server Resource ====================
    private class GetMidAlertData extends AsyncTask<String, Integer, String> {

        private String result = "";
        private String resultString = "";
        private String returnCode = "";
        /**
         * Text shown in the alert: the server's own ereason, or the network error title when the
         * request or parsing throws.
         */
        private String ereason = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here and by the callers is closed in onPostExecute whichever branch
            // runs.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> passData = new HashMap<String, String>();
                passData.put("teafno", globalVariable.UserID);
                passData.put("yearsem", bundle.getString("semCode"));
                passData.put("prtype", prtype);
                Log.d(TAG, "map:" + passData.toString());
                stuInfoList = serverResource.readServerData(url, passData, "post");
                // The raw response is read back from passData's "result" entry after
                // readServerData has returned the rows.
                resultString = passData.get("result");
                // Any exception here leaves returnCode as "", which takes the alert branch;
                // the connection error text is then shown as ereason.
                returnCode = new JSONObject(resultString).getString("result");
                // If "ereason" is missing this throws after returnCode is already set, so a
                // response with result "true" still lists its rows.
                ereason = new JSONObject(resultString).getString("ereason");
                result = "true";

            } catch (Exception e) {
                result = "false";
                ereason = getStringById(R.string.net_error_title);
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A returnCode of "true" is the only path to the list; any other value, including the
            // empty default, clears it and shows the alert.
            if (returnCode.equals("true")) {
                showList();
            } else {
                // Clearing the adapter first keeps rows from an earlier filter from staying
                // visible under the alert.
                lv.setAdapter(null);
                new AlertDialog.Builder(WacTeaFun2Activity.this)
                        .setTitle(currentLocale.equals("en") ? "Alert" : "警示訊息")
                        .setMessage(ereason)
                        .setCancelable(false)
                        .setNegativeButton(currentLocale.equals("en") ? "Enter" : "確定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
            }
        }
    }

    //=================== Server Resource ====================
}
