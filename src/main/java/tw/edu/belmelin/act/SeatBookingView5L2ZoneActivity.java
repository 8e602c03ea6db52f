/*
 * This is the second step of the seat browser. From the serverDataList, locationname and bookdate
 * extras, it lists each distinct zonename within that location in first-seen order. Tapping a zone
 * opens SeatBookingView5L3SeatV2Activity with the full record list, the location, the date and the
 * tapped zonename, so that screen can filter down to one zone itself.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

// 以鍵值儲存 name 是 Zone
public class SeatBookingView5L2ZoneActivity extends BasicActivity{

    private static final String TAG = SeatBookingView5L2ZoneActivity.class.getSimpleName();
    private ListView lv; // 設定時用此ListView去設定對應的ListAdapter
    private ArrayList<HashMap<String, String>> serverDataList; // 用來儲存網站索取的資料
    private SimpleAdapter lv_adapter; // 設定HashMap與相對應的layout的config
    private Bundle bundle; // 儲存傳遞的值

    // 開啟時執行
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate Start");
        super.onCreate(savedInstanceState);
        // 取得從上一個Activity傳遞過來的資料
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // A locationname extra must be present, because showList calls equals on it.
        setTitle(bundle.getString("locationname"));
        lv = (ListView) this.findViewById(R.id.listView);

        showList();
        Log.d(TAG,"onCreate end");
    }

    // 顯示ListView
    private void showList() {
        // The list arrives unfiltered. This screen narrows it by location only for display and
        // forwards the whole list unchanged.
        serverDataList = (ArrayList<HashMap<String,String>>)bundle.getSerializable("serverDataList");
        ArrayList<HashMap<String, String>> lvlist = new ArrayList<HashMap<String, String>>();
        ArrayList<String> zonenameAry = new ArrayList<String>();

        HashMap<String,String> hash = new HashMap<String,String>();

        // 將所有 zonename 置入list
        for(HashMap<String, String> temhash:serverDataList){
            // 屬於此館且尚未加入的區域才添入
            if(bundle.getString("locationname").equals(temhash.get("locationname"))){
                if(!zonenameAry.contains(temhash.get("zonename"))){
                    zonenameAry.add(temhash.get("zonename"));
                    HashMap<String,String> t = new HashMap<String,String>();
                    t.put("zonename",temhash.get("zonename"));
                    lvlist.add(t);
                }
            }
        }

        // 產生座位資訊 ListView
        // 建立一個SimpleAdapter物件adapter，並且給予所有需要設定資訊;
        lv_adapter = new SimpleAdapter(this,
                lvlist,//資料
                R.layout.seatbooking_view5_level2_list_item, // List項目的Layout
                new String[] {"zonename"},
                new int[] { R.id.title1}); // 對應文字

        // 將adapter加入到lv這個ListView中
        lv.setAdapter(lv_adapter);
        // 設置清單中的每個item要如何開啟
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 查詢座位
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row map holds only zonename, which the loop adds as its own extra next to
                // the three set above.
                HashMap<String,String> hash = (HashMap<String,String>)lv.getItemAtPosition(position);
                // 跳至座位頁(SeatBookingView5L3SeatV2Activity)
                Intent intent = new Intent(SeatBookingView5L2ZoneActivity.this, SeatBookingView5L3SeatV2Activity.class);
                // 可在Bundle中將多種資料均放在這個Bundle中
                // 傳遞座位資料
                intent.putExtra("serverDataList",serverDataList);
                // 查詢的那個圖書館
                intent.putExtra("locationname",bundle.getString("locationname"));
                // 傳遞查詢日期
                intent.putExtra("bookdate",bundle.getString("bookdate"));
                Set<String> ks = hash.keySet();
                for(String k:ks){
                    intent.putExtra(k,hash.get(k));
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.seatbooking_view5_level2;
    }
}
