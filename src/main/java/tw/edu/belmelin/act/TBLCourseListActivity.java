/*
 * Lists the user's courses, taken from the launching intent's "serverDataList" extra. Tapping a
 * course opens a three-choice dialog that launches the in-course answering, group or
 * answer-history screen, copying the course's fields into the new intent. The list shown at start
 * comes only from the extras. readServerDataList, run by GetServerData from the network-error
 * dialog's retry button, fetches the list from the server. It caches the raw reply in the "Data"
 * preferences under this class's simple name, which readSharedPreferencesData parses back.
 * GetServerData then posts CLOSE_PROGRESSBAR so handler redraws the list on the main thread.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TBLCourseListActivity extends BasicActivity {
    private final static String TAG = TBLCourseListActivity.class.getSimpleName();
    private final int CLOSE_PROGRESSBAR = 10;
    /**
     * One map per course, holding keys such as chineseco and englishco. It comes from the intent
     * extras in onCreate and is replaced by GetServerData.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    private ListView lv;
    private SimpleAdapter adapter;
    /**
     * Holds the most recently shown course dialog.
     */
    private AlertDialog dialog4Switch;
    private SharedPreferences sharedData;
    private String url;
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras. With none, bundle is null and the serializable
        // read below throws.
        this.bundle = getIntent().getExtras();

        sharedData = getSharedPreferences("Data", 0);
        lv = (ListView) findViewById(R.id.listView);

        // Endpoint used only by readServerDataList; the list drawn in onCreate does not come from
        // it.
        url = this.getResources().getString(R.string.URL_ABOUT_SCHOOL);

        // In English the title is left empty.
        setTitle(isEnglish ? "" : "課程選單");
        // An absent extra leaves the field null, and showList then draws nothing.
        serverDataList = (ArrayList<HashMap<String, String>>) this.bundle
                .getSerializable("serverDataList");

        showList();
        Log.d(TAG, "onCreate End");
    }

    /**
     * The dialog title is the course name, englishco or chineseco, picked by isEnglish. The three
     * labels are in matching order in both languages.
     */
    private void showSwitchDialog(final HashMap<String, String> entity) {
        final String[] chose;
        if (isEnglish) {
            chose = new String[]{"Answering in course", "My group", "Answer history"};
        } else {
            chose = new String[]{"課中答題", "我的分組", "作答記錄"};
        }
        View layout = this.getLayoutInflater().inflate(
                R.layout.dialog_listview, null);
        final AlertDialog queryDialog = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(
                        entity.get((isEnglish) ? "englishco" : "chineseco"))
                .setView(layout)
                .setNegativeButton((isEnglish) ? "Cancel" : "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        }).create();

        ListView lv = (ListView) layout.findViewById(R.id.lv);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, chose);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Position 0 opens TBLTpListActivity, 1 TBLMyGroupActivity and 2
                // TBLReplyRecordActivity.
                if (position == 0) {
                    Intent intent = new Intent(TBLCourseListActivity.this, TBLTpListActivity.class);
                    // Each key of the course map becomes a string extra of the same name. For
                    // example, {cono=A1, chineseco=...} gives the extras cono=A1 and
                    // chineseco=..., which TBLMyGroupActivity reads as "cono".
                    for (String key : entity.keySet()) {
                        intent.putExtra(key, entity.get(key));
                    }
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(TBLCourseListActivity.this, TBLMyGroupActivity.class);
                    for (String key : entity.keySet()) {
                        intent.putExtra(key, entity.get(key));
                    }
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(TBLCourseListActivity.this, TBLReplyRecordActivity.class);
                    for (String key : entity.keySet()) {
                        intent.putExtra(key, entity.get(key));
                    }
                    startActivity(intent);
                }

                // Cancelled after any choice, so the dialog is gone when the user returns.
                queryDialog.cancel();
            }
        });
        dialog4Switch = queryDialog;
        dialog4Switch.show();
    }

    /**
     * Binds one column into each row's title view: englishco when currentLocale is "en", otherwise
     * chineseco. A null or empty list leaves the ListView without an adapter. Tapping a row passes
     * its map to showSwitchDialog.
     */
    private void showList() {
        if (serverDataList != null && serverDataList.size() != 0) {
            adapter = new SimpleAdapter(getApplicationContext(), serverDataList,
                    R.layout.about_school_list_item, new String[]{
                    (currentLocale.equals("en") ? "englishco" : "chineseco")},
                    new int[]{R.id.title});
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // SimpleAdapter's items are the maps from serverDataList themselves, so the
                    // cast yields the row's own HashMap.
                    HashMap<String, String> entity = (HashMap<String, String>) lv
                            .getItemAtPosition(position);
                    showSwitchDialog(entity);
                }
            });
        }
    }

    /**
     * Starts from the cached copy so a device without network still gets the last saved list. When
     * isNetworkAlive is false it posts 2000 to mainHandler and returns the cache. Otherwise the
     * server reply replaces the list, and the request map's "result" value after the call is saved
     * as the new cache. Any exception posts 3000 for the retry dialog and returns whichever list
     * was last assigned.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list = this.readSharedPreferencesData();
        if (!isNetworkAlive()) {
            mainHandler.sendEmptyMessage(2000);
            return list;
        }
        try {
            HashMap<String, String> httppost = new HashMap<String, String>();
            list = this.serverResource.readServerData(url, httppost);
            SharedPreferences.Editor editor = sharedData.edit();
            // The cache key is TAG, the simple class name, which readSharedPreferencesData reads
            // back.
            editor.putString(TAG, httppost.get("result"));
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            handler.sendEmptyMessage(3000);
        }
        return list;
    }

    /**
     * Parses {"items":[{...},...]} into one map per non-null element, trimming each value.
     * Example: {"items":[{"cono":" A1 "},null]} gives one map {cono=A1}. A string of length 0 or 1
     * gives an empty list. A parse error is logged, and the rows added before it are returned.
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
        String result = sharedData.getString(TAG, "");
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            if (result.length() > 1) {
                JSONArray jsonArr = new JSONObject(result)
                        .getJSONArray("items");
                for (int i = 0; jsonArr.length() > i; i++) {
                    HashMap<String, String> hash = new HashMap<String, String>();
                    if (!jsonArr.isNull(i)) {
                        JSONObject line = jsonArr.getJSONObject(i);
                        Iterator<String> keys = line.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            hash.put(key, line.getString(key).trim());
                        }
                        list.add(hash);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
        }
        return list;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_school_page;
    }

    /**
     * Created with the activity on the main thread, so messages posted from doInBackground run
     * there. CLOSE_PROGRESSBAR redraws the list. Message 3000 shows a network-error dialog whose
     * retry shows the progress dialog and starts a fresh GetServerData; its cancel does nothing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(TBLCourseListActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(
                                    getStringById(R.string.net_error_retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            progressDialog.show();
                                            // A new task each time, since an AsyncTask instance
                                            // can be executed only once.
                                            new GetServerData()
                                                    .execute(1000);
                                        }
                                    })
                            .setNegativeButton(
                                    getStringById(R.string.net_error_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * When fetching fails, readServerDataList posts 3000 before this task posts CLOSE_PROGRESSBAR.
     * The same handler therefore shows the error dialog first and redraws the list after it.
     */
    private class GetServerData extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            serverDataList = readServerDataList();
            // Routed through handler because showList touches views, which must happen on the main
            // thread.
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
