/*
 * Shows the signed-in user's blacklist records in a list, as the fourth of five tab screens.
 * onCreate hides the header and grid, highlights tab 3, shows the progress dialog and starts
 * GetServerDataInfo. That task fetches rows through readServerDataList on a background thread,
 * stores them in serverDataList, then posts message 1015. The handler answers on the main thread
 * by calling showList, which parses the first row's "resdata" text into list rows. Picking another
 * tab starts that tab's activity and finishes this one, and message 3000 offers a retry that
 * reruns the fetch.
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

/**
 * 程式:SeatBookingView4Activity.java
 * 功能:listView 顯示 SeatBooking Black
 * 因應行動裝置產生的檢視檔
 */
public class SeatBookingView4Activity  extends BasicActivity {

    private final static String TAG = "SeatBookingView4Activity";
    /**
     * Application object holding the session values sid and userInfo sent with the request, and
     * the isSeatLogin flag that the logout button clears.
     */
    private MyApplication globalVariable;

    //網址呼叫
    private ListView lv;
    /**
     * Written on the background thread in doInBackground and read on the main thread in showList;
     * the 1015 message is sent after the assignment, so showList sees the fetched value, then
     * replaces it with the parsed rows.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    private String url;

    //按鈕
    private Button[] buttonAry = new Button[5];
    //功能鍵
    //btn1--btn5 五個
    private int[]   buttonIdAry={R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5} ;
    /**
     * Labels share their index with buttonIdAry; setBtnAction picks its action by comparing these
     * exact strings, so renaming a label means changing the matching literal there too.
     */
    private String[] queryNameAry={"查詢預約","預約席位","查詢記點","查詢黑名單","查詢可預約座位"};
    /**
     * Index of this screen's tab, "查詢黑名單"; nothing here changes it, so clicks on this tab are
     * always ignored.
     */
    private int currentIndex = 3;

    //myhandler
    private Handler handler = new Handler() {
        // The progress dialog is dismissed before any case, so every message, including the retry
        // path, ends the waiting state.
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                //顯示更新網址內容
                case 1015:
                    showList();
                    break;
                // Sent from the catch block in readServerDataList when the request throws.
                case 3000:
                    //3.詢問網址
                    progressDialog.dismiss();
                    new AlertDialog.Builder(SeatBookingView4Activity.this).setTitle("目前連線錯誤").setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //開始更新資料
                                    progressDialog.show();
                                    //開始執行更新
                                    GetServerDataInfo action = new GetServerDataInfo();
                                    // A new task object is built because an AsyncTask instance can
                                    // execute only once; the argument 1000 is not read by
                                    // doInBackground.
                                    action.execute(1000);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected int getLayoutId(){
        // Phone and pad use different layouts, but both must provide the same view ids that
        // onCreate and the button setup look up.
        if(isPad){
            return R.layout.seatbooking_view_pad;
        }else{
            return R.layout.seatbooking_view_phone;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        globalVariable = (MyApplication) getApplication();


        setTitle("席位管控");
        //設定版面
        lv = (ListView) findViewById(R.id.listView);

        //設定登出鈕
        initLogOutBtn();
        //設定按鈕
        initBtn();
        // Highlights tab 3 at start, since no click has happened yet.
        setBtnColor(currentIndex);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
        GridView vv = (GridView) findViewById(R.id.gridview);
        // Only the list is used on this screen, so the header and grid from the shared layout are
        // hidden.
        layout.setVisibility(View.GONE);
        vv.setVisibility(View.GONE);

        //開始更新資料
        progressDialog.show();
        //開始執行更新
        GetServerDataInfo action = new GetServerDataInfo();
        action.execute(1000);
        Log.d(TAG, "onCreate end");
    }

    private void initLogOutBtn(){

        // The shared btFunction button is turned into a logout button; its margin and height are
        // given in dp and converted to pixels.
        Button logOutBtn = (Button) findViewById(R.id.btFunction);
        // ll的寬高相關設置
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) logOutBtn.getLayoutParams();
        // 设置控件到y的像素
        ll.topMargin = ImageTool.dip2px(this, 3);
        ll.height = ImageTool.dip2px(this, 35);
        logOutBtn.setLayoutParams(ll);
        logOutBtn.setBackgroundResource(R.drawable.seat_action_btn);
        logOutBtn.setVisibility(View.VISIBLE);
        logOutBtn.setText("==登出==");
        logOutBtn.setTextColor(Color.WHITE);

        logOutBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Clearing the flag before finish() marks the seat session as ended.
                globalVariable.isSeatLogin=false;
                finish();
            }
        });
    }
    private void initBtn(){
        //開始設定按鈕
        //1.設定按鈕事件
        View.OnClickListener listener=new View.OnClickListener(){
            public void onClick(View v){
                Button btn=(Button)v;
                // Maps the clicked view's id back to its tab index 0 to 4 by linear search.
                for(int i=0;i<buttonIdAry.length;i++) {
                    if(buttonIdAry[i]==btn.getId()) {
                        setBtnAction(i);
                        break;
                    }
                }

            }
        };
        //2.設定按鈕圖示及文字
        for(int i=0;i<buttonAry.length;i++){
            // buttonAry, buttonIdAry and queryNameAry must all hold five entries, since this loop
            // indexes them together.
            buttonAry[i]=(Button)findViewById(buttonIdAry[i]);
            buttonAry[i].setText(queryNameAry[i]);
            buttonAry[i].setOnClickListener(listener);
        }
    }
    private void setBtnAction(int index){
        Log.d(TAG,"setBtnAction start and index is "+index +" and title is "+queryNameAry[index]);

        //1.如果是原來的項目,就忽略不掌路
        if(index==currentIndex){
            Log.d(TAG,"do not set btn action");
            return;
        }
        //開始做功能
        //1.查詢預約
        if("查詢預約".equals(queryNameAry[index])){
            Intent intent=new Intent();
            intent.setClass(this, SeatBookingView1Activity.class);
            startActivity(intent);
            finish();
        }
        //2.預約席位
        else if("預約席位".equals(queryNameAry[index])){
            Intent intent=new Intent();
            intent.setClass(this, SeatBookingView2Activity.class);
            startActivity(intent);
            finish();
        }
        //3.查詢記點
        else if("查詢記點".equals(queryNameAry[index])){
            Intent intent=new Intent();
            intent.setClass(this, SeatBookingView3Activity.class);
            startActivity(intent);
            finish();
        }
        //4.查詢黑名單
        else if("查詢黑名單".equals(queryNameAry[index])){
        }
        //5.查詢可預約座位
        else if("查詢可預約座位".equals(queryNameAry[index])){
            Intent intent=new Intent();
            intent.setClass(this, SeatBookingView5Activity.class);
            startActivity(intent);
            finish();
        }
        //設定按鈕顏色
        setBtnColor(index);

    }

    private void setBtnColor(int index){
        for(int j=0;j<buttonAry.length;j++){
            //系統就是現在的index
            if(j==index){
                // Exactly one button, the one at index, gets the selected background; all others
                // get the normal one.
                buttonAry[j].setBackgroundResource(R.drawable.news_btn_bg_selected);
            }else{
                buttonAry[j].setBackgroundResource(R.drawable.news_btn_bg);
            }
        }
    }

    //處理URL資料,因為第一層已經有解析因此只要在第二層解析就可以
    public  ArrayList<HashMap<String, String>> praseData(String urlString){
        // Returns an empty list for text of length 1 or less, and the rows parsed so far if the
        // JSON throws partway.
        ArrayList<HashMap<String, String>> tmpList=new ArrayList<HashMap<String, String>>();
        try {
            //準備進行解析
            //1.要有足夠的資料量
            if(urlString.length()>1){
                // Expects a JSON array of flat objects, for example "[{\"mdate\":\"x\"}]" gives
                // one map with key mdate and value "x"; "[]" gives an empty list.
                JSONArray jsonArray = new JSONArray(urlString);
                for (int i = 0; i < jsonArray.length(); i++){
                    HashMap<String, String> item = new HashMap<String, String>();
                    // Null array entries are skipped, so the result can be shorter than the array.
                    if (jsonArray.isNull(i)) {
                        continue;
                    }else{
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Iterator it = jsonObject.keys();
                        while(it.hasNext()){
                            String key = (String)it.next();
                            // getString turns numbers and booleans into their text, and
                            // surrounding spaces are trimmed.
                            String value = jsonObject.getString(key).trim();
                            item.put(key, value);
                        }
                        tmpList.add(item);
                    }
                }
            }
        }catch(Exception e){
            Log.d(TAG,"praseData error is "+e.toString());
        }
        return tmpList;
    }


    //顯示內容(ListView)
    private void showList() {
        //沒有取得資料時不進行顯示
        if(serverDataList==null || serverDataList.isEmpty()){
            // No rows means nothing to show, and the old adapter is left in place.
            return;
        }
        //進行資料解析
        serverDataList=praseData(serverDataList.get(0).get("resdata"));

        //進行欄位資料改變
        for(HashMap<String, String> item:serverDataList){

            // Builds the three display fields from the raw dates, so blacksdate "A" becomes
            // "黑名單管制開始時間:A"; a missing key is appended as the text "null".
            item.put("title1","黑名單管制開始時間:"+item.get("blacksdate"));
            item.put("title2","黑名單管制到期時間:"+item.get("blackedate"));
            item.put("title3","黑名單時間:"+item.get("mdate"));

        }



        //進行顯示
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                serverDataList,
                R.layout.seatbooking_view4_list_item,
                new String[] {"title1","title2","title3"},
                new int[] {R.id.title1, R.id.title2, R.id.title3}
        );
        //實作ListView進行顯示
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //取得被點選列表項目的資料
                @SuppressWarnings("unchecked")
                HashMap<String, String> m = (HashMap<String, String>) lv.getItemAtPosition(position);

            }

        });

    }

    /**
     * 直接進行網址連結
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {


        // With no network, message 2000 goes to mainHandler and an empty list is returned; the
        // 1015 message still follows from doInBackground.
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<HashMap<String, String>>();
        } else {
            ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
            try {
                HashMap<String, String> rawData = new HashMap<String, String>();
                // The request carries the session id, the user's authid and asks for a JSON
                // response.
                rawData.put("sid",globalVariable.sid);
                rawData.put("authid", (String) globalVariable.userInfo.get("authid"));
                rawData.put("restype","json");
                url = "https://booking.example/booking/APPAPI/GetBlackList.aspx";




                // showList expects the first returned row to hold the record array as JSON text
                // under "resdata".
                return serverResource.readSeatWSData(url, rawData);
            } catch (Exception e) {
                // Any failure asks the user to retry via message 3000 and returns an empty list.
                handler.sendEmptyMessage(3000);
                return tmpList;
            }
        }

    }

    /**
     * 直接進行網址連結
     */

    private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread, so the network call happens here and the list is shown only
         * through the handler message.
         */
        protected String doInBackground(Integer... workCode) {
            //開始解析網址內容
            serverDataList = readServerDataList();
            //傳送一個訊息給handler.
            handler.sendEmptyMessage(1015);
            // The returned text is not used by onPostExecute beyond the superclass call.
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

}
