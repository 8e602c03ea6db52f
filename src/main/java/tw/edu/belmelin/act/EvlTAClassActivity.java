/*
 * Lists rows labelled by semName from the server, and lets the user pick teacher or course mode
 * before tapping a row to open EvlTAActivity or EvlTACourseActivity with that row's fields as
 * extras. Each onResume shows the inherited progress dialog and runs GetServerData. That task
 * loads the cached JSON from shared preferences, refreshes it from the server when the network is
 * up, and messages the handler. The handler then dismisses the dialog and renders through
 * showList, or offers a retry on message 3000.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.Evl4TAClassListViewAdapter;
import tw.edu.belmelin.tool.ImageTool;

public class EvlTAClassActivity extends BasicActivity {

    private static final String TAG = EvlTAClassActivity.class.getSimpleName();
    /**
     * Message code the worker posts once data is ready; the handler renders the list on it.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    private ArrayList<HashMap<String, String>> serverDataList;
    private String url;
    private ListView lv;
    private Bundle bundle;
    private MyApplication globalVariable;
    private SharedPreferences sharedData;
    private SimpleAdapter adapter;
    /**
     * Either "teacher" or "class"; set by the two buttons, read at tap time, and forwarded as the
     * "type" extra.
     */
    private String type = "teacher";
    private boolean isGCMEvent = false;
    private Button btn1, btn2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // Mode 0 is MODE_PRIVATE; the file holds the last server result under the key TAG.
        sharedData = getSharedPreferences("Data", 0);
        lv = findViewById(R.id.listView);
        url = getResources().getString(R.string.URL_EVL_TA_CLASS);
        bundle = this.getIntent().getExtras();
        globalVariable = (MyApplication) getApplication();//初始化共用變數

        initTypeBtn();
        setTitle(getResources().getString(R.string.mykmu_icon_title6));

        Log.d(TAG, "onCreate End");
    }

    /**
     * Sets a 35dp help button that opens the help page in WebActivity.
     */
    private void initBtnFunction() {
        Button btFunction = (Button) findViewById(R.id.btFunction);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ImageTool.dip2px(this, 35),
                ImageTool.dip2px(this, 35));
        lp.topMargin = ImageTool.dip2px(this, 5);
        btFunction.setLayoutParams(lp);
        btFunction.setVisibility(View.VISIBLE);
        btFunction.setBackgroundResource(R.drawable.question_icon);
        btFunction.setText("");
        btFunction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btFunction.setTextColor(Color.WHITE);

        btFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EvlTAClassActivity.this, WebActivity.class);
                intent.putExtra("url", "http://app-help.example:8080/evl_help.htm");
                intent.putExtra("title", getResources().getString(R.string.mykmu_icon_title6));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });
    }

    /**
     * The two buttons act as a toggle: the chosen one gets the red baseline drawable and the other
     * a fully transparent background. Button 1 starts highlighted to match the "teacher" default.
     */
    private void initTypeBtn() {

        btn1 = (Button) findViewById(R.id.btn1);
        btn1.setText(isEnglish ? "Instructor" : "教師評量");
        btn2 = (Button) findViewById(R.id.btn2);
        btn2.setText(isEnglish ? "Course" : "課程評量");

        btn1.setBackgroundResource(R.drawable.evl_baseline_red);
        btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn1.setBackgroundResource(R.drawable.evl_baseline_red);
                btn2.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                // Only the mode changes; the list is not reloaded, because the next tap picks the
                // target screen.
                type = "teacher";
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn2.setBackgroundResource(R.drawable.evl_baseline_red);
                btn1.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                type = "class";
            }
        });

    }

    /**
     * Runs on every return to the foreground, so coming back from a detail screen fetches the data
     * again.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        progressDialog.show();
        new GetServerData().execute(1000);
        super.onResume();
    }

    private class GetServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            // Runs on a worker thread; the field is set before the message is posted, so showList
            // reads it on the handler's thread.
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
     * Created without a looper argument, so it runs on the activity's main thread. Every message
     * dismisses the dialog first. On a server error, readServerDataList posts 3000 and then
     * doInBackground posts 10, so the retry dialog opens and the cached rows are still rendered.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(EvlTAClassActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(getStringById(R.string.net_error_retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry shows the dialog again and starts a new task.
                                    progressDialog.show();
                                    new GetServerData().execute(1000);
                                }
                            })
                            .setNegativeButton(getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void showList() {
        // With nothing to show, the current adapter is left in place.
        if (serverDataList == null || serverDataList.size() == 0)
            return;

        for (int i = 0; i < serverDataList.size(); i++) {
            HashMap<String, String> item = serverDataList.get(i);
            // title11 is semName in both languages and title12 is blank.
            item.put("title11", isEnglish ? item.get("semName") : item.get("semName"));
            item.put("title12", "");
        }

        adapter = new Evl4TAClassListViewAdapter(this,
                serverDataList,
                R.layout.evl_ta_class_list_item,
                new String[]{"title11", "title12"},
                new int[]{R.id.title11, R.id.title12});

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                // The target screen depends on the mode selected at the time of the tap.
                if (type.equals("teacher")) {

                    HashMap<String, String> jobj = (HashMap<String, String>) lv.getItemAtPosition(pos);
                    Intent intent = new Intent(EvlTAClassActivity.this, EvlTAActivity.class);

                    // 把 key/value 打包到 intent 之中
                    Set<String> set = jobj.keySet();
                    for (String s : set) {
                        intent.putExtra(s, jobj.get(s));
                    }
                    intent.putExtra("type", type);

                    startActivity(intent);

                } else {
                    HashMap<String, String> jobj = (HashMap<String, String>) lv.getItemAtPosition(pos);
                    Intent intent = new Intent(EvlTAClassActivity.this, EvlTACourseActivity.class);

                    // 把 key/value 打包到 intent 之中
                    Set<String> set = jobj.keySet();
                    for (String s : set) {
                        intent.putExtra(s, jobj.get(s));
                    }
                    intent.putExtra("type", type);

                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Starts from the cached list, so offline or failed requests still return the last saved rows.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list = readSharedPreferencesData();
        if (!isNetworkAlive()) {
            // Offline is signalled through mainHandler with code 2000, and the cached list is
            // returned.
            mainHandler.sendEmptyMessage(2000);
            return list;
        }
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // On success, the server's list replaces the cached one.
            list = serverResource.readServerData(url, params, "post");

            SharedPreferences.Editor editor = sharedData.edit();
            // Caches, under key TAG, whatever value params holds under "result" after the call.
            editor.putString(TAG, params.get("result"));
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            // On failure, the list still holds the cached rows, and the handler is asked to offer
            // a retry.
            handler.sendEmptyMessage(3000);
        }
        return list;
    }

    /**
     * Expects a top-level "items" array rather than an object, and returns an empty list when
     * nothing is cached or parsing fails.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
        String listString = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
        try {
            if (listString.length() > 1) {

                JSONObject items = new JSONObject(listString);
                JSONArray jsonArray = items.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    if (!jsonArray.isNull(i)) {

                        JSONObject obj = jsonArray.getJSONObject(i);
                        Iterator keys = obj.keys(); // 把key拿出來放到一個Iterator 的集合中方便取出
                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            // Values are stored as trimmed strings; null array entries are
                            // skipped.
                            item.put(key, obj.getString(key).trim());
                        }
                        tmpList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
        }
        return tmpList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.evl_class_page;
    }
}
