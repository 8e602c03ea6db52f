/*
 * Draws a zone's seats as buttons laid over a floor-plan image. From the title and zone name,
 * getfileName builds one base name. That name picks a drawable for the background and a same-named
 * ".json" asset that maps seat names to coordinates. Seat states are then fetched on a background
 * task: message 1015 runs showList and message 3000 offers a retry. Each seat becomes a 50 by 50
 * button at its asset coordinates, with size and position multiplied by scale, coloured and
 * enabled by its state. A tap opens SeatBookingView2L4TimeActivity with
 * "seatid-seatname-state-bookdate". initBackGround and initSeatPointData must run before showList,
 * since they set scale and seatXYMap.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.belmelin.tool.ImageTool;

public class SeatBookingView2L3SeatV2Activity extends BasicActivity {

    private static final String TAG = SeatBookingView2L3SeatV2Activity.class.getSimpleName();
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;
    private Bundle bundle;
    private MyApplication globalVariable;
    private ImageView seatImageBg;
    /**
     * Seat name to the raw JSON text of that seat's coordinates. It is filled once in onCreate and
     * read by showList.
     */
    private HashMap<String, String> seatXYMap = new HashMap<>();
    /**
     * Ratio of the displayed image width to its decoded width. Asset coordinates and button sizes
     * are multiplied by it.
     */
    private double scale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        initBackGround();
        globalVariable = (MyApplication) getApplication();

        seatImageBg = (ImageView) findViewById(R.id.seatbgView);

        setTitle(bundle.getString("title"));

        getfileName(bundle.getString("title"),bundle.getString("zonename"));

        initSeatPointData(this);
        // Load progressDialog
        progressDialog.show();
        new GetServerDataInfo().execute(1000);

        Log.d(TAG, "onCreate end");
    }

    private void initBackGround() {
        Log.d(TAG, "initBackGround start ");
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.root);

        // getIdentifier returns 0 when no drawable has the built name, for example when the title
        // matches none of the three buildings. openRawResource then throws
        // Resources.NotFoundException.
        final int resId = getResources().getIdentifier(getfileName(bundle.getString("title"),bundle.getString("zonename")), "drawable", getPackageName());
        Log.d(TAG, "resId is " + resId);

        // Only the image bounds are decoded
        InputStream is = getResources().openRawResource(resId);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // allocated; that is all this method needs.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            Log.d(TAG, "initBackGround error is " + e.toString());
        }

        final int newWidth = ImageTool.dip2px(this, options.outWidth);
        final int newHeight = ImageTool.dip2px(this, options.outHeight);

        // For example, if ImageTool.dip2px turns an 800-pixel width into 1600, scale is 2.0. A
        // seat at x=120 then gets leftMargin 240 and a 100 by 100 button.
        scale = (double) newWidth / options.outWidth;

        // The view change is posted, so it runs after onCreate returns; by then onCreate has
        // assigned seatImageBg, which is still null while initBackGround itself runs.
        rl.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seatImageBg.getLayoutParams();
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                seatImageBg.setLayoutParams(layoutParams);
                seatImageBg.setBackgroundResource(resId);
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.seatbooking_view2_level2_v2;
    }

    /**
     * Same parsing as the list screen. Each JSON object becomes a map of trimmed strings, null
     * elements are skipped, and a parse error or null content ends with whatever was built, which
     * is empty for null.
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

        // Buttons are added to this layout, which sits on top of the background image.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.seatBtnRy);

        // Nothing to show when the server request returned no data
        if (serverDataList == null || serverDataList.isEmpty()) {
            return;
        }

        // The single reply entry holds the seat array under "resdata", and the parsed seats
        // replace it.
        serverDataList = praseData(serverDataList.get(0).get("resdata"));

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        for (final HashMap<String, String> seatData : serverDataList) {

            // Each button needs its own params because the margins differ per seat.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            Button btn = new Button(SeatBookingView2L3SeatV2Activity.this);

            try{

                // Seat position comes from the asset file, keyed by seat name
                JSONObject seatJson = new JSONObject(seatXYMap.get(seatData.get("seatname")));

                params.leftMargin = (int) (Integer.valueOf(seatJson.getString("x")) * scale);
                params.topMargin = (int) (Integer.valueOf(seatJson.getString("y")) * scale);
                params.width = (int) (50 * scale);
                params.height = (int) (50 * scale);
                btn.setLayoutParams(params);

                btn.setBackgroundColor(getStateColor(seatData.get("state")));
                // States are matched by substring, so any state text containing "Full" disables
                // the button.
                btn.setEnabled(getState(seatData.get("state")));
                btn.setText(seatData.get("seatname"));

                // seatData is final so that the listener can capture this seat's map.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                SeatBookingView2L4TimeActivity.class);
                        intent.putExtra("seatInfo", seatData.get("seatid") + "-"
                                + seatData.get("seatname") + "-"
                                + seatData.get("state")
                                + "-"
                                + bundle.getString("bookdate")
                        );
                        startActivity(intent);
                    }

                });
                rl.addView(btn);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a state containing "Full" disables a seat; every other state, including unknown text,
     * leaves it enabled.
     */
    public boolean getState(String stateString){
        return !stateString.contains("Full");
    }

    /**
     * Checks "Have", "None", "Full" and "InUse" in that order, and the first substring found wins.
     * A state matching none of them gives an empty string.
     */
    public String getStateString(String stateString){
        String state = "";
        if(stateString.contains("Have")){
            state = "尚有時段可預約";
        }else if(stateString.contains("None")){
            state = "全天可預約";
        }else if(stateString.contains("Full")){
            state = "全天已預約";
        }else if(stateString.contains("InUse")){
            state = "使用中，尚有時段可預約";
        }
        return state;
    }

    /**
     * Uses the same order of checks as getStateString. "Have", "InUse" and any unmatched state get
     * the default yellow, "None" gets green and "Full" gets red.
     */
    public int getStateColor(String stateString){
        int color = Color.parseColor("#FFE981");
        if(stateString.contains("Have")){
            color = Color.parseColor("#FFE981");
        }else if(stateString.contains("None")){
            color = Color.parseColor("#78C846");
        }else if(stateString.contains("Full")){
            color = Color.parseColor("#FF0000");
        }else if(stateString.contains("InUse")){
            color = Color.parseColor("#FFE981");
        }
        return color;
    }

    /**
     * Chooses a building prefix from the title and a zone letter from the zone name, taking the
     * first match in each chain. A part that matches nothing stays empty. For example, a library
     * title and a B區 zone give "lib_4f_b".
     */
    private String getfileName(String title, String parent_zonename){
        String fileName = "";
        String firstName = "";
        if(title.contains("校友會館")){
            firstName = "alumni_2f_";
        }else if(title.contains("宿舍新館")){
            firstName = "new_b1_";
        }else if(title.contains("圖書館")){
            firstName = "lib_4f_";
        }

        String endName = "";
        if(parent_zonename.contains("A區")){
            endName = "a";
        }else if(parent_zonename.contains("B區")){
            endName = "b";
        }else if(parent_zonename.contains("C區")){
            endName = "c";
        }else if(parent_zonename.contains("D區")){
            endName = "d";
        }else if(parent_zonename.contains("E區")){
            endName = "e";
        }

        fileName = firstName.concat(endName);
        return fileName;
    }

    /* 從asset取得Json資料 */
    private void initSeatPointData(Context context) {

        // A missing asset gives "", so new JSONObject throws JSONException. That is logged,
        // seatXYMap stays empty, and every seat is then skipped in showList.
        String json = getJsonFromFile(context,getfileName(bundle.getString("title"),bundle.getString("zonename")) + ".json");
        try {
            JSONObject myData = new JSONObject(json);
            Iterator keys = myData.keys();
            while(keys.hasNext()){
                String keyValue = (String) keys.next();
                String valueString = myData.getString(keyValue);
                valueString = valueString.trim();
                // Values are kept as JSON text, and showList parses each one again when it places
                // the button.
                seatXYMap.put(keyValue,valueString);
            }
        }catch (JSONException e){
            Log.d(TAG, "initSeatPointData error is " + e.toString());
        }
    }

    private String getJsonFromFile(Context context,String fileName){
        String json = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            // available() serves as the file size. The bytes are decoded with the platform default
            // charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException e) {
            Log.d(TAG,"Error:"+e.toString());
            // Any read error gives "", which initSeatPointData handles as the missing-asset case.
            return "";
        }

        return json;
    }

    /**
     * Reads the seat data of the zone from the server
     *
     * @return
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        // When offline, mainHandler gets 2000, and the empty list makes showList return without
        // adding buttons.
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

            // The request carries session id, authid, zone and date, with a JSON reply type.
            myArrList = serverResource.readSeatWSData(url, hashMap);
        } catch (Exception e) {
            // Any exception posts 3000 and returns the empty list. The task still posts 1015
            // afterwards, which is harmless on an empty list.
            handler.sendEmptyMessage(3000);
        }
        return myArrList;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Dismissing on every message ends the loading state for both success and failure.
            progressDialog.dismiss();
            switch (msg.what) {

                case 1015:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(SeatBookingView2L3SeatV2Activity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    // A fresh task is needed, since an AsyncTask instance runs
                                    // only once.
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
