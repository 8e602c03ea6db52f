/*
 * Lays out the seats of one zone for a date as rows of two, or four on a tablet. It filters the
 * serverDataList extra down to records that match the locationname and zonename extras, keeping
 * their order. It then packs each seat as a seatid-seatname-bookdate string under column keys
 * starting at "1", one map per row, for SeatBookingView5L3SeatAdapter to draw.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.belmelin.adapter.SeatBookingView5L3SeatAdapter;

public class SeatBookingView5L3SeatActivity extends BasicActivity{

    private static final String TAG = SeatBookingView5L3SeatActivity.class.getSimpleName();
    private ListView lv; // 設定時用此ListView去設定對應的ListAdapter
    private ArrayList<HashMap<String, String>> serverDataList; // 用來儲存網站索取的資料
    private SeatBookingView5L3SeatAdapter lv_adapter; // 設定HashMap與相對應的layout的config
    private Bundle bundle; // 儲存傳遞的值

    // 開啟時執行
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate Start");
        super.onCreate(savedInstanceState);

        // 取得從上一個Activity傳遞過來的資料
        Intent intent = getIntent();
        bundle = intent.getExtras();
        setTitle(bundle.getString("zonename"));
        lv = (ListView) this.findViewById(R.id.listView);

        showList();
        Log.d(TAG,"onCreate end");
    }

    // 顯示ListView
    private void showList() {
        ArrayList<HashMap<String, String>> resuObjList = (ArrayList<HashMap<String,String>>)bundle.getSerializable("serverDataList");

        serverDataList = new ArrayList<HashMap<String,String>>();

        for(HashMap<String,String> h:resuObjList) {
            // Records missing either name are excluded, because equals with a null argument
            // returns false.
            if(bundle.getString("locationname").equals(h.get("locationname")) && bundle.getString("zonename").equals(h.get("zonename"))) {
                serverDataList.add(h);
            }
        }
        ArrayList<HashMap<String, String>> lvlist = new ArrayList<HashMap<String, String>>();
        int columnSize = 2;
        if(isPad){
            columnSize=4;
        }
        // Integer division counts only full rows; leftover seats are handled after the loop.
        int rowSize = serverDataList.size() / columnSize;
        Log.d(TAG,"serverDataList size is "+serverDataList.size()+" and rows is "+rowSize);
        // 每列放入 columnSize 個座位，鍵值由 1 開始
        HashMap<String,String> hash = new HashMap<String,String>();
        for(int rowIndex=0;rowIndex<rowSize;rowIndex++){
            HashMap<String,String> t = new HashMap<String,String>();
            for(int columnIndex=0;columnIndex<columnSize;columnIndex++){
                HashMap<String,String> temhash = serverDataList.get(rowIndex*columnSize+columnIndex);
                // Column keys start at 1, and the record at rowIndex*columnSize+columnIndex fills
                // each one. With 2 columns, row 1 uses records 2 and 3.
                t.put(""+(columnIndex+1),temhash.get("seatid")+"-"+temhash.get("seatname")+"-"+bundle.getString("bookdate"));
            }
            lvlist.add(t);
        }
        HashMap<String,String> t = new HashMap<String,String>();
        // 最後不足一列的座位
        for(int columnIndex=1;columnIndex<columnSize;columnIndex++){
            // Leftover seats fill keys from 1 upward. With 5 seats and 2 columns, rowSize is 2 and
            // record 4 goes under key 1. With 7 seats and 4 columns, records 4 to 6 take keys 1 to
            // 3.
            if(rowSize*columnSize+columnIndex<=serverDataList.size()){
                HashMap<String,String> temhash = serverDataList.get(rowSize*columnSize+columnIndex-1);
                t.put(""+columnIndex,temhash.get("seatid")+"-"+temhash.get("seatname")+"-"+bundle.getString("bookdate"));
            }
        }
        // An empty list, or a seat count that is an exact multiple of columnSize, adds no partial
        // row.
        if(t.size()>0) {
            lvlist.add(t);
        }

        // 產生座位資訊 ListView
        lv_adapter = new SeatBookingView5L3SeatAdapter(this,
                lvlist,//資料
                R.layout.seatbooking_view5_level3_list_item, // List項目的Layout
                new String[] {"zonename"}, // 一個資訊區塊
                new int[] {R.id.title1}); // 對應文字

        // 將adapter加入到lv這個ListView中
        lv.setAdapter(lv_adapter);
        lv_adapter.setPad(isPad);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.seatbooking_view5_level2;
    }
}
