/*
 * Shows one zone's seats for a booking date as rows in a list. onCreate hides the header and grid,
 * shows the progress dialog and starts GetServerDataInfo. Its background thread fills
 * serverDataList through readServerDataList and then posts message 1015 to handler. The handler
 * dismisses the dialog and calls showList, which unwraps the seat array from the reply and packs
 * the seats into rows of two or four cells. A failed request also posts 3000, which opens a dialog
 * offering to rerun the same task. serverDataList is written on the background thread and read on
 * the main thread only after the message arrives.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.SeatBookingView2L3SeatAdapter;

public class SeatBookingView2L3SeatActivity extends BasicActivity {

    private static final String TAG = SeatBookingView2L3SeatActivity.class.getSimpleName();
    private ListView lv;
    private SeatBookingView2L3SeatAdapter lv_adapter;
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;
    private Bundle bundle;
    private MyApplication globalVariable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // The extras must carry "title", "zoneid" and "bookdate"; when the intent has no extras,
        // the getString call below throws.
        bundle = this.getIntent().getExtras();

        globalVariable = (MyApplication) getApplication();

        setTitle(bundle.getString("title"));
        // Load viewlistView
        lv = (ListView) findViewById(R.id.listView);

        RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
        GridView gridview = (GridView)findViewById(R.id.gridview);
        header.setVisibility(View.GONE);
        gridview.setVisibility(View.GONE);

        // Load progressDialog
        progressDialog.show();
        // The 1000 is handed to doInBackground, which does not read it.
        new GetServerDataInfo().execute(1000);

        Log.d(TAG, "onCreate end");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.seatbooking_view2_level2;
    }

    /**
     * Builds one map per JSON object, with every value turned into a trimmed string, and skips
     * null array elements. Content of length 0 or 1 gives an empty list. A parse error is logged
     * and returns the maps built so far. A null content throws inside the try, is caught, and also
     * gives an empty list.
     */
    public ArrayList<HashMap<String, String>> praseData(String content) {

        ArrayList<HashMap<String, String>> myArrList = new ArrayList<>();

        try {

            if (content.length() > 1) {
                JSONArray jArray = new JSONArray(content);
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> memberList = new HashMap<>();

                    if (!jArray.isNull(i)) {
                        JSONObject json = jArray.getJSONObject(i);
                        Iterator keys = json.keys();
                        while (keys.hasNext()) {
                            String keyValue = (String) keys.next();
                            String valueString = json.getString(keyValue);
                            // Trim whitespace around each value
                            valueString = valueString.trim();

                            memberList.put(keyValue, valueString);

                        }
                        myArrList.add(memberList);
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "praseData error is " + e.toString());
        }
        return myArrList;
    }

    private void showList() {

        // Nothing to show when the server request returned no data
        if (serverDataList == null || serverDataList.isEmpty()) {
            return;
        }

        // The server reply is a single entry whose "resdata" value is the JSON array of seats;
        // from here on serverDataList holds the parsed seats instead.
        serverDataList = praseData(serverDataList.get(0).get("resdata"));

        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();


        int column_num;
        if(isPad){
            //显示4个数据
            column_num = 4;
        }else{
            //显示2个数据
            column_num = 2;
        }

        // Integer division counts only full rows. With 7 seats on a phone (2 columns), rows is 3,
        // which places seats 0 to 5 and leaves 1 seat for the remainder row.
        int rows = serverDataList.size() / column_num;
        Log.d(TAG,"serverDataList size is "+serverDataList.size()+" and rows is "+rows);

        HashMap<String, String> hashMap = new HashMap<>();
        for(int i = 0;i < rows;i++){
            hashMap = new HashMap<>();
            for(int j = 0;j < column_num;j++){
                int num = (i * column_num) + j;
                // Cell keys are 1-based column numbers, and each value joins seatid, seatname,
                // state and the booking date with hyphens.
                hashMap.put(String.valueOf(j + 1), serverDataList.get(num).get("seatid") + "-"
                        + serverDataList.get(num).get("seatname") + "-"
                        + serverDataList.get(num).get("state")
                        + "-"
                        + bundle.getString("bookdate")
                );
            }
            mylist.add(hashMap);
        }

        int remaining = serverDataList.size() % column_num;
        if(remaining != 0){
            //还有剩余
            hashMap = new HashMap<>();

            // Walks the columns from last to first and keeps only positions inside the list. With
            // 7 seats and 2 columns, i=2 gives num=8, which is skipped. i=1 gives num=7, so seat
            // index 6 lands under key "1". A partial row therefore has keys only for its filled
            // columns.
            for(int i = column_num;i > 0; i--){
                int num = (rows * column_num) + i;
                if(num <= serverDataList.size()){
                    hashMap.put(String.valueOf(i), serverDataList.get(num - 1).get("seatid") + "-"
                            + serverDataList.get(num - 1).get("seatname") + "-"
                            + serverDataList.get(num - 1).get("state")
                            + "-"
                            + bundle.getString("bookdate")
                    );
                }
            }

            if(hashMap.size() > 0){
                mylist.add(hashMap);
            }
        }

        lv_adapter = new SeatBookingView2L3SeatAdapter(this, mylist,
                R.layout.seatbooking_view2_level3_list_item, new String[] { "zonename" }, new int[] { R.id.title1 });
        lv.setAdapter(lv_adapter);
        // The pad flag is set after setAdapter, so the adapter receives it only after it is
        // attached to the list.
        lv_adapter.setPad(isPad);
    }

    /**
     * Reads the seat data of the zone from the server
     *
     * @return
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        // When offline, mainHandler from BasicActivity gets message 2000, and the empty list makes
        // showList return without drawing.
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<>();
        }

        ArrayList<HashMap<String, String>> myArrList = new ArrayList<>();

        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("sid", globalVariable.sid);
            hashMap.put("authid", (String) globalVariable.userInfo.get("authid"));
            hashMap.put("zoneid", bundle.getString("zoneid"));
            hashMap.put("bookdate", bundle.getString("bookdate"));
            hashMap.put("restype", "json");
            url = "https://seatbooking.example/booking/APPAPI/GetSeatInfo.aspx";

            // The request sends the session id, the user's authid, and the zone and date from the
            // extras, and asks for a JSON reply.
            myArrList = serverResource.readSeatWSData(url, hashMap);
        } catch (Exception e) {
            // Any failure here, including a missing authid, posts 3000 and returns the empty list.
            handler.sendEmptyMessage(3000);
        }
        return myArrList;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The dialog is dismissed for every message, so both a success and a failure end the
            // loading state.
            progressDialog.dismiss();
            switch (msg.what) {

                case 1015:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(SeatBookingView2L3SeatActivity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    // The retry creates a new task, because an AsyncTask instance
                                    // can be executed only once.
                                    new GetServerDataInfo().execute(1000);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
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

    /**
     * GetServer by Thread
     */
    private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {

        // onPreExecute方法用于在执行后台任务前做一些UI操作
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // doInBackground方法内部执行后台任务,不可在此方法内修改UI
        @Override
        protected String doInBackground(Integer... params) {
            // 讀資料並且更新內容
            serverDataList = readServerDataList();
            // 確認UI更新要求已經放入MessageQueue當中，等待被執行

            handler.sendEmptyMessage(1015);

            return "更新完成";
        }

        // onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }

}
