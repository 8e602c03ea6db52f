/*
 * Shows bookable seating for a chosen date. On create it records today as yyyyMMdd, builds a
 * calendar grid from today through the system's booking-date limit, and starts a background query.
 * GetServerDataInfo runs readServerDataList off the main thread and posts the result to handler
 * with code 1015, which stores it and calls showList. showList unpacks the JSON in the first row's
 * resdata field, lists each distinct location once, and opens the zone screen when a location is
 * tapped. Tapping a calendar day overwrites yyyymmdd and reruns the same query, so later queries
 * and the forwarded bookdate use the tapped day.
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.CalendarAdapter;
import tw.edu.belmelin.tool.ImageTool;

/**
 * progressDialog, isPad, serverResource, mainHandler and isNetworkAlive are not declared here, so
 * they come from BasicActivity.
 */
public class SeatBookingView5Activity extends BasicActivity{

    private static final String TAG = SeatBookingView5Activity.class.getSimpleName();
    //button控制
    private Button[] buttonAry = new Button[5];
    /**
     * This array runs parallel to buttonAry and queryNameAry: one index gives a view id, its
     * Button and its label. The click listener maps a view id back to that index.
     */
    private int[] buttonIdAry = new int[]{
            R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5
    };
    /**
     * setBtnAction routes by comparing the clicked label against these entries, so their order
     * must match the target screens.
     */
    private String[] queryNameAry = new String[]{
            "查詢預約", "預約席位", "查詢記點","查詢黑名單","查詢可預約座位"
    };
    // 若是在此畫面 index = 4
    private int currentIndex = 4;
    private MyApplication globalVariable;
    private ListView lv;
    /**
     * This holds the raw response rows until showList runs, and afterwards the parsed records that
     * are forwarded to the zone screen.
     */
    private ArrayList<HashMap<String, String>> serverDataList;

    // 用於日曆
    public GregorianCalendar month, itemmonth;
    public CalendarAdapter adapter;
    /**
     * This is the last bookable day as a yyyyMMdd string from systemInfo. initCalendar and the
     * day-tap check both compare it as a number against yyyyMMdd dates.
     */
    private String bookDateLimit;
    public ArrayList<String> items;
    /**
     * It is set once at creation and is the lower bound for which tapped days start a query.
     */
    private String todayYyyyMmDd;

    /** 此Activity後端資址 start **/
    private String url;// 網址
    /**
     * This date is sent as bookdate in the query and forwarded to the next screen. It starts as
     * today and is replaced by every calendar tap.
     */
    private String yyyymmdd;// 查詢資料時要做的條件查詢
    /** 此Activity後端資址 end **/

    // 開啟時執行
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate Start");
        super.onCreate(savedInstanceState);
        globalVariable = (MyApplication) this.getApplication();
        setTitle("席位管控");
        lv = (ListView) this.findViewById(R.id.listView);
        initLogOutBtn();
        initBtn();
        setBtnColor(currentIndex);

        // Today's date must be stored before initCalendar and the first query run, because the
        // query sends yyyymmdd.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        yyyymmdd = sdf.format(date);
        todayYyyyMmDd = yyyymmdd;

        Log.d(TAG,"globalVariable.systemInfo is "+globalVariable.systemInfo);
        // This must be read before initCalendar, which parses it with Integer.parseInt. A missing
        // or non-numeric entry makes that parse throw.
        bookDateLimit = globalVariable.systemInfo.get("bookdatelimit");
        Log.d(TAG,"bookDateLimit is "+bookDateLimit);

        initCalendar();

        // handler dismisses this dialog when it receives its message after the background read
        // finishes.
        progressDialog.show();
        new GetServerDataInfo().execute(1000);

        Log.d(TAG,"onCreate end");
    }

    private void initLogOutBtn(){
        Button btFunction = (Button) this.findViewById(R.id.btFunction);
        LinearLayout.LayoutParams btFunctionLP = (LinearLayout.LayoutParams) btFunction.getLayoutParams();
        btFunctionLP.topMargin = ImageTool.dip2px(this, 3.0F);
        btFunctionLP.height = ImageTool.dip2px(this, 35.0F);
        btFunction.setLayoutParams(btFunctionLP);
        btFunction.setBackgroundResource(R.drawable.seat_action_btn);
        btFunction.setVisibility(View.VISIBLE);
        btFunction.setText("==登出==");
        btFunction.setTextColor(Color.WHITE);
        btFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out only clears the shared seat-login flag and closes this screen.
                globalVariable.isSeatLogin = false;
                finish();
            }
        });
    }

    // 初始化 Button 的設定
    private void initBtn() {
        // One listener serves all five buttons. It scans buttonIdAry for the clicked view's id and
        // passes the matching index to setBtnAction.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button currentButton = (Button) v;
                for(int i=0;i<buttonIdAry.length;i++){
                    if(buttonIdAry[i] == currentButton.getId()){
                        setBtnAction(i);

                        break;
                    }
                }
            }
        };
        for (int i = 0; i < buttonAry.length; i++) {
            buttonAry[i] = (Button) this.findViewById(buttonIdAry[i]);
            buttonAry[i].setText(queryNameAry[i]);
            buttonAry[i].setOnClickListener(buttonClickListener);
        }
    }

    /** 設定按鈕功能 */
    private void setBtnAction(int index){
        Log.d(TAG,"setBtnAction start and index is "+index+" and title is "+queryNameAry[index]);
        // 若為目前的button不做動作
        if(index == currentIndex){
            Log.d(TAG,"do not set btn action");
            return;
        }
        String str = queryNameAry[index];
        Intent intent;
        // Each other label starts its screen and finishes this one, so the button bar moves
        // between sibling screens instead of stacking them.
        if(str.equals(queryNameAry[0])){ // 查詢預約
            intent = new Intent(this,SeatBookingView1Activity.class);
            startActivity(intent);
            finish();
        }
        else if(str.equals(queryNameAry[1])){ // 預約席位
            intent = new Intent(this,SeatBookingView2Activity.class);
            startActivity(intent);
            finish();
        }
        else if(str.equals(queryNameAry[2])){ // 查詢記點
            intent = new Intent(this,SeatBookingView3Activity.class);
            startActivity(intent);
            finish();
        }
        else if(str.equals(queryNameAry[3])){ // 查詢黑名單
            intent = new Intent(this,SeatBookingView4Activity.class);
            startActivity(intent);
            finish();
        }
        else if(str.equals(queryNameAry[4])){ // 查詢可預約座位

        }
        setBtnColor(index);
    }

    // 設定按鈕點選後的顏色
    private void setBtnColor(int index){
        for(int i=0;i<buttonAry.length;i++){
            if(i == index){
                buttonAry[i].setBackgroundResource(R.drawable.news_btn_bg_selected);
            }
            else{
                buttonAry[i].setBackgroundResource(R.drawable.news_btn_bg);
            }
        }
    }

    /** 解析Json資料 */
    public ArrayList<HashMap<String, String>> praseData(String json_data) {
        JSONObject myjObject;
        JSONArray json_ary;
        // read data list
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        try {
            // A string of length 0 or 1 is skipped and yields an empty list, since a JSON array
            // needs at least two characters.
            if (json_data.length() > 1) {
                json_ary = new JSONArray(json_data);
                for (int i = 0; i < json_ary.length(); i++) {
                    HashMap<String, String> hash = new HashMap<String, String>();
                    // Null array slots are dropped, so the result can be shorter than the array.
                    if (!json_ary.isNull(i)) {
                        myjObject = json_ary.getJSONObject(i);
                        Iterator iter = myjObject.keys();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            // Every value is stored as a trimmed string, whatever its JSON type.
                            hash.put(key, myjObject.getString(key).trim());
                        }
                        mylist.add(hash);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged, and any rows parsed before it are still returned.
            Log.d(TAG, "praseData error is "+e.toString());
        }

        return mylist;
    }

    // 顯示單位列表
    private void showList() {
        // 無資料(網路或伺服器錯誤)時不更新列表
        if (serverDataList == null || serverDataList.isEmpty()) {
            return;
        }
        // The query result arrives as one row whose resdata field carries JSON array text. After
        // this line serverDataList holds one map per record instead.
        serverDataList = praseData(serverDataList.get(0).get("resdata"));
        ArrayList<HashMap<String, String>> lvlist = new ArrayList<HashMap<String, String>>();
        ArrayList<String> locationnameAry = new ArrayList<String>();

        // 將所有 locationname 置入list
        HashMap<String,String> hash = new HashMap<String,String>();
        // For rows with locationname A, B, A, C, the list shows A, B, C; the first occurrence
        // fixes each entry's position.
        for(HashMap<String,String> temhash:serverDataList){
            // 此區並無此單位才添入
            if(!locationnameAry.contains(temhash.get("locationname"))){
                locationnameAry.add(temhash.get("locationname"));
                HashMap<String,String> t = new HashMap<String,String>();
                t.put("locationname",temhash.get("locationname"));
                lvlist.add(t);
            }
        }


        // 產生座位資訊 ListView
        // 建立一個SimpleAdapter物件adapter，並且給予所有需要設定資訊;
        SimpleAdapter adapter = new SimpleAdapter(this,
                lvlist,//資料
                R.layout.seatbooking_view5_list_item, // List項目的Layout
                new String[] {"locationname"},
                new int[] { R.id.title1 }); // 對應文字

        // 將adapter加入到lv這個ListView中
        lv.setAdapter(adapter);
        // 設置清單中的每個item要如何開啟
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 傳遞目前點擊的item位置
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked row map holds only locationname, so the loop below adds just that
                // extra. The whole serverDataList goes along as a serializable extra.
                HashMap<String,String> hash = (HashMap<String,String>)lv.getItemAtPosition(position);
                // 跳至區域列表頁(SeatBookingView5L2ZoneActivity)
                Intent intent = new Intent(SeatBookingView5Activity.this, SeatBookingView5L2ZoneActivity.class);
                // 可在Bundle中將多種資料均放在這個Bundle中
                intent.putExtra("serverDataList",serverDataList);
                // 傳遞查詢日期
                intent.putExtra("bookdate",yyyymmdd);
                Set<String> ks = hash.keySet();
                for(String k:ks){
                    intent.putExtra(k,hash.get(k));
                }
                startActivity(intent);
            }
        });

    }

    // 讀取伺服器資料
    private ArrayList<HashMap<String, String>> readServerDataList() {
        // With no network, mainHandler gets code 2000 and an empty list comes back. showList then
        // returns without touching the list.
        if (!isNetworkAlive()){
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<>();
        }

        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        try {
            // send to server
            HashMap<String,String> map = new HashMap<>();
            // The request carries sid and authid from the shared application state, the chosen
            // date, the default hour window from systemInfo, and a json response type.
            map.put("sid",globalVariable.sid);
            map.put("authid",globalVariable.userInfo.get("authid"));
            map.put("bookdate", yyyymmdd);
            map.put("shour", globalVariable.systemInfo.get("defbookshour"));
            map.put("ehour", globalVariable.systemInfo.get("defbookehour"));
            map.put("restype","json");
            Log.d(TAG,"map keys are "+map.keySet());
            url = "https://seatbooking.example/booking/APPAPI/BookSeatQuery.aspx";
            // 呼叫網頁程式處理並回傳資料
            dataList = serverResource.readSeatWSData(url, map);

        } catch (Exception e) {
            // On failure, code 3000 brings up the retry dialog. dataList is still the empty list
            // created above, so the 1015 message sent afterwards leaves the screen unchanged.
            handler.sendEmptyMessage(3000);
        }
        return dataList;
    }

    /**
     * This task runs readServerDataList off the UI thread. Its Integer argument and returned
     * string play no part in the result, which travels only through handler.
     */
    private class GetServerDataInfo extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Integer... params) {
            // obtainMessage with sendToTarget delivers the list to handler, which was created on
            // the main thread, so showList can update views.
            handler.obtainMessage(1015, readServerDataList()).sendToTarget();
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // 自定義處理類別
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Every message, including the retry prompt, first dismisses the loading dialog.
            progressDialog.dismiss();
            switch (msg.what)
            {
                case 1015:
                    serverDataList = (ArrayList<HashMap<String, String>>) msg.obj;
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    // The retry button reshows the dialog and starts a new task with the current
                    // yyyymmdd. An AsyncTask instance can execute only once, so a new object is
                    // needed.
                    new AlertDialog.Builder(SeatBookingView5Activity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    new GetServerDataInfo().execute(1000);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 根據不同的手機裝置載入不同的檢視資源檔
    @Override
    protected int getLayoutId() {
        // isPad chooses the tablet layout. Both layouts must contain the ids this class looks up.
        if(isPad){
            return R.layout.seatbooking_view_pad;
        }
        // 載入資源檔layout/seatbooking_view_phone.xml
        return R.layout.seatbooking_view_phone;
    }

    // 初始化行事曆
    public void initCalendar() {

        // This changes the default locale for the whole process, which sets the language of the
        // month name in the title below and in later default-locale formatting.
        Locale.setDefault(Locale.TAIWAN);

        month = (GregorianCalendar) GregorianCalendar.getInstance();

        itemmonth = (GregorianCalendar) month.clone();

        Date date=new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");
        String getDatetime=df.format(date);
        Calendar c = Calendar.getInstance();
        // This rebuilds today's date from the formatted string. The time of day from getInstance
        // is kept.
        c.set(Integer.parseInt(getDatetime.split("-")[0]), Integer.parseInt(getDatetime.split("-")[1])-1, Integer.parseInt(getDatetime.split("-")[2]));
        items=new ArrayList<String>();
        items.add(getDatetime);
        int maxIndex=Integer.parseInt(bookDateLimit);
        int dtStr=0;
        // Days are added one at a time until the added day's yyyyMMdd number reaches the limit, so
        // items runs from today through the limit day. If the limit is three days away, items
        // holds four dates. Because dtStr starts at 0, tomorrow is always added.
        while( dtStr < maxIndex ){
            c.add(Calendar.DATE, 1);
            dtStr = (Integer.parseInt(df1.format(c.getTime())));
            items.add(df.format(c.getTime()));
        }


        adapter = new CalendarAdapter(this, month);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        // items, the yyyy-MM-dd dates from today to the limit, is handed over after the adapter is
        // attached to the grid.
        adapter.setItems(items);


        TextView title = (TextView) findViewById(R.id.title);

        title.setText(android.text.format.DateFormat.format("yyyy MMMM", month));

        RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);

        // The month is changed before the redraw because refreshCalendar rebuilds the days and the
        // title from month.
        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setPreviousMonth();
                refreshCalendar();
            }
        });

        RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setNextMonth();
                refreshCalendar();

            }
        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((CalendarAdapter) parent.getAdapter()).setSelected(v);
                // The adapter's static dayString list is indexed by grid position and holds
                // yyyy-MM-dd text. Removing the dashes gives a yyyyMMdd number.
                String selectedGridDate = CalendarAdapter.dayString
                        .get(position);

                yyyymmdd = selectedGridDate.replaceAll("-", "");
                Log.d(TAG,"yyyymmdd is "+yyyymmdd + " and todayYyyyMmDd is "+todayYyyyMmDd);
                String bookDateLimit = globalVariable.systemInfo.get("bookdatelimit");
                Log.d(TAG,"bookdatelimit is "+bookDateLimit);
                // 只查詢今天至預約期限內的日期
                if((Integer.parseInt(yyyymmdd) > Integer.parseInt(bookDateLimit)) || (Integer.parseInt(yyyymmdd) < Integer.parseInt(todayYyyyMmDd))){
                    lv.setVisibility(View.INVISIBLE);
                }else{
                    lv.setVisibility(View.VISIBLE);
                    progressDialog.show();
                    new GetServerDataInfo().execute(1000);
                }
            }
        });

    }

    protected void setNextMonth() {
        // From the last month, the year moves forward and the month resets to the first, on day 1.
        if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1), month
                    .getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) + 1);
        }

    }

    protected void setPreviousMonth() {
        // From the first month, the year moves back and the month becomes the last, on day 1.
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) - 1), month
                    .getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }

    }

    protected void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();

    }

    @SuppressWarnings("deprecation")
    public void refreshCalendar() {
        TextView title = (TextView) findViewById(R.id.title);

        // The adapter is asked to rebuild its days from month before notifyDataSetChanged redraws
        // the grid.
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        title.setText(android.text.format.DateFormat.format("yyyy MMMM", month));

    }
}
