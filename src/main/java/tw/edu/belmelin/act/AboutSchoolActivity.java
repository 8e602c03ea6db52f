/*
 * Shows a list of school information items read from a server, falling back to a copy cached in
 * SharedPreferences, and opens a detail screen for the tapped item. onCreate shows the progress
 * dialog and starts GetServerData. Its background step fills serverDataList through
 * readServerDataList, then posts CLOSE_PROGRESSBAR to handler, which calls showList on the main
 * thread. A failed server read also posts 3000, which offers a retry dialog. Items with a JSON
 * "detailList" go to AboutSchoolLevel2Activity through globalVariable.detailList; the others go to
 * WebActivity or KMUSongActivity with an HTML page under "loadData".
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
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

public class AboutSchoolActivity extends BasicActivity  {
    private static final String TAG = "AboutSchoolActivity";

    /**
     * One map per item, keyed by the JSON field names. Rows show "name" or "ename", and clicks
     * read "description", "edesc" and "detailList".
     */
    private ArrayList<HashMap<String,String>> serverDataList;
    private ListView lv;
    private SimpleAdapter adapter;
    private String url;
    private SharedPreferences sharedData;
    /**
     * Message code sent to handler once serverDataList is set. It must differ from 3000, which
     * handler treats as a failed server read.
     */
    private final int CLOSE_PROGRESSBAR = 10;

    @Override
    protected int getLayoutId() {
        return R.layout.about_school_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // The "Data" preferences file holds the last server response under the key TAG, and
        // readSharedPreferencesData reads it back from there.
        sharedData = getSharedPreferences("Data", Context.MODE_PRIVATE );
        lv = (ListView) findViewById(R.id.listView);
        url = getResources().getString(R.string.URL_ABOUT_SCHOOL);
        setTitle(getResources().getString(R.string.icon_title_about_kmu));
        progressDialog.show();
        // The progress dialog shown just before is dismissed by handler on the first message it
        // receives.
        new GetServerData().execute(1000);
        Log.d(TAG, "onCreate End");
    }

    /**
     * Builds the list only when there is data; a null or empty list leaves the ListView without an
     * adapter. Each row shows "ename" in the English locale and "name" in any other.
     */
    private void showList(){
        if(serverDataList!=null&&serverDataList.size()!=0){
            adapter = new SimpleAdapter(
                    getApplicationContext(),
                    serverDataList,
                    R.layout.about_school_list_item,
                    new String[] { currentLocale.equals("en")?"ename":"name" },
                    new int[] { R.id.title });
            lv.setAdapter(adapter);
            lv.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view,int position, long id){
                    @SuppressWarnings("unchecked")
                    HashMap<String,String> map = (HashMap<String,String>) lv.getItemAtPosition(position);
                    String description = currentLocale.equals("en")?map.get("edesc"):map.get("description");
                    String title = currentLocale.equals("en")?map.get("ename"):map.get("name");
                    Intent intent = new Intent(AboutSchoolActivity.this, WebActivity.class);

                    //有更清單
                    String attList = map.get("detailList");
                    // The item's "detailList" is parsed as a JSON array of objects, each copied
                    // into a map of string values, with null entries skipped. If the value is
                    // absent or not a JSON array, the exception is logged, attachList stays empty
                    // and the item falls through to the other branches.
                    ArrayList<HashMap<String,String>> attachList = new ArrayList<HashMap<String,String>>();
                    try{
                        JSONArray jsonArray = new JSONArray(attList);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String,String> hashMap = new HashMap<String, String>();
                            if (jsonArray.isNull(i)) {
                                continue;
                            }
                            JSONObject item = jsonArray.getJSONObject(i);
                            Iterator it = item.keys();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                hashMap.put(key, item.getString(key));
                            }
                            attachList.add(hashMap);
                        }
                    }catch (Exception e){
                        Log.d(TAG, "Parse attList Json Exception" + e.toString());
                    }
                    // When there is at least one sub-item, the level-2 screen gets the list
                    // through globalVariable.detailList. It also gets the same title under both
                    // "name" and "ename", so its locale choice shows that title either way.
                    if(attachList.size()>0){
                        //有附檔要顯示
                        intent = new Intent(AboutSchoolActivity.this, AboutSchoolLevel2Activity.class);
                        globalVariable.detailList = attachList;
                        intent.putExtra("name",title);
                        intent.putExtra("ename",title);
                    }else if("高醫大簡介(影片)".equals(map.get("name"))){
                        String html = "<html>"
                                +"<body>"
                                +"<video controls=\"true\" width=\"100%\">"
                                +"<source src=\"http://video.example:8080/media/data/intro.mp4\" type=\"video/mp4\">"
                                +"</video>"
                                +"</body>"
                                +"</html>";
                        intent.putExtra("loadData", html);
                        Log.d(TAG,"html is "+html);
                    }else{
                        // If the description is empty, "loadData" is never set and WebActivity
                        // opens with just the title extra.
                        if(!map.get("description").equals("") && description != null) {
                            // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
                            // The pattern "\\\\" is a regex for one backslash, so every backslash
                            // is removed.
                            description = description.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("\\\\", "");
                            String html = "<html><body>" + description + "</body></html>";
                            // The item with this fixed name switches the target to KMUSongActivity
                            // but still receives the same "loadData" HTML.
                            if("校歌".equals(map.get("name"))){
                                intent = new Intent(AboutSchoolActivity.this, KMUSongActivity.class);
                            }
                            intent.putExtra("loadData", html);
                        }
                    }
                    // Every branch sets "title": "ename" in the English locale, otherwise "name".
                    intent.putExtra("title", title);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The handler is created as a field while the activity is built on the main thread, so
     * handleMessage runs there even for messages posted from doInBackground. Each message first
     * dismisses the progress dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                // readServerDataList posts 3000 when the server read throws. Retry shows the
                // progress dialog again and starts a new GetServerData; cancel only closes the
                // alert.
                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(AboutSchoolActivity.this)
                            .setTitle(getStringById(R.string.net_error_title))
                            .setMessage(getStringById(R.string.net_error_message))
                            .setPositiveButton(getStringById(R.string.net_error_retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    progressDialog.show();
                                    new GetServerData().execute(1000);
                                }
                            })
                            .setNegativeButton(getStringById(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    private class GetServerData extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... prams) {
            // Runs off the main thread. The list is assigned before CLOSE_PROGRESSBAR is posted,
            // so showList sees the new value.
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
     * Starts from the cached list, so there is something to return on every path. With no network
     * it posts 2000 to mainHandler and returns the cached list. Otherwise the server list replaces
     * it and the raw response is cached. If the server read throws, 3000 is posted and the cached
     * list is returned; doInBackground then still posts CLOSE_PROGRESSBAR, so the alert and the
     * cached rows show together.
     */
    private ArrayList<HashMap<String,String>> readServerDataList() {
        ArrayList<HashMap<String,String>> resultList = new ArrayList<HashMap<String,String>> ();
        //先讀取資料庫資料
        resultList = readSharedPreferencesData();
        //判斷網路是否正常，無網路逕行回覆
        if(!isNetworkAlive()) {
            //告知使用者無網路可以使用
            mainHandler.sendEmptyMessage(2000);
            //無網路回覆資料庫中資料
            return resultList;
        }

        try {
            HashMap<String,String> content = new HashMap<String, String>();
            resultList = serverResource.readServerData(url,content);
            //將資料寫入資料庫語法
            SharedPreferences.Editor editor = sharedData.edit();
            // The "result" entry left in content after the server read is saved under TAG. commit
            // writes it synchronously on this background thread.
            editor.putString(TAG, content.get("result"));
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
            handler.sendEmptyMessage(3000);
        }
        return resultList;
    }

    /**
     * Parses the cached text as a JSON object whose "items" array holds one object per row,
     * trimming every value and skipping null entries. An empty or one-character string skips
     * parsing, so a first run returns an empty list. Malformed JSON is logged, and the rows parsed
     * before the error are still returned.
     */
    public ArrayList<HashMap<String,String>> readSharedPreferencesData(){
        String data= sharedData.getString(TAG,"");
        ArrayList<HashMap<String,String>> resultList = new ArrayList<HashMap<String,String>> ();
        try {
            if(data.length()>1) {
                JSONObject json = new JSONObject(data);
                JSONArray jsonArray = json.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    if (jsonArray.isNull(i)) {
                        continue;
                    }
                    JSONObject item = jsonArray.getJSONObject(i);
                    Iterator it = item.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        hashMap.put(key, item.getString(key).trim());
                    }
                    resultList.add(hashMap);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error:" + e.toString());
        }

        return resultList;
    }
}
