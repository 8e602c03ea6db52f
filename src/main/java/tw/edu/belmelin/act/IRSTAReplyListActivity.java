/*
 * Lists the questions of one class for a teacher and opens the answer screen for a tapped row.
 * onCreate reads classId, userID and className from the launch extras. GetReplyData posts the
 * teacher and class ids, and parseList turns the "items" array into one string map per row.
 * showList then binds those maps to the ListView. Because onResume always follows onCreate, a
 * first open starts two loads, and every return to this screen loads the list again.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.IRSTAReplyListViewAdapter;

/**********************************************************************************
 * 智行易通 - IRSTAReplyListActivity                                                *
 * 回答學生問題列表                                                                  *
 **********************************************************************************/
public class IRSTAReplyListActivity extends BasicActivity {
    private static final String TAG = IRSTAReplyListActivity.class.getSimpleName();

    private Bundle bundle;
    private String classId = "";
    private String userID = "";
    private String className = "";
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;
    private SimpleAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收參數
        bundle = getIntent().getExtras();
        // Extras are read straight from bundle, so the screen must be launched with extras
        // present.
        classId = bundle.getString("classId");
        userID = bundle.getString("userID");
        className = bundle.getString("className");
        // 取得URL
        url = getResources().getString(R.string.URL_IRS_TA_REPLY);
        // 設定 title
        setTitle(getString(R.string.irs_ta_title_3));
        // 輸出頁面
        lv = (ListView)findViewById(R.id.listView);
        // call asyncTask
        new GetReplyData().execute("");
    }

    /**
     * 顯示列表
     */
    private void showList(){
        // Each load builds a new adapter over serverDataList. Rows show their title11 and title12
        // values.
        IRSTAReplyListViewAdapter adapter = new IRSTAReplyListViewAdapter(this, this.serverDataList, R.layout.irs_ta_reply_list_item,
                new String[]{"title11","title12"}, new int[]{R.id.title11, R.id.title12});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 被點選item的資料
                @SuppressWarnings("unchecked")
                HashMap<String, String> hashMap = (HashMap<String, String>)lv.getItemAtPosition(arg2);
                // 跳入細節畫面
                Intent intent = new Intent(IRSTAReplyListActivity.this, IRSTAReplyDetailActivity.class);
                // Every field of the tapped row becomes a string extra, so the detail screen gets
                // pid, replied, publicFlag and the rest only if the server sent them.
                Set keys = hashMap.keySet();
                Iterator iterator = keys.iterator();
                while(iterator.hasNext()) {
                    String key=iterator.next().toString();
                    String value=hashMap.get(key);
                    intent.putExtra(key,value);
                }
                // Set after the loop, so it overrides any className field the row itself carried.
                intent.putExtra("className", className);
                // 開啟該畫面
                startActivity(intent);
            }
        });

    }

    /**
     * 解析回傳的json字串
     * @param json
     * @return
     */
    public ArrayList<HashMap<String, String>> parseList(String json) {
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		try {
			// Inputs of zero or one character skip parsing and give an empty list.
			if (json.length() > 1) {
                JSONObject jsonObject1 = new JSONObject(json);
				JSONArray jsonArray = jsonObject1.getJSONArray("items");

				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> item = new HashMap<String, String>();
                    // Null array entries are skipped, so the list can be shorter than the array.
                    if (!jsonArray.isNull(i)) {
                        JSONObject jsob = jsonArray.getJSONObject(i);
                        Iterator itr = jsob.keys();
						while (itr.hasNext()) {
                            String index = (String) itr.next();
							// getString turns numbers and booleans into text, and each value is
							// trimmed before it is stored.
							String value = jsob.getString(index);
								item.put(index, value.trim());
						}
						dataList.add(item);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "parseClassList Error:" + e.toString());
		}
		return dataList;
    }

    @Override
    protected void onResume() {
        // Runs after onCreate on first open as well, and on every return from the detail screen.
        super.onResume();
        // call asyncTask
        new GetReplyData().execute("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause start");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.irs_ta_reply_page;
    }

    /**
     * GetReplyData
     */
    private class GetReplyData extends AsyncTask<String, Integer ,String> {
        private String result = "";
        private String resultString = "";
        private String returnCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap SendMap = new HashMap();
                // POST fields: teafno carries userID and classid carries classId.
                SendMap.put("teafno", userID);
                SendMap.put("classid", classId);
                resultString = serverResource.getWebServiceDataUsingPost(url, SendMap);
                JSONObject obj = new JSONObject(resultString);
                returnCode = obj.getString("result");
                // Reached only when the reply has a "result" field. Otherwise serverDataList keeps
                // its previous value.
                serverDataList = parseList(resultString);
                result = "true";
            } catch (Exception e) {
                result = "false";
                Log.d(TAG, "Exception:" + e.toString());
            }
            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Runs after failed loads too, showing whatever serverDataList holds at that point.
            showList();
        }
    }
}
