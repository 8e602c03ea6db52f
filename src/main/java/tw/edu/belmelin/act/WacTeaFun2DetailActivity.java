/*
 * Shows one student's mid-term alert summary and course list, built entirely from the extras of
 * the launching Intent, with no server call made here. onCreate reads the extras bundle, sets the
 * title from "stuInfo", and turns the "courList" JSON array string into a list of string maps with
 * parseList. It then calls showList, which fills the summary TextViews and binds the course rows
 * to the ListView. showList reads bundle, lv and courList, so those fields must be set before it
 * runs.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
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

import tw.edu.belmelin.adapter.WacTAmidAlertDetailListViewAdapter;

public class WacTeaFun2DetailActivity extends BasicActivity {
    //region 宣告區域變數
    private final static String TAG=WacTeaFun2DetailActivity.class.getSimpleName();
    private Bundle bundle;
    private String url;
    private SimpleAdapter adapter;
    private ListView lv;
    private ArrayList<HashMap<String, String>> courList;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate Start");

        // Runs before any findViewById below, because this class never calls setContentView
        // itself.
        super.onCreate(savedInstanceState);

        // 取得傳入資料
        bundle 			= this.getIntent().getExtras();
        sharedData 		= getSharedPreferences("Data", MODE_PRIVATE);

        // 取得server資源路徑
        url  			= getResources().getString(R.string.URL_WAC_TA_MIDALERT);

        // 取得版面Layout物件
        lv = findViewById(R.id.listView);

        // The launching Intent must carry extras; a null bundle would throw here.
        setTitle(bundle.getString("stuInfo"));

        // 取得修課課程清單
        courList 	= parseList(bundle.getString("courList"));

        // 顯示警示清單
        showList();

        Log.d(TAG,"onCreate End");
    }

    //region showList:顯示學生資訊與課程清單
    private void showList() {

        // 宣告物件
        TextView title11, title12, title31, title32,title33,title34,title35;
        // 取得對應Layout位置
        title11 = findViewById(R.id.title11);
        title12 = findViewById(R.id.title12);
        title31 = findViewById(R.id.title31);
        title32 = findViewById(R.id.title32);
        title33 = findViewById(R.id.title33);
        title34 = findViewById(R.id.title34);
        title35 = findViewById(R.id.title35);

        // Each summary field is copied straight from the extras as a string, so the keys must
        // match the ones the caller put in.
        title11.setText(bundle.getString("stuInfo"));
        title12.setText(bundle.getString("ngp"));
        title31.setText(bundle.getString("sucrd"));
        title32.setText(bundle.getString("rycrd"));
        title33.setText(bundle.getString("cntRed"));
        title34.setText(bundle.getString("cntYellow"));
        title35.setText(bundle.getString("cntGreen"));

        // With no courses, the summary is still shown and the ListView is left without an adapter.
        if(courList==null || courList.size()==0){
            return;
        }

        // 設定課程清單adapter
        WacTAmidAlertDetailListViewAdapter adapter = new WacTAmidAlertDetailListViewAdapter(this.getApplicationContext(),
            this.courList,
            R.layout.wac_ta_midalert_stuinfo_detail_item,
            new String[]{"courInfo", "teafnam"},
            new int[]{R.id.title11, R.id.title22});
        lv.setAdapter(adapter);

        // 設定清單點選事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 取得清單中所選位置的課程資訊
                HashMap<String, String> map = (HashMap<String, String>) lv.getItemAtPosition(position);

                // 建立轉頁對應intent物件
                Intent intent = new Intent(WacTeaFun2DetailActivity.this, WacTeaFun1DetailActivity.class);

                // 將課程資訊放入intent物件中，必須打散
                for(String key : map.keySet()){
                    // Each field becomes its own string extra, so a receiver reads fields by key
                    // rather than as one map.
                    intent.putExtra(key, map.get(key));
                }
            }
        });
    }
    //endregion

    //region parseList:將JSONArray拆開成ArrayList<HashMap<String, String>>
    public  ArrayList<HashMap<String, String>> parseList(String result) {
        // 建立回傳物件
        ArrayList<HashMap<String, String>> item_list = new ArrayList<HashMap<String, String>>();
        JSONObject JsonObject;
        try{
            // Empty and one-character strings give an empty list; a null result throws a
            // NullPointerException, which the catch below turns into an empty list too.
            if(result.length()>1){
                // 將伺服器回傳的資料轉換成JSONArray
                JSONArray JsonArray = new JSONArray(result);

                for(int i =0; i<JsonArray.length(); i++){
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Null entries are skipped, so the list can be shorter than the array; for
                    // example, [{"a":" x "},null] yields one map {a=x}.
                    if(JsonArray.isNull(i)){
                        continue;
                    }
                    // 取得JSONObject
                    JsonObject = JsonArray.getJSONObject(i);

                    // 取得每個變數並放入HashMap中
                    Iterator<String> iter = JsonObject.keys();
                    while(iter.hasNext()){
                        String key = iter.next();
                        // getString also turns non-string values into text, and trim drops
                        // surrounding spaces.
                        String value = JsonObject.getString(key).trim();
                        map.put(key, value);
                    }

                    // 將物件加入回傳物件中
                    item_list.add(map);
                }
            }
        } catch (Exception e) {
            // Any parse error ends the loop, but the maps added before the error are still
            // returned.
            Log.d(TAG, "parseList Error:"+e.toString());
        }
        return item_list;
    }
    //endregion

    @Override
    protected int getLayoutId() {
        return R.layout.wac_ta_midalert_stuinfo_detail_page;
    }
}
