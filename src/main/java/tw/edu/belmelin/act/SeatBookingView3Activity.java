/*
 * Shows the rows returned by the GetDemeritList request in a list, and five tab buttons switch to
 * the other seat-booking screens. onCreate sets up the logout and tab buttons, highlights tab
 * currentIndex, and starts GetServerDataInfo. That task reads the rows on a worker thread and
 * posts 1015, so handler calls showList on the main thread. serverDataList is shared between the
 * task and showList, which parses the first response row's resdata string into display rows.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView3Activity extends BasicActivity {

    private static final String TAG = SeatBookingView3Activity.class.getSimpleName();
    private ArrayList<HashMap<String, String>> serverDataList;
    private MyApplication globalVariable;
    private ListView lv;
    private String url;
    /**
     * Filled by initBtn from buttonIdAry; this array, buttonIdAry and queryNameAry are matched by
     * index, so all three must keep the same length and order.
     */
    private Button[] buttonAry = new Button[5];
    private int[] buttonIdAry = new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};
    private String[] queryNameAry = new String[]{"查詢預約", "預約席位", "查詢記點", "查詢黑名單","查詢可預約座位"};
    /**
     * Index of this screen's own tab, label "查詢記點"; it never changes in this class, so pressing
     * that tab returns early in setBtnAction.
     */
    private int currentIndex = 2;


    @Override
    protected int getLayoutId() {
        // Chooses the pad or phone layout by isPad; the ids looked up later, such as btn1 to btn5,
        // listView and btFunction, must exist in both.
        if (isPad) {
            return R.layout.seatbooking_view_pad;
        }
        return R.layout.seatbooking_view_phone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        globalVariable = (MyApplication) getApplication();
        setTitle("席位管控");
        lv = (ListView) findViewById(R.id.listView);
        initLogOutBtn();
        initBtn();
        // Must come after initBtn, which fills buttonAry; before that the array holds nulls.
        setBtnColor(currentIndex);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        header.setVisibility(View.GONE);
        gridview.setVisibility(View.GONE);
        progressDialog.show();
        new GetServerDataInfo().execute(1000);
        Log.d(TAG, "onCreate end");
    }

    private void initLogOutBtn() {
        Button bt = (Button) findViewById(R.id.btFunction);
        // 設定按鈕位置資訊
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) bt.getLayoutParams();
        // The cast above requires the button's parent to be a LinearLayout; margin and height are
        // passed through ImageTool.dip2px with 3 and 35.
        buttonParams.topMargin = ImageTool.dip2px(this, 3);
        buttonParams.height = ImageTool.dip2px(this, 35);
        bt.setLayoutParams(buttonParams);
        bt.setBackgroundResource(R.drawable.seat_action_btn);
        bt.setVisibility(View.VISIBLE);
        bt.setText("==登出==");
        bt.setTextColor(Color.WHITE);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The seat login flag is cleared before this screen closes.
                globalVariable.isSeatLogin = false;
                finish();
            }
        });
    }

    private void initBtn() {
        View.OnClickListener btnListen = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button bt = (Button) view;
                // Finds the pressed tab by matching its view id against buttonIdAry; an unmatched
                // id does nothing.
                for (int i = 0; i < buttonIdAry.length; i++) {
                    if (buttonIdAry[i] == bt.getId()) {
                        setBtnAction(i);
                        break;
                    }
                }
            }
        };
        for (int index = 0; index < buttonAry.length; index++) {
            buttonAry[index] = (Button) findViewById(buttonIdAry[index]);
            buttonAry[index].setText(queryNameAry[index]);
            buttonAry[index].setOnClickListener(btnListen);
        }
    }


    /**
     * Navigates by label text rather than index, so the strings here must match queryNameAry. Each
     * other tab starts its screen and finishes this one, and the highlight then moves to the
     * pressed tab.
     */
    private void setBtnAction(int index) {
        Log.d(TAG, "setBtnAction start and index is " + index + " and title is " + queryNameAry[index]);
        if (index == currentIndex) {
            Log.d(TAG, "do not set btn action");
            return;
        }
        if ("查詢預約".equals(queryNameAry[index])) {
            Intent intent = new Intent(SeatBookingView3Activity.this, SeatBookingView1Activity.class);
            startActivity(intent);
            finish();
        } else if ("預約席位".equals(queryNameAry[index])) {
            Intent intent = new Intent(SeatBookingView3Activity.this, SeatBookingView2Activity.class);
            startActivity(intent);
            finish();
        } else if ("查詢記點".equals(queryNameAry[index])) {
            //查詢記點
        } else if ("查詢黑名單".equals(queryNameAry[index])) {
            Intent intent = new Intent(SeatBookingView3Activity.this, SeatBookingView4Activity.class);
            startActivity(intent);
            finish();
        }else if ("查詢可預約座位".equals(queryNameAry[index])) {
            Intent intent = new Intent(SeatBookingView3Activity.this, SeatBookingView5Activity.class);
            startActivity(intent);
            finish();
        }

        setBtnColor(index);

    }

    /**
     * Resets all five backgrounds and then marks selectIndex; an index outside 0 to 4 throws.
     */
    private void setBtnColor(int selectIndex) {
        for (Button btn : buttonAry) {
            btn.setBackgroundResource(R.drawable.news_btn_bg);
        }
        buttonAry[selectIndex].setBackgroundResource(R.drawable.news_btn_bg_selected);
    }

    /**
     * Copies the first object of a JSON array into a map of trimmed string values; an empty array,
     * null input or bad JSON is logged and gives an empty or partial map.
     */
    private HashMap<String, String> setSysInfo(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONArray jsonMainNode = new JSONArray(json);
            JSONObject jsno = jsonMainNode.getJSONObject(0);
            Iterator<String> iterator = jsno.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, jsno.getString(key).trim());
            }
        } catch (Exception ex) {
            Log.d(TAG, "setSysInfo error is " + ex.toString());
        }
        return map;
    }

    /**
     * Builds one map of trimmed string values per non-null array object; input of length 0 or 1
     * gives an empty list, and null or bad JSON is logged, returning the rows built so far.
     */
    public ArrayList<HashMap<String, String>> praseData(String json) {
        ArrayList<HashMap<String, String>> returnList = new ArrayList<HashMap<String, String>>();
        try {
            if (json.length() > 1) {
                JSONArray jsonMainNode = new JSONArray(json);
                for (int j = 0; j < jsonMainNode.length(); j++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonMainNode.isNull(j)) {
                        JSONObject jsno = jsonMainNode.getJSONObject(j);
                        Iterator<String> iterator = jsno.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            map.put(key, jsno.getString(key).trim());
                        }
                        returnList.add(map);
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "praseData error is " + ex.toString());
        }
        return returnList;
    }

    private void showList() {
        // nothing was read (no network or a failed request)
        if (serverDataList == null || serverDataList.isEmpty()) {
            return;
        }
        // The first row's resdata holds the records as a JSON array string; once parsed they
        // replace the raw response.
        serverDataList = praseData(serverDataList.get(0).get("resdata"));

        for (HashMap<String, String> map : serverDataList) {
            // Adds display keys for the adapter; a missing source key still yields text through
            // string concatenation, such as "地點:null".
            map.put("title1", "地點:" + map.get("locationname"));
            map.put("title2", "區域:" + map.get("zonename"));
            map.put("title3", "座位:" + map.get("seatname"));
            map.put("title4", "計點時間:" + map.get("mdate"));
        }

        // The from and to arrays pair title1 to title4 with the row layout's views by position.
        SimpleAdapter lv_adapter = new SimpleAdapter(this, serverDataList, R.layout.seatbooking_view3_list_item,
                new String[]{"title1", "title2", "title3", "title4"},
                new int[]{R.id.title1, R.id.title2, R.id.title3, R.id.title4});
        lv.setAdapter(lv_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) lv.getItemAtPosition(position);

            }
        });

    }

    /**
     * Sends sid, authid and restype to GetDemeritList. With no network it posts 2000 to
     * mainHandler and returns an empty list, and an exception posts 3000 and returns the empty
     * list. The task posts 1015 in every case, so showList meets the empty list and returns.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<HashMap<String, String>>();
        }
        ArrayList<HashMap<String, String>> returnList = new ArrayList<HashMap<String, String>>();
        try {
            HashMap<String, String> parms = new HashMap<String, String>();
            parms.put("sid", globalVariable.sid);
            parms.put("authid", (String) globalVariable.userInfo.get("authid"));
            parms.put("restype", "json");
            url = "https://seat-booking.example/booking/APPAPI/GetDemeritList.aspx";
            returnList = serverResource.readSeatWSData(url, parms);

        } catch (Exception ex) {
            handler.sendEmptyMessage(3000);
            return returnList;
        }
        return returnList;
    }

    /**
     * Bound to the thread that builds the activity, so showList and the dialogs run on the main
     * thread; each message first dismisses the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 1015:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    AlertDialog ad = new AlertDialog.Builder(SeatBookingView3Activity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    progressDialog.show();
                                    // A retry reruns the same request, because this screen sends
                                    // only one kind.
                                    new GetServerDataInfo().execute(1000);


                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {


                                }
                            })
                            .show();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Each execute() reads the records off the main thread and then posts 1015 to handler; the
     * argument and returned string are not used by the shown code.
     */
    private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            serverDataList = readServerDataList();
            handler.sendEmptyMessage(1015);
            return "更新完成";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


}
