/*
 * Shows a teacher's per-item evaluation statistics for one semester and lecture, given by the
 * extras semCode, seqno and chineseCo. onCreate shows the progress dialog and starts
 * GetServerData. Its background step first fills serverDataList from the JSON cached in
 * SharedPreferences, then, when the network is up, replaces it with the rows from a POST to the
 * detail URL. It then posts CLOSE_PROGRESSBAR to handler, which closes the dialog and builds the
 * list on the main thread; a failed request also posts 3000, which offers a retry that runs the
 * same task again. Tapping a row opens a dialog with up to ten numbered scores.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.Evl4TAStatDetailListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

/**
 * Relies on BasicActivity for progressDialog, isEnglish, serverResource, isNetworkAlive,
 * mainHandler and getStringById, and supplies getLayoutId to it.
 */
public class EvlTAStatDetailActivity extends BasicActivity {

    /**
     * Also the SharedPreferences key of the cached JSON, so changing it leaves the old cache
     * unread.
     */
    private final static String TAG = "EvlTAStatDetailActivity";

    private Bundle bundle;

    private MyApplication globalVariable;
    private String url;
    private ListView lv;
    private SimpleAdapter adapter;
    private SharedPreferences sharedData;

    // 轉圈圈的Handler 參數
    private final int CLOSE_PROGRESSBAR	= 10;

    /**
     * Assigned on the task's worker thread before CLOSE_PROGRESSBAR is sent; showList reads it
     * only when handling that message.
     */
    private ArrayList<HashMap<String, String>> serverDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);

        // Mode 0 is MODE_PRIVATE; the "Data" file holds the cached response under TAG.
        sharedData = getSharedPreferences("Data", 0);

        lv = (ListView) findViewById(R.id.listView);
        url = getResources().getString(R.string.URL_EVL_TA_STAT_DETAIL);
        // Extras are required: semCode and seqno go into the request and chineseCo becomes the
        // title.
        bundle = getIntent().getExtras();

        ((TextView)findViewById(R.id.title2)).setText(isEnglish ? "Average" : "平均");
        ((TextView)findViewById(R.id.title3)).setText(isEnglish ? "Open questions" : "開放問題");

        globalVariable = (MyApplication) this.getApplication();
        setTitle(bundle.getString("chineseCo"));

        // Stays up until handler receives any message, because handleMessage dismisses it first.
        progressDialog.show();
        new GetServerData().execute(1000);

        Log.d(TAG, "onCreate End");
    }

    /**
     * Runs on the main thread from handler, and each row must carry all three openQ keys.
     * Non-empty openQ values are joined with line breaks into title3: openQ1 "A", openQ2 "",
     * openQ3 "C" give "A\nC", while openQ1 "" with openQ2 "B" gives "\nB". A null or empty list
     * leaves any earlier adapter in place.
     */
    private void showList() {

        if (this.serverDataList != null && serverDataList.size() != 0) {

            for (int i = 0; i < serverDataList.size(); i++) {
                HashMap<String, String> data = serverDataList.get(i);
                String openQ = "";

                if(!data.get("openQ1").equals("")){
                    openQ += data.get("openQ1");
                }
                if(!data.get("openQ2").equals("")){
                    openQ += "\n" + data.get("openQ2");
                }
                if(!data.get("openQ3").equals("")){
                    openQ += "\n" + data.get("openQ3");
                }

                data.put("title3", openQ);
            }

            // Only title11 and title12 are mapped to views by key here; title3 lives in the row
            // maps themselves.
            adapter = new Evl4TAStatDetailListViewAdapter(
                    this,
                    serverDataList,
                    R.layout.evl_ta_stat_detail_list_item,
                    new String[] {
                            "title11",      // dataType = HASHMAP
                            "title12"       // dataType = HASHMAP
                    },
                    new int[] {
                            R.id.title11,
                            R.id.title12
                    }
            );

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The cast expects the adapter's item at this position to be the row's
                    // HashMap, which carries the score keys the dialog reads.
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> listData = (HashMap<String, String>) lv.getItemAtPosition(position);
                    showScoreView(listData);

                }
            });
        }
    }

    /**
     * 直接利用 readServerData 直接回傳值 ArrayList<HashMap<String, String>>
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {

        // Starts from the cached copy, so the caller still gets the last saved rows when offline
        // or when the request fails; the empty list created here is replaced at once.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        // 先讀取 SharedPreferences 的資料
        list = readSharedPreferencesData();

        // Message 2000 goes to the base class's mainHandler, not to handler below; doInBackground
        // still sends CLOSE_PROGRESSBAR afterwards, so the cached rows are shown.
        if(!isNetworkAlive()) {

            mainHandler.sendEmptyMessage(2000);

            return list;
        }

        try {

            HashMap<String, String> paramHashMap = new HashMap<String, String>();
            paramHashMap.put("teafno", globalVariable.UserID);
            paramHashMap.put("yearsem", bundle.getString("semCode"));		//學期
            paramHashMap.put("seqno", bundle.getString("seqno"));			//講座序號
            // list is replaced only if this call returns, so an exception keeps the cached rows.
            list = serverResource.readServerData(url, paramHashMap, "post");

            // Saves the value held under result in the parameter map, under TAG, where
            // readSharedPreferencesData reads it back.
            SharedPreferences.Editor editor = sharedData.edit();
            //將獲取 Server 的 JSON 儲存到 SharedPreferences
            editor.putString(TAG, paramHashMap.get("result"));
            editor.commit();

        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            // Handler shows the retry alert for 3000; CLOSE_PROGRESSBAR still follows from
            // doInBackground, so any cached rows are listed as well.
            handler.sendEmptyMessage(3000);
        }

        return list;
    }

    /**
     * Expects a top-level object whose items array holds one flat object per row, and stores every
     * value as a trimmed string. Null entries are skipped, a string of length 0 or 1 counts as no
     * cache, and a parse error is logged while keeping the rows already read.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {

        String sharedJson = sharedData.getString(TAG, "");

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        try {

            if(sharedJson.length() > 1) {

                JSONObject jsonObject = new JSONObject(sharedJson);
                JSONArray jsonArray = jsonObject.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> aserverData = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject aServer = jsonArray.getJSONObject(i);
                        Iterator<String> it = aServer.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            aserverData.put(key, aServer.getString(key).trim());
                        }
                        list.add(aserverData);
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
        }

        return list;
    }

    /**
     * Fills ten numbered rows from keys score1 to score10. A row whose score is the empty string
     * is blanked and given a transparent background (alpha 00); otherwise, for example, score3 =
     * "4.2" shows title "3" with data "4.2".
     */
    public void showScoreView(HashMap<String, String> listData) {
        final ViewDialog alertDialog = new ViewDialog();
        int[] titleArray = {R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5,
                R.id.title6, R.id.title7, R.id.title8, R.id.title9, R.id.title10};
        int[] dataArray = {R.id.data1, R.id.data2, R.id.data3, R.id.data4, R.id.data5,
                R.id.data6, R.id.data7, R.id.data8, R.id.data9, R.id.data10};
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater li = (LayoutInflater) getSystemService("layout_inflater");
        View view = li.inflate(R.layout.evl_ta_stat_detail_list_dialog, null);

        for (int i = 0; i < 10; i++) {
            String score = listData.get("score" + (i+1));
            TextView title = (TextView) view.findViewById(titleArray[i]);
            TextView data = (TextView) view.findViewById(dataArray[i]);

            if ("".equals(score)) {
                title.setText("");
                data.setText("");
                title.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                data.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            } else {
                title.setText((i + 1) + "");
                data.setText(score);
            }
        }

        // Long content scrolls inside the ScrollView, and the RelativeLayout lets a 30dp close
        // button sit over it at the right edge.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(view);

        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(scrollView);

        Button close_dialog = new Button(this);
        close_dialog.setBackgroundResource(R.drawable.irs_dialog_close_btn);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ImageTool.dip2px(this, 30), ImageTool.dip2px(this, 30));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close_dialog.setLayoutParams(params);
        layout.addView(close_dialog);

        // btn1 must exist in the dialog layout. It and the close button are the only ways out,
        // because the dialog is not cancelable.
        Button btn1 = (Button) view.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Any code other than "99" gives full width and wrapped height.
        alertDialog.showDialog(this, layout, "00");
        close_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.evl_ta_stat_detail_page;
    }

    /**
     * Hands control back through handler with CLOSE_PROGRESSBAR; the returned string is not used
     * to show the data.
     */
    private class GetServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... position) {

            serverDataList = readServerDataList();

            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * showDialog creates a new title-less Dialog on each call that the back key cannot cancel;
     * dismiss acts on the latest one, so it needs showDialog to have run first.
     */
    public class ViewDialog {
        private Dialog dialog;

        public void showDialog(Activity activity, View view, String height) {
            dialog = new Dialog(activity);

            // 取消 Dialog title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);

            dialog.setContentView(view);

            // Dialog 大小設定
            if("99".equals(height)) {
                // 全螢幕
                dialog.getWindow().setLayout(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT
                );
            } else {
                // 自動配合內容
                dialog.getWindow().setLayout(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT
                );
            }

            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * Built along with the activity on the main thread, so messages sent from the worker are
     * handled there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            progressDialog.dismiss();

            switch (msg.what) {
                case 3000:
                    progressDialog.dismiss();

                    // Retry shows the progress dialog and runs a new GetServerData; Cancel only
                    // closes the alert and leaves whatever showList drew.
                    new AlertDialog.Builder(EvlTAStatDetailActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(getStringById(R.string.net_error_retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            progressDialog.show();
                                            new GetServerData().execute(1000);
                                        }
                                    })
                            .setNegativeButton(getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    break;
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
