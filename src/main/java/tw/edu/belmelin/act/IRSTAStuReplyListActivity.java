/*
 * Loads the replies for one question, named by the qutype and questionId launch extras, and lists
 * them with pull-to-refresh. GetStuReplyData posts both extras, parseList turns the "items" array
 * into one string map per row, and each row also gets the launch qutype. showList binds the rows
 * to the ListView. Data loads once in onCreate and again on each pull, and onPostExecute stops the
 * refresh spinner after every load.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.IRSTAStuReplyListViewAdapter;

/**********************************************************************************
 * 智行易通 - IRSTAStuReplyListActivity                                             *
 * 學生得到回覆列表                                                                  *
 **********************************************************************************/
public class IRSTAStuReplyListActivity extends BasicActivity implements SwipeRefreshLayout.OnRefreshListener{
    private static final String TAG = IRSTAStuReplyListActivity.class.getSimpleName();

    private SwipeRefreshLayout laySwipe;
    private Bundle bundle;
    private String url;
    private ArrayList<HashMap<String, String>> serverDataList;
    private SimpleAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收參數
        bundle = getIntent().getExtras();
        url = getResources().getString(R.string.URL_IRS_TA_STU_REPLY);
        setTitle(getString(R.string.irs_ta_title_5));
        lv = (ListView)findViewById(R.id.listView);
        // 下拉刷新
        initSwipe();
        // call asyncTask
        new GetStuReplyData().execute("");
    }

    /**
     * 下拉式更新相關
     */
    private void initSwipe() {
        laySwipe = (SwipeRefreshLayout)findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(this);
        // The spinner cycles through these four colours while a refresh runs.
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
    }

    /**
     * 重新載入
     */
    @Override
    public void onRefresh() {
        // The spinner stays on until GetStuReplyData's onPostExecute turns it off.
        laySwipe.setRefreshing(true);
        // call asyncTask
        new GetStuReplyData().execute("");
    }

    /**
     * 顯示列表
     */
    private void showList(){
        // A new adapter replaces the old one on each load. Rows show their title11 and title12
        // values.
        IRSTAStuReplyListViewAdapter adapter = new IRSTAStuReplyListViewAdapter(this, this.serverDataList, R.layout.irs_ta_stu_reply_list_item,
                new String[]{"title11","title12"}, new int[]{R.id.title11, R.id.title12});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 被點選item的資料
                @SuppressWarnings("unchecked")
                HashMap<String, String> hashMap = (HashMap<String, String>)lv.getItemAtPosition(arg2);
                Intent intent = new Intent(IRSTAStuReplyListActivity.this, IRSTAReplyDetailActivity.class);
                // Copies each field of the tapped row into an extra of the Intent for the detail
                // screen.
                Set keys = hashMap.keySet();
                Iterator iterator = keys.iterator();
                while(iterator.hasNext()) {
                    String key=iterator.next().toString();
                    String value=hashMap.get(key);
                    intent.putExtra(key,value);
                }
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
							// getString turns non-string values into text, and each value is
							// trimmed.
							String value = jsob.getString(index);
								item.put(index, value.trim());
						}
                        // Added after the server fields, so the launch qutype overrides any qutype
                        // a row carried.
                        item.put("qutype", bundle.getString("qutype"));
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
        super.onResume();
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
        return R.layout.irs_ta_stu_reply_page;
    }

    /**
     * GetStuReplyData
     */
    private class GetStuReplyData extends AsyncTask<String, Integer ,String> {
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
                // POST fields come straight from the launch extras: qutype and questionId.
                SendMap.put("qutype", bundle.getString("qutype"));
                SendMap.put("questionId", bundle.getString("questionId"));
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
            // Runs after failed loads too, with whatever serverDataList holds.
            showList();
            // 重新設定 下拉選單動畫停止
            laySwipe.setRefreshing(false);
        }
    }
}
