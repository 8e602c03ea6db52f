/*
 * Lists apps read from a server and, on tap, launches the chosen app or opens its store page.
 * onCreate starts GetServerData: onPreExecute shows the progress dialog, the background step fills
 * serverDataList and posts CLOSE_PROGRESSBAR, and handler dismisses the dialog and calls showList
 * on the main thread. showList rewrites each server map into the keys YoutubeListViewAdapter binds
 * and derives a package id from each "url". A failed server read posts 3000, which offers a retry
 * dialog.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import tw.edu.belmelin.adapter.YoutubeListViewAdapter;

public class AppInstallActivity extends BasicActivity {
    private ListView lv;
    private ArrayList<HashMap<String,String>> serverDataList;
    private static final String TAG = "AppInstallActivity";
    private SimpleAdapter adapter;
    private String url;
    /**
     * Message code for a finished read. It must differ from 3000, which handler treats as a failed
     * server read.
     */
    private final int CLOSE_PROGRESSBAR = 10;


    @Override
    protected int getLayoutId() {
        return R.layout.youtube_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getResources().getString(R.string.URL_GOODSOFT);
        setTitle(getString(R.string.icon_title_15));
        lv = (ListView) findViewById(R.id.videosListView);
        new GetServerData().execute(1000);
    }

    /**
     * Returns the text after the first "id=" up to the next "&". For example, "details?id=a.b&hl=en"
     * gives "a.b", so trailing parameters are dropped. Without "id=" it returns "".
     */
    private String getId(String linkUrl){
        if(linkUrl.indexOf("id=")==-1){
            return "";
        }else{
            String[] id = linkUrl.split("id=");
            return id[1].split("&")[0];
        }
    }

    private void showList(){
        // Rewrites each server map in place: "name" is copied to "title", "description" to
        // "speaker", and the package id parsed from the trimmed "url" to "appId". "imageLink" is
        // built just below.
        for(HashMap<String, String> appMap:serverDataList){
            appMap.put("title",appMap.get("name"));
            appMap.put("speaker",appMap.get("description"));
            getId(appMap.get("url"));
            appMap.put("appId",getId(appMap.get("url").trim()));
            // imageLink is the file name after the last "/" of "icon", then "^", then the full
            // icon value; for "x/y/icon.png" it is "icon.png^x/y/icon.png". With no "/",
            // lastIndexOf gives -1 and substring(0) uses the whole value as the file name.
            appMap.put("imageLink",appMap.get("icon").substring(appMap.get("icon").lastIndexOf('/')+1,appMap.get("icon").length())+"^"+appMap.get("icon"));
        }
        adapter = new YoutubeListViewAdapter(
                getApplicationContext(),
                serverDataList,
                isPad?R.layout.youtube_list_item_pad:R.layout.youtube_list_item_phone,
                new String[] { "title", "speaker", "imageLink","link" },
                new int[] { R.id.title,R.id.speaker, R.id.imageView,R.id.link},
                getResources(),
                getPackageName(),
                100,60,5);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,int position, long id){
                @SuppressWarnings("unchecked")
                HashMap<String,String> map = (HashMap<String,String>)lv.getItemAtPosition(position);
                String inputStr = map.get("appId");

                // The package manager returns null when no launchable app has this package name,
                // and that selects the store fallback below.
                Intent intent = getPackageManager().getLaunchIntentForPackage(inputStr);

                // Not installed: open the store page instead
                if(intent==null){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + inputStr));
                }

                try {
                    // If no activity can handle the intent, the ActivityNotFoundException is
                    // logged and the tap does nothing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "Exception:" + e.toString());
                }
            }
        });
    }

    /**
     * The handler is created as a field on the main thread, so showList runs there. Each message
     * dismisses the progress dialog before the switch.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    showList();
                    break;
                case 3000:
                    new AlertDialog.Builder(AppInstallActivity.this)
                            .setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Retry relies on GetServerData.onPreExecute to show the
                                    // progress dialog again.
                                    new GetServerData().execute(1000);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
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
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... prams) {
            // The list is assigned before CLOSE_PROGRESSBAR is posted, so showList sees it.
            serverDataList = readServerDataList();
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            // handler also dismisses the dialog; both calls run on the main thread.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }


    /**
     * With no network it sends 2000 to mainHandler and returns an empty list. If the server read
     * throws, it posts 3000 and the empty list is returned. In both cases doInBackground still
     * posts CLOSE_PROGRESSBAR, so showList runs with no rows.
     */
    private ArrayList<HashMap<String,String>> readServerDataList() {
        ArrayList<HashMap<String,String>> resultList = new ArrayList<HashMap<String,String>> ();
        //判斷網路是否正常，無網路逕行回覆
        if(!isNetworkAlive()) {
            //告知使用者無網路可以使用
            mainHandler.sendEmptyMessage(2000);
            return resultList;
        }
        try {
            HashMap<String,String> content = new HashMap<String, String>();
            // The "pf" entry with value "android" goes to readServerData along with the URL.
            content.put("pf","android");
            resultList = serverResource.readServerData(url, content);

        } catch (Exception e) {
            Log.d(TAG, "Exception:" + e.toString());
            handler.sendEmptyMessage(3000);
        }
        return resultList;
    }

    protected void onPause() {
        super.onPause();
    }
    protected void onResume() {
        super.onResume();
    }
}
