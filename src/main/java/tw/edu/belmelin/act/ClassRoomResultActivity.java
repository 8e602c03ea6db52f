/*
 * Shows the classroom usage records that match the date, plano and wk extras passed in by the
 * launching Intent. getServerData loads them on a worker thread and posts CLOSE_PROGRESSBAR to the
 * main-thread handler, which draws the list through showList. Tapping a row opens
 * ClassRoomResultDetailActivity with each of that row's fields passed as a String extra. A failed
 * read posts 3000, and the handler offers a retry that reruns the whole load.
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

import java.util.ArrayList;
import java.util.HashMap;

public class ClassRoomResultActivity extends BasicActivity {
    private static final String TAG = ClassRoomResultActivity.class.getSimpleName();

    /**
     * Message code sent by getServerData when loading ends; the handler answers it by building the
     * list.
     */
    private final int CLOSE_PROGRESSBAR = 10;

    private String url;
    private ArrayList<HashMap<String, String>> newServerDataList;

    private ListView lv;
    /**
     * The launching Intent's extras; readServerDataList takes its query values from here.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Start");
        super.onCreate(savedInstanceState);
        // getting screen dimensions
        display = getWindowManager().getDefaultDisplay();
        lv = (ListView) findViewById(R.id.listView);

        url = getResources().getString(R.string.URL_CLASSROOM_USAGE);

        bundle = getIntent().getExtras();

        setTitle(getResources().getString(R.string.mykmu_icon_title3) + "查詢結果");
        progressDialog.show();
        new getServerData().execute(1000);
        Log.d(TAG, "onCreate End");
    }

    private class getServerData extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = "更新完成";

            newServerDataList = readServerDataList();
            // Sent even after a failed read, so showList then runs on the empty list, after the
            // 3000 retry dialog.
            handler.sendEmptyMessage(CLOSE_PROGRESSBAR);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    private void showList() {
        for (int i = 0; i < newServerDataList.size(); i++) {

            HashMap<String, String> dmp = newServerDataList.get(i);
            // Adds display keys to each row in place, for example no "A101" gives "No:A101". These
            // keys also travel to the detail screen, since the click handler copies the whole map.
            newServerDataList.get(i).put("title2", "No:" + dmp.get("no"));
            newServerDataList.get(i).put("title3", "日期:" + dmp.get("bdate"));
        }
        final SimpleAdapter _SimpleAdapter = new SimpleAdapter(this.getApplicationContext(), newServerDataList,
                R.layout.classroom_result_page_list_item, new String[]{"name", "title2", "title3"}, new int[]{
                R.id.title, R.id.unit, R.id.datetime});
        lv.setAdapter(_SimpleAdapter);

        // The item is the same map that showList filled, so every value is a String and the cast
        // in the loop holds.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> mHashMap = (HashMap<String, Object>) lv.getItemAtPosition(position);
                Intent intent = new Intent(ClassRoomResultActivity.this, ClassRoomResultDetailActivity.class);
                for (String key : mHashMap.keySet()) {
                    intent.putExtra(key, (String) mHashMap.get(key));
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Returns an empty list when there is no network or the read throws, so showList always gets a
     * list to iterate.
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
        ArrayList<HashMap<String, String>> httpList = new ArrayList<HashMap<String, String>>();
        if (isNetworkAlive()) {
            try {
                HashMap<String, String> params = new HashMap<>();
                // The three request parameters come straight from the Intent extras: date, plano
                // and wk.
                params.put("date", bundle.getString("date"));
                params.put("plano", bundle.getString("plano"));
                params.put("wk", bundle.getString("wk"));
                httpList = serverResource.readServerData(url, params);
            } catch (Exception e) {
                handler.sendEmptyMessage(3000);
            }
        } else {
            mainHandler.sendEmptyMessage(2000);
        }

        return httpList;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the shared loading dialog first.
            progressDialog.dismiss();
            switch (msg.what) {

                case CLOSE_PROGRESSBAR:
                    showList();
                    break;

                case 3000:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(ClassRoomResultActivity.this).setTitle("目前連線錯誤")
                            .setMessage("選擇重新連線或取消連線")
                            .setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    // Retry reruns the whole load with the same bundle values.
                                    new getServerData().execute(1000);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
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

    @Override
    protected int getLayoutId() {
        return R.layout.classroom_result_page;
    }


}
