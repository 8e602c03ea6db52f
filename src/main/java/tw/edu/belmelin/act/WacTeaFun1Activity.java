/*
 * Shows a list of years fetched from the server, caching the raw response in the "Data"
 * preferences so the last stored result can still be shown when the network is down. onCreate
 * shows the progress dialog and starts GetServerData, whose background step runs
 * readServerDataList and then posts CLOSE_PROGRESSBAR to handler, which dismisses the dialog and
 * builds the list on the UI thread. A failed fetch posts 3000 ahead of that message, so the
 * handler first offers a retry dialog and then still shows whatever list readServerDataList
 * returned. Tapping a row forwards every field of that row as string extras to
 * WacTeaFun1DetailActivity.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WacTeaFun1Activity extends BasicActivity {

    private final static String TAG = "WacTeaFun1Activity";
    /**
     * Holds the "Data" preferences file; the cached server response is stored in it under the TAG
     * key.
     */
    private SharedPreferences sharedData;
    private ListView lv;
    //server資料來源
    private ArrayList<HashMap<String, String>> serverDataList;
    private SimpleAdapter adapter;
    private String url;
    /**
     * Message code posted when loading ends, whether or not the fetch succeeded; handler also
     * reacts to 3000, which is posted on a fetch error.
     */
    private final int CLOSE_PROGRESSBAR = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);

        sharedData = getSharedPreferences("Data", MODE_PRIVATE);
        lv = (ListView) findViewById(R.id.listView);
        url = getResources().getString(R.string.URL_WAC_TA_GROW_YEAR);
        String title = getResources().getString(R.string.mykmu_tea_title1);
        setTitle(title);
        // Closed by handler, which dismisses it for any message it receives.
        progressDialog.show();
        new GetServerData().execute(1000);

        Log.d(TAG, "onCreate End");
    }


    @Override
    protected int getLayoutId() {
        return R.layout.about_school_page;
    }

    private class GetServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the UI thread, so it only stores the list and leaves display to handler;
            // CLOSE_PROGRESSBAR is posted after a failed fetch too, because readServerDataList
            // catches the fetch exception itself.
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
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it uses the main looper and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Dismissing before the switch means every message code, including ones not handled
            // below, closes the progress dialog.
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                // Posted by readServerDataList when the fetch throws; CLOSE_PROGRESSBAR follows
                // it, so the returned list is shown behind this dialog.
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(WacTeaFun1Activity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(getStringById(R.string.net_error_retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Retry repeats the whole load with a new task,
                                            // because an AsyncTask instance can execute only once.
                                            progressDialog.show();
                                            new GetServerData().execute(1000);
                                        }
                                    }).setNegativeButton(getStringById(R.string.net_error_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private void showList() {
        // An empty or missing list leaves any adapter already set in place; with nothing cached
        // and no network the screen stays blank.
        if (serverDataList == null || serverDataList.size() == 0) {
            return;
        }

        // Only each row's "yearName" value is bound, into R.id.title; the other keys stay in the
        // map for the click handler.
        adapter = new SimpleAdapter(getApplicationContext(),
                serverDataList,
                R.layout.about_school_list_item,
                new String[]{"yearName"},
                new int[]{R.id.title});

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, String> tempMap = (HashMap<String, String>) lv.getItemAtPosition(position);

                Intent intent = new Intent();
                intent.setClass(WacTeaFun1Activity.this, WacTeaFun1DetailActivity.class);

                // Every key of the row becomes a string extra; the detail screen reads "year" from
                // these, so the rows must carry that key.
                for (String key : tempMap.keySet()) {
                    intent.putExtra(key, tempMap.get(key));
                }

                startActivity(intent);
            }
        });
    }

    /**
     * Starts from the cached list so that both the offline path and a failed fetch return the last
     * stored response; e.g. with two cached years and an exception from readServerData, rList is
     * never reassigned and those two rows come back.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ArrayList<HashMap<String, String>> rList = new ArrayList<HashMap<String, String>>();
        rList = readSharedPreferencesData();
        if (!isNetworkAlive()) {
            //如果網路無法存取的話, 會產生Warning, 因此跳過
            mainHandler.sendEmptyMessage(2000);
            return rList;
        }

        try {
            // Goes out empty and is read back after the call: its "result" entry is what gets
            // cached below.
            HashMap<String, String> passData = new HashMap<String, String>();
            rList = serverResource.readServerData(url, passData, "post");
            //取回JSONObject後，取出每個sharedPreferences所需要的值
            SharedPreferences.Editor spe = sharedData.edit();
            // Caching the raw response under TAG lets readSharedPreferencesData rebuild the same
            // list on a later offline start.
            spe.putString(TAG, passData.get("result"));
            spe.commit();
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            handler.sendEmptyMessage(3000);
        }
        return rList;

    }

    /**
     * Rebuilds rows from the cached JSON, whose "items" must be an array of objects; each
     * element's keys become map keys with trimmed string values, and null elements are skipped.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
        String sharedDataStr = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> list =
                new ArrayList<HashMap<String, String>>();
        try {
            // The length check turns the empty default into an empty list without attempting to
            // parse it.
            if (sharedDataStr.length() > 1) {
                JSONObject jsonOin = new JSONObject(sharedDataStr);
                JSONArray jsonArray = jsonOin.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        Iterator<?> itr = jsonObj.keys();
                        while (itr.hasNext()) {
                            String key = (String) itr.next();
                            map.put(key, jsonObj.getString(key).trim());
                        }
                        list.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors are only logged, so rows added before the failure are still returned; a
            // bad third element, for instance, yields a two-row list.
            Log.d(TAG, "Error:" + e.toString());
        }
        return list;
    }
}
