/*
 * Shows the start page with the app version, fetches system data on a background task, then opens
 * MainPageActivityV2 after a one-second delay. onCreate first stores the current certificate
 * resource id under "cer" in the "Data" preferences. readServerDataList rewrites that entry to the
 * older certificate id whenever its request throws. checkUpdateInfo compares the server's
 * dataVersion with the stored one and, when it changed and a dataUrl is given, downloads a zip
 * into the app's files directory through GetZipFile and the handler before switching screens.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

public class SplashActivity extends BasicActivity {
    private final static String TAG = SplashActivity.class.getSimpleName();

    /**
     * Message codes for handler: CLOSE_PROGRESSBAR runs checkUpdateInfo, and
     * CLOSE_UPDATE_PROGRESSBAR switches screens once the download task is done.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    private final int CLOSE_UPDATE_PROGRESSBAR = 100;

    /**
     * Written by GetServerData on a worker thread; checkUpdateInfo reads only the first entry, by
     * the keys dataVersion and dataUrl.
     */
    private ArrayList<HashMap<String, String>> serverDataList;
    private String url;
    private File imgStorage;
    /**
     * Full download address, built in checkUpdateInfo from the server's dataUrl value and read by
     * getZipFile.
     */
    private String dataurl;
    private String srcPath;
    /**
     * The server's dataUrl value, which also names the saved file as dataId + ".zip".
     */
    private String dataId;
    private SharedPreferences sharedData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //update cer
        sharedData = getSharedPreferences("Data", 0);
        // The current certificate id is written on each creation, before any request, so a
        // fallback written by readServerDataList lasts only until the activity is created again.
        SharedPreferences.Editor editor = sharedData.edit();
        editor.putInt("cer", R.raw.kmu_mbms_2025);
        // commit writes synchronously, so the value is stored before the request task starts.
        editor.commit();

        TextView appVersion_info = (TextView) this.findViewById(R.id.appVersion_info);
        appVersion_info.setText(globalVariable.getVersionName(this));
        url = this.getResources().getString(R.string.URL_SYSTEM_DATA);
        GetServerData gs = new GetServerData();
        // The argument 1000 reaches doInBackground but is not read there.
        gs.execute(1000);
    }

    private class GetServerData extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Network work runs here, off the main thread; onPostExecute then runs on the main
            // thread and switches screens.
            serverDataList = readServerDataList();
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switchActivity();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.start_page;
    }

    @Override
    protected boolean isUseCustomTitleBar() {
        return false;
    }

    /**
     * Example: stored "1.0.1" (also the default when nothing is stored), server "1.0.2", dataUrl
     * "abc" gives a stored "1.0.2", the progress dialog, and a download of abc.zip. The same
     * version or an empty dataUrl switches screens at once, as does a null or empty list.
     */
    private void checkUpdateInfo(){
        if(serverDataList != null && serverDataList.size() >0) {
            HashMap<String, String> entity = serverDataList.get(0);
            String ld = sharedData.getString("dataVersion", "1.0.1");
            Log.d(TAG, "checkUpdateInfo sharedData dataVersion is " + ld);
            Log.d(TAG, "checkUpdateInfo server dataVersion is " + entity.get("dataVersion"));
            // The first entry must carry dataVersion; a missing key makes the equals call throw.
            if((!(entity.get("dataVersion")).equals(ld)) && (entity.get("dataUrl") != null && !("".equals(entity.get("dataUrl"))))) {
                SharedPreferences.Editor editor = sharedData.edit();
                // Saved before downloading, so on the next check the same server version counts as
                // current whether or not the download finished.
                editor.putString("dataVersion", entity.get("dataVersion"));
                editor.commit();
                Log.d(TAG, "go to getZipFile");

                // Dismissed by handler when GetZipFile posts its completion or error message.
                this.progressDialog.show();
                this.dataId = entity.get("dataUrl");
                dataurl = "http://app.campus.example:8080/DataManager/data.serv?dataID=" + entity.get("dataUrl");
                GetZipFile gzf = new GetZipFile();
                gzf.execute(1000);
            } else {
                Log.d(TAG, "not to update and switchActivity ");
                switchActivity();
            }
        }else{
            switchActivity();
        }
    }

    //切換下個activity
    private void switchActivity() {
        // The Handler binds to the calling thread's looper, and both callers run on the main
        // thread. Finishing this activity keeps Back from returning to the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent().setClass(
                        getApplicationContext(), MainPageActivityV2.class);
                startActivity(intent);
                finish();
            }
        }, 1000L);
    }

    private class GetZipFile extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            getZipFile();
            // Posted after getZipFile returns, even when it failed and already posted 3000.
            handler.sendEmptyMessage(CLOSE_UPDATE_PROGRESSBAR);
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    private static final int BUFFER_SIZE = 4096; //4K

    /**
     * Streams the reply of dataurl into files-dir/dataId.zip in 1 KB reads. The canonical-path
     * check throws IOException for a dataId that resolves outside the files directory, such as
     * "../x". The catch turns that, and any network or file error, into message 3000.
     */
    private void getZipFile() {
        try {
            imgStorage = new File(getFilesDir().getAbsolutePath());
            if (!imgStorage.exists())
                imgStorage.mkdirs();

            File srcZip = new File(imgStorage, dataId + ".zip");
            String storagePath = imgStorage.getCanonicalPath() + File.separator;
            if (!srcZip.getCanonicalPath().startsWith(storagePath)) {
                throw new IOException("Invalid data file name: " + dataId);
            }

            long total = 0;
            URL url = new URL(dataurl);
            URLConnection conection = url.openConnection();
            InputStream input = new BufferedInputStream(conection.getInputStream());
            FileOutputStream output = new FileOutputStream(srcZip);
            byte data[] = new byte[1024];
            long fileLength = conection.getContentLength();
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                long texts = (total * 100) / fileLength;
                output.write(data, 0, count);
            }
            output.close();
            input.close();

        } catch (Exception e) {
            Log.d(TAG, "getZipFile error is " + e.toString());
            handler.sendEmptyMessage(3000);
        }
    }

    /**
     * Created with the activity on the main thread, so messages posted from doInBackground are
     * handled there. Each message first dismisses the progress dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case CLOSE_PROGRESSBAR:
                    checkUpdateInfo();
                    break;
                case CLOSE_UPDATE_PROGRESSBAR:
                    switchActivity();
                    break;
                // Posted by getZipFile when downloading fails.
                case 3000:
                    switchActivity();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends a GET with os=android to the system-data URL and returns the list created at the top
     * of the method.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            HashMap<String, String> httppost = new HashMap<String, String>();
            httppost.put("os", "android");
            serverResource.getWebServiceDataUsingGet(url, httppost);
        } catch (SSLHandshakeException e) {
            Log.d(TAG, "SSLHandshakeException:" + Log.getStackTraceString(e));
            SharedPreferences.Editor editor = sharedData.edit();
            editor.putInt("cer", R.raw.kmu_mbms_2024);
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "Exception:" + Log.getStackTraceString(e));
            Log.d(TAG, "SSLHandshakeException:" + Log.getStackTraceString(e));
            SharedPreferences.Editor editor = sharedData.edit();
            editor.putInt("cer", R.raw.kmu_mbms_2024);
            editor.commit();
        }
        return list;
    }
}
