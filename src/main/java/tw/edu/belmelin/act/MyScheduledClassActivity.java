/*
 * Shows the signed-in user's class schedule as a list. onCreate shows the progress dialog and
 * starts GetServerData, whose background step stores the result of readServerDataList in
 * serverDataList and then posts CLOSE_PROGRESSBAR to the handler. The handler runs on the main
 * thread; it dismisses the dialog and calls showList to bind the rows. Tapping a row copies all of
 * that row's fields into the Intent that opens MyScheduledClassDetailActivity. Request failures
 * reach the handler as code 3000.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import tw.edu.belmelin.tool.EncodeTool;

/**
 * 我的課表
 */

public class MyScheduledClassActivity extends BasicActivity {

    private static final String TAG = MyScheduledClassActivity.class.getSimpleName();
    private MyApplication globalVariable;
    private ListView lv;    //listview
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;    //從server端回傳的資料

    private final int CLOSE_PROGRESSBAR = 10;

    /**
     * Created during field initialisation on the main thread, so messages sent from the background
     * task are handled on the main thread, where views and dialogs may be touched. Every message
     * first dismisses the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)  {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                // Server error from readServerDataList: offers a retry, which shows the progress
                // dialog again and starts a new fetch, unless the screen has been left.
                case 3000:
                    if (isFinishing()) break;
                    progressDialog.dismiss();
                    new AlertDialog.Builder(MyScheduledClassActivity.this).setTitle(
                            getStringById(R.string.net_error_title)).setMessage(
                            getStringById(R.string.net_error_message)).setPositiveButton(
                            getStringById(R.string.net_error_retry),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    new GetServerData().execute(1000);
                                }
                            }).setNegativeButton(
                            getStringById(R.string.net_error_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.mykmu_icon_title2));

        globalVariable = (MyApplication) getApplication();
        lv = (ListView) findViewById(R.id.listView);
        url = getResources().getString(R.string.URL_MYCLASS);
        progressDialog.show();
        new GetServerData().execute(1000);

        // Only the header row is relabelled here; the row texts switch language in showList by
        // reading different keys.
        if (isEnglish) {
            initEnTitle();
        }
        Log.d(TAG, "onCreate End");
    }

    private void initEnTitle() {
        TextView title1 = (TextView) findViewById(R.id.title1);
        TextView title2 = (TextView) findViewById(R.id.title2);
        TextView title3 = (TextView) findViewById(R.id.title3);
        TextView title4 = (TextView) findViewById(R.id.title4);
        TextView title5 = (TextView) findViewById(R.id.title5);
        title1.setText("Course Number");
        title2.setText("Subject");
        title3.setText("Type");
        title4.setText("Credit");
        title5.setText("Instructor");
    }

    /**
     * 顯示所有資料
     */
    private void showList() {
        // Each server record becomes one row. The keys in the String array are copied into the row
        // layout's views in matching order, so "seqno" goes to title1 and "teacherName" to title5.
        // In English mode a second adapter reads englishco, esm and teafenam instead, and only
        // that adapter is set on the list.
        SimpleAdapter sAdap = null;
        sAdap = new SimpleAdapter(getApplicationContext(), serverDataList,
                R.layout.my_class_schedule_list_item, new String[] { "seqno",
                "chineseco", "sm", "credit", "teacherName" }, new int[] {
                R.id.title1, R.id.title2, R.id.title3, R.id.title4,
                R.id.title5 });
        SimpleAdapter sAdapEng = sAdap;
        if (isEnglish) {
            sAdapEng = new SimpleAdapter(getApplicationContext(),
                    serverDataList, R.layout.my_class_schedule_list_item,
                    new String[]{"seqno", "englishco", "esm",
                            "credit", "teafenam"}, new int[]{R.id.title1,
                    R.id.title2, R.id.title3, R.id.title4, R.id.title5});
        }
        lv.setAdapter(sAdapEng);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row item is the same map the adapter was built from. Every key the server
                // returned, including seqno and chineseco or englishco, which the detail screen
                // reads, is therefore passed on as a string extra.
                HashMap<String, String> map = (HashMap<String, String>) lv.getItemAtPosition(position);
                Set<String> myClassList = (Set<String>) (map.keySet());
                Intent intent = new Intent(MyScheduledClassActivity.this,
                        MyScheduledClassDetailActivity.class);
                for (String key : myClassList) {
                    intent.putExtra(key, map.get(key));
                }
                startActivity(intent);
            }

        });
    }

    /**
     * When offline it signals mainHandler with code 2000 and returns an empty list. Otherwise the
     * id and password are encrypted with EncodeTool before being sent. If the request throws, code
     * 3000 is posted and the empty list is returned. The CLOSE_PROGRESSBAR that doInBackground
     * sends next still reaches showList, which then shows no rows.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return new ArrayList<HashMap<String, String>>();
        }
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

        try {
            HashMap<String, String> uriMap = new HashMap<String, String>();
            uriMap.put("id", EncodeTool.encrypt(globalVariable.UserID));
            uriMap.put("pw", EncodeTool.encrypt(globalVariable.UserPassWord));
            dataList = serverResource.readServerData(url, uriMap);
        } catch (Exception e) {
            handler.sendEmptyMessage(3000);
        }
        return dataList;
    }

    private class GetServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread. serverDataList is written before the message is sent, so
            // the handler reads this fetch's result. CLOSE_PROGRESSBAR is sent on every outcome,
            // including after a 3000 error.
            serverDataList = readServerDataList();
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_class_schedule_page;
    }
}
