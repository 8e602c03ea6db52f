/*
 * Loads a gallery list off the main thread and shows it as rows of titles with picture counts. If
 * the server cannot be reached, it falls back to the last server response saved in
 * SharedPreferences. onCreate shows the progress dialog and starts getServerData. doInBackground
 * fills newServerDataList through readServerDataList, then posts CLOSE_PROGRESSBAR; the handler
 * dismisses the dialog and calls showList on the main thread. A failed download also posts 3000,
 * which offers a retry that reruns the task. Tapping a row opens GalleryActivity with that row's
 * fields as extras.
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
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryListActivity extends BasicActivity {

	private final static String TAG = GalleryListActivity.class.getSimpleName();
	private ListView lv;
	/**
	 * Written on the background thread and read by showList only after CLOSE_PROGRESSBAR arrives.
	 * That message is posted after the assignment.
	 */
	private ArrayList<HashMap<String, String>> newServerDataList;// 存檔匯進來的活動
	private SharedPreferences sharedData;
	private String url;
	private final int CLOSE_PROGRESSBAR = 10;
	/**
	 * Created in a field initializer, so it binds to the main thread's looper, and every message
	 * is handled there. Each message dismisses the progress dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				// 資料讀取完畢後顯示清單
				showList();
				break;
			// The retry button shows the dialog again and starts a fresh task. Cancel does
			// nothing, so the list already shown from the cache stays.
			case 3000:
				progressDialog.dismiss();

				new AlertDialog.Builder(GalleryListActivity.this)
						.setTitle("目前連線錯誤").setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										progressDialog.show();
										new getServerData()
												.execute(1000);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {

									}
								}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class getServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... urls) {

			// CLOSE_PROGRESSBAR is sent even when readServerDataList returned early. The list,
			// possibly the cached one, is therefore shown in every case.
			newServerDataList = readServerDataList();
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		// onPostExecute ， 方法在 doInBackground() 執行後執行， 並且會將 doInBackground 執行完後的運算結果做為自己的參數，
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Mode 0 is Context.MODE_PRIVATE. The cached response lives in this "Data" file under the
		// key TAG.
		sharedData = getSharedPreferences("Data", 0);

		setTitle(R.string.icon_title_gallery);

		url = getResources().getString(R.string.URL_GALLERY);

		progressDialog.show();
		new getServerData().execute(1000);
	}

	private void showList() {
		lv = (ListView) findViewById(R.id.viewAllGalleryView);
		// Adds a display-only "count" entry to each row. For example, a "picList" of ["a","b","c"]
		// gives "Number of exhibition pictures:3" in English or "展覽圖片數量:3" otherwise.
		for (int i = 0; i < newServerDataList.size(); i++) {
			HashMap<String, String> hashMap = newServerDataList.get(i);
			try {
				String picList = hashMap.get("picList");
				JSONArray pic = new JSONArray(picList);
				hashMap.put("count", isEnglish ? "Number of exhibition pictures:" + pic.length() : "展覽圖片數量:" + pic.length());

			} catch (JSONException e) {
				// A row whose "picList" is missing or not a JSON array gets no "count", so its
				// second text view stays empty.
				e.printStackTrace();
			}
		}

		// Binds the title column (chosen by locale) to R.id.gallery_type and "count" to R.id.desc
		// for each map.
		SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(),
				newServerDataList, R.layout.gallerytype_list_item_phone,
				new String[] {
						currentLocale.equals("en")?"ename":"name",
						"count"
				},
				new int[] {
						R.id.gallery_type,
						R.id.desc
				});

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				Intent intent = new Intent(getApplicationContext(),
						GalleryActivity.class);

				// SimpleAdapter returns the row's own data map here, including the added "count".
				HashMap<?, ?> map = (HashMap<?, ?>) lv.getItemAtPosition(i);

				// Every key is copied as a string extra, for example "name", "picList" and
				// "count".
				for (Object key : map.keySet()) {
					intent.putExtra((String) key, (String) map.get(key));
				}
				startActivity(intent);
			}
		});
	}

	// 讀取伺服器資料
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		// The cached list is loaded first, so the offline and failure paths still return data.
		list = readSharedPreferencesData();// 先載入暫存的清單

		/* 無法連線拉~~~ */
		if (!isNetworkAlive()) {
			// 如果沒有網路連線傳2000關閉
			mainHandler.sendEmptyMessage(2000);
			return list;
		}
		/* 連線丟出錯誤 */
		try {
			HashMap<String, String> dataSet = new HashMap<String, String>();
			// list is replaced only when readServerData returns without throwing.
			list = serverResource
					.readServerData(this.url, dataSet);

			SharedPreferences.Editor ed = sharedData.edit();
			// The "result" entry left in dataSet is saved under TAG, the same key
			// readSharedPreferencesData reads, so the next offline start shows this data.
			ed.putString(TAG, dataSet.get("result"));
			ed.commit();

		} catch (Exception e) {
			// 如果Internet連到一半斷線而且沒有資料跳出,此Activity的Handler,傳3000
			handler.sendEmptyMessage(3000);
			// 3000 is queued before doInBackground posts CLOSE_PROGRESSBAR. The cached list is
			// shown and the retry dialog appears as well.
			return list;
		}

		return list;
	}

	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
		// Falls back to "" when nothing has been cached yet, and the length check below then
		// returns an empty list.
		String result = sharedData.getString(TAG, "");// 讀取資料
		JSONArray items = null;
		JSONObject item = null;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		try {
			if (result.length() > 1) {
				item = new JSONObject(result);
				items = item.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Null array entries are skipped, so the list can be shorter than "items".
					if (items.isNull(i))
						continue;
					item = items.getJSONObject(i);

					// 取得json物件中的所有key值
					Iterator<String> iterator = item.keys();
					// 宣告key字串物件
					String key = null;
					// 藉由索引將JSONObject物件中的key與value值逐一取出並填入map物件中。
					while (iterator.hasNext()) {
						key = (String) iterator.next();
						// getString turns non-string JSON values into their text form, so every
						// map value is a String.
						String value = item.getString(key);
						map.put(key, value.trim());
					}
					// 將map物件放入list中
					list.add(map);
				}
			}
		} catch (Exception e) {
			// Any parse error ends the loop, but the maps already added are still returned.
			Log.d(TAG, "Error:" + e.toString());
		}
		return list;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_all_gallery;
	}
}
