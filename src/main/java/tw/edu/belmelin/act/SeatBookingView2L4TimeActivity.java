/*
 * Loads a seat's bookable time segments for one date from the booking service and lays them out in
 * the list as rows of two cells, or four on a pad. It then submits the checked segments as a
 * booking. The seatInfo extra is split on "-" to get the seat id, the title and the date.
 * methodName chooses which request the shared GetServerDataInfo task sends: "GetBookTimeSeg" at
 * start and on retry, "BookAdd" after the button is pressed. The task fills serverDataList on a
 * worker thread and posts 1015, so showList runs through handler on the main thread, while
 * timesegMap holds the selection passed to updateTimeSeq.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.SeatBookingView2L4TimeAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView2L4TimeActivity extends BasicActivity {

    private static final String TAG = SeatBookingView2L4TimeActivity.class.getSimpleName();
    /**
     * Rows from the last request, written by the background task and read by showList, which
     * replaces the raw response row with the parsed time segments.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    private MyApplication globalVariable;
    private Bundle bundle;
    private ListView lv;
    private SeatBookingView2L4TimeAdapter lv_adapter;
    private String url;
    /**
     * Holds checked segments only, because updateTimeSeq removes unchecked keys; size() is the
     * number of selected segments and every stored value is true.
     */
    private HashMap<String, Boolean> timesegMap = new HashMap<String, Boolean>();
    /**
     * readServerDataList and showList both branch on this for one task run, so it must be set
     * before execute().
     */
    private String methodName = "GetBookTimeSeg";


    @Override
    protected int getLayoutId() {
        return R.layout.seatbooking_view2_level2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        globalVariable = (MyApplication) getApplication();
        // The title is the second "-" field of seatInfo, so "S1-Name-x-D" gives "Name";
        // readServerDataList also reads fields 0 and 3, so seatInfo needs at least four fields or
        // an index exception is thrown.
        setTitle(bundle.getString("seatInfo").split("-")[1]);
        lv = (ListView) findViewById(R.id.listView);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        // The shared layout's header and grid are hidden, leaving only the list.
        header.setVisibility(View.GONE);
        gridview.setVisibility(View.GONE);
        initBtn();
        // The dialog stays up until handler receives the task's message, because every message
        // dismisses it first.
        progressDialog.show();
        new GetServerDataInfo().execute(1000);
        Log.d(TAG, "onCreate end");
    }

    private void initBtn() {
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
        bt.setTextColor(Color.WHITE);
        bt.setText("==預約==");
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty selection no request is sent, and the dialog's button only closes
                // it.
                if (timesegMap.size() == 0) {
                    new AlertDialog.Builder(SeatBookingView2L4TimeActivity.this)
                            .setTitle("預約時段不可為空白")
                            .setMessage("請選擇預約時段")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                    return;
                }
                // Set before execute so readServerDataList builds the BookAdd request and showList
                // shows its reply; it stays "BookAdd" until the retry path resets it.
                methodName = "BookAdd";
                progressDialog.show();
                new GetServerDataInfo().execute(1000);
            }
        });


    }

    /**
     * Turns a JSON array string into one map per non-null object, with each value read as a
     * trimmed string, so [{"timeseg":" A "},null] gives one row with timeseg "A". A string of
     * length 0 or 1 gives an empty list, and a null argument or parse error is caught and logged,
     * returning the rows built so far.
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
        // A booking reply shows only the first row's resmsg; rescode is logged but not checked,
        // and the list is left unchanged.
        if ("BookAdd".equals(methodName)) {
            String returnCode = serverDataList.get(0).get("rescode");
            String returnMsg = serverDataList.get(0).get("resmsg");
            Log.d(TAG, "returnCode is " + returnCode);
            new AlertDialog.Builder(SeatBookingView2L4TimeActivity.this)
                    .setTitle("預約結果")
                    .setMessage(returnMsg)
                    .setPositiveButton("結束", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
            return;
        }
        // The first response row carries the segments as a JSON string under resdata; once parsed
        // they replace serverDataList.
        serverDataList = praseData(serverDataList.get(0).get("resdata"));
        ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
        int column = 2;
        if (isPad) {
            column = 4;
        }
        // Counts full rows only: 7 segments with 2 columns give rowCount 3, covering indices 0 to
        // 5.
        int rowCount = serverDataList.size() / column;
        for (int i = 0; i < rowCount; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (int j = 0; j < column; j++) {
                HashMap<String, String> server_data = serverDataList.get(i * column + j);
                // Cell keys run "1" to column, and each value joins timeseg, stateinfo and state
                // with "-".
                map.put(j + 1 + "", server_data.get("timeseg") + "-" + server_data.get("stateinfo") + "-" + server_data.get("state"));
            }
            Log.d(TAG, "map is " + map);
            listdata.add(map);
        }
        // Leftover segments form a shorter last row keyed from "1": with 7 segments and 2 columns,
        // i=1 passes 3*2+1 <= 7 and puts index 6 under "1". With 4 columns and 10 segments,
        // indices 8 and 9 go under "1" and "2".
        HashMap<String, String> lastMap = new HashMap<String, String>();
        for (int i = 1; i < column; i++) {
            if (rowCount * column + i <= serverDataList.size()) {
                HashMap<String, String> server_data = serverDataList.get(rowCount * column + i - 1);
                lastMap.put(i + "", server_data.get("timeseg") + "-" + server_data.get("stateinfo") + "-" + server_data.get("state"));
            }

        }
        Log.d(TAG, "map is " + lastMap);
        // When the count divides evenly, lastMap stays empty and no extra row is added.
        if (lastMap.size() > 0) {
            listdata.add(lastMap);
        }
        lv_adapter = new SeatBookingView2L4TimeAdapter(this, listdata,
                R.layout.seatbooking_view2_level4_list_item,
                new String[]{"zonename"},
                new int[]{R.id.title1});
        lv.setAdapter(lv_adapter);
        // The pad flag is handed over only after the adapter is attached to the list.
        lv_adapter.setPad(isPad);

    }

    /**
     * Builds the request chosen by methodName and reads it through serverResource. With no network
     * it posts 2000 to mainHandler and returns an empty list. Any exception posts 3000 to handler
     * for the retry dialog and returns the empty list. Either way the task still posts 1015, and
     * showList then does nothing.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<HashMap<String, String>>();
        }
        ArrayList<HashMap<String, String>> returnList = new ArrayList<HashMap<String, String>>();
        try {
            HashMap<String, String> parms = new HashMap<String, String>();
            if ("GetBookTimeSeg".equals(methodName)) {
                url = "https://seat-booking.example/booking/APPAPI/GetBookTimeSeg.aspx";
                parms.put("sid", globalVariable.sid);
                parms.put("authid", (String) globalVariable.userInfo.get("authid"));
                // seatid and bookdate are fields 0 and 3 of seatInfo split on "-".
                parms.put("seatid", bundle.getString("seatInfo").split("-")[0]);
                parms.put("bookdate", bundle.getString("seatInfo").split("-")[3]);
                parms.put("restype", "json");
                Log.d(TAG, "GetBookTimeSeg map is " + parms);
            } else {
                url = "https://seat-booking.example/booking/APPAPI/BookAdd.aspx";
                parms.put("sid", globalVariable.sid);
                parms.put("authid", (String) globalVariable.userInfo.get("authid"));
                parms.put("seatid", bundle.getString("seatInfo").split("-")[0]);
                parms.put("bookdate", bundle.getString("seatInfo").split("-")[3]);
                // booktime is the comma-joined keys of timesegMap.
                String booktime = getTimeSeqSting();
                parms.put("booktime", booktime);
                parms.put("restype", "json");
                Log.d(TAG, "BookAdd map is " + parms);
            }

            returnList = serverResource.readSeatWSData(url, parms);

        } catch (Exception ex) {
            handler.sendEmptyMessage(3000);
            return returnList;
        }
        return returnList;
    }

    /**
     * Putting and then removing leaves only checked keys; unchecking a key that was never checked
     * leaves it absent.
     */
    public void updateTimeSeq(String timeSeq, boolean isChecked) {
        timesegMap.put(timeSeq, isChecked);
        if (!isChecked) {
            timesegMap.remove(timeSeq);
        }
    }

    /**
     * Joins the selected keys with commas in HashMap iteration order, not selection order, so keys
     * A and B give "A,B" or "B,A"; an empty map gives "".
     */
    private String getTimeSeqSting() {
        ArrayList<String> dataList = new ArrayList<String>();
        Iterator<String> iterator = timesegMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            dataList.add(key);
        }
        String returnString = "";
        for (int i = 0; i < dataList.size(); i++) {
            if (i == dataList.size() - 1) {
                returnString += dataList.get(i);
            } else {
                returnString = returnString + dataList.get(i) + ",";
            }

        }
        Log.d(TAG, "getTimeSeqSting result is " + returnString);
        return returnString;
    }

    /**
     * The no-argument constructor binds the handler to the thread that builds the activity, so
     * messages are handled on the main thread; each message first dismisses the progress dialog.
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
                    AlertDialog ad = new AlertDialog.Builder(SeatBookingView2L4TimeActivity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    progressDialog.show();
                                    // methodName is reset first, so a retry always reloads the
                                    // time segments, even after a failed booking.
                                    methodName = "GetBookTimeSeg";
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
     * Each execute() runs readServerDataList off the main thread and then posts 1015; the Integer
     * argument and the returned string are not read by the shown code.
     */
    private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            serverDataList = readServerDataList();
            // Posted even when the read failed; showList's empty check covers the no-network and
            // exception cases.
            handler.sendEmptyMessage(1015);
            return "更新完成";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


}
