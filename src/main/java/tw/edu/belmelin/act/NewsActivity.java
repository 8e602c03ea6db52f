/*
 * Shows paged announcement lists from a server, one category per tab button, plus a favorites list
 * kept in SharedPreferences. onCreate and the first three buttons run getServerData, whose
 * background read fills newServerDataList and posts CLOSE_PROGRESSBAR so that showList builds the
 * adapter. Reaching the bottom of the list bumps page and runs updateNewsFromServer, which appends
 * that page and posts 1004 so that updateAdapter rebuilds the list. Each reply is cached under a
 * key made of page, queryType and size, and the cached copy is returned when the network is down
 * or the read throws. The fields page, queryType, size and loadFailed are shared by UI callbacks
 * and background tasks.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BasicActivity {

	/**
	 * Message code that makes the handler rebuild the list from newServerDataList via showList.
	 * The handler also uses the literal codes 3000 for the connection error dialog and 1004 for a
	 * rebuild through updateAdapter.
	 */
	private final int CLOSE_PROGRESSBAR = 10;

	private ListView lv = null;

	private int page = 1; // 頁次
	private int size = 15; // 一次性讀取筆數
	private int count = 1; // 列表捲動位置
	private int Maxcount = 250; // 最大讀取筆數
	private String queryType = "1"; // 查詢類型
	/**
	 * Values stored in privilege. The first three match the queryType strings "1", "2" and "4"
	 * that the buttons send as the f parameter, while 99 only selects the local favorites list.
	 */
	public static final int QUERY_TYPE_SCHOOL_ANN = 1;// 查詢類型
	public static final int QUERY_TYPE_SSD_ANN = 2;// 查詢類型
	public static final int QUERY_TYPE_BETER_TEACH_ANN = 4;// 查詢類型
	public static final int QUERY_TYPE_MYFAVORITE = 99;// 查詢類型
	private Button btn1, btn2, btn3, btn4;// 四個按鈕
	/**
	 * Only QUERY_TYPE_MYFAVORITE changes behaviour: when it is set, updateAdapter shows favorites
	 * instead of server data.
	 */
	private int privilege = 1;// 用來判對現在按了哪個按鈕

	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> dataList;// 用來取SharedPreferences中資料作使用
	/**
	 * Holds every row loaded so far for the current tab. getServerData replaces it with one page,
	 * and updateNewsFromServer appends to it.
	 */
	private ArrayList<HashMap<String, String>> newServerDataList;// 用來從server端拿
	private boolean loadFailed = false;// 上次從server讀取是否失敗

	private String url;

	private View footView;

	private static final String TAG = "NewsActivity";

	private SharedPreferences sharedData;

	/** 做reflash處理的變數 START */
	// 是否為頂端，如果是，才做reflash動作
	boolean shouldRefresh = true;
	// 是否正在作reflash處理
	boolean isRefreshing = false;
	// 是否為底，如果是，才做loading動作
	boolean shouldLoadData = true;
	// 是否正在作loading處理
	boolean isLoadingData = false;

	/** 做reflash處理的變數 END */

	private Handler handler = new Handler() {

		// Runs on the thread that created the handler, the one building the activity, so
		// background tasks post here in order to touch views. Every message, known or not, first
		// dismisses the progress dialog.
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:

				showList();

				break;

			case 3000:
				// Sent by readServerDataList when the server read throws. The retry button starts
				// getServerData, which replaces the list with the page named by the current page
				// value rather than appending it.
				new AlertDialog.Builder(NewsActivity.this)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new getServerData()
												.execute(1000);

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();

				break;

			// 刷新listview畫面
			case 1004:
				// Posted by updateNewsFromServer after it appends a page.
				updateAdapter();
				break;

			default:
				break;

			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// Both the per-page reply cache and the favorites under NewData live in this private
		// preferences file.
		sharedData = getSharedPreferences("Data",
				android.content.Context.MODE_PRIVATE);

		setTitle(getResources().getString(R.string.icon_title_news));

		display = getWindowManager().getDefaultDisplay();

		lv = (ListView) findViewById(R.id.newsListView);
		LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
		// The footer starts hidden and is attached before any adapter exists. updateAdapter
		// re-attaches it, while the favorites view and the row cap remove it.
		footView = layoutInflater.inflate(R.layout.news_footer, null);
		footView.setVisibility(View.GONE);
		lv.addFooterView(footView);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Both flags are recomputed on every scroll callback, so they describe only the
				// current position: the top of the list sets shouldRefresh, and a visible last row
				// sets shouldLoadData.
				shouldLoadData = false;

				shouldRefresh = false;

				if (firstVisibleItem == 0) {
					shouldRefresh = true;
				} else if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					// Paging stops once the list view's count reaches Maxcount. For example, with
					// 15 rows per page, 16 pages give 240 rows, still under 250, so a 17th page
					// loads and then no further load starts.
					if (lv.getCount() < Maxcount) {
						shouldLoadData = true;
					} else {
						footView.setVisibility(View.GONE);
						lv.removeFooterView(footView);

						shouldRefresh = false;
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A load starts only when scrolling settles or flings while the last row is
				// visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// isLoadingData blocks a second load while one is running; the load task
					// clears it when it finishes.
					if (shouldLoadData && !isLoadingData) {
						progressDialog.show();
						isLoadingData = true;
						// page is bumped before the task reads it, and updateNewsFromServer undoes
						// this if the read fails with nothing cached.
						++page;

						// Keeps the item count from before the load, so that updateAdapter can
						// scroll back there.
						count = lv.getCount();
						new updateNewsFromServer().execute(1000);
					}
				}
			}

		});

		url = getResources().getString(R.string.URL_NEWS);

		progressDialog.show();
		// The first load uses the school tab, which matches queryType's default of "1".
		privilege = QUERY_TYPE_SCHOOL_ANN;
		new getServerData().execute(1000);

		initBtn();

		Log.d(TAG, "onCreate End");
	}

	private void initBtn() {
		btn1 = (Button) findViewById(R.id.btn1);
		// currentLocale picks the English or the Chinese label.
		btn1.setText(currentLocale.equals("en") ? "Campus Events" : "校園公告");
		btn1.setBackgroundResource(R.drawable.news_btn_bg_selected);
		// get news from server
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switching tabs restarts at page 1 and the top position. The list is replaced
				// once getServerData posts CLOSE_PROGRESSBAR.
				privilege = QUERY_TYPE_SCHOOL_ANN;
				queryType = "1";
				count = 0;
				page = 1;
				progressDialog.show();
				new getServerData().execute(1000);
				btn1.setBackgroundResource(R.drawable.news_btn_bg_selected);
				btn2.setBackgroundResource(R.drawable.news_btn_bg);
				btn3.setBackgroundResource(R.drawable.news_btn_bg);
				btn4.setBackgroundResource(R.drawable.news_btn_bg);

			}
		});
		btn2 = (Button) findViewById(R.id.btn2);
		btn2.setText(currentLocale.equals("en") ? "Student Events" : "學務公告");
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				privilege = QUERY_TYPE_SSD_ANN;
				queryType = "2";
				count = 0;
				page = 1;
				progressDialog.show();
				new getServerData().execute(1000);
				btn2.setBackgroundResource(R.drawable.news_btn_bg_selected);
				btn1.setBackgroundResource(R.drawable.news_btn_bg);
				btn3.setBackgroundResource(R.drawable.news_btn_bg);
				btn4.setBackgroundResource(R.drawable.news_btn_bg);

			}
		});
		btn3 = (Button) findViewById(R.id.btn3);
		btn3.setText(currentLocale.equals("en") ? "Academic Events" : "教務公告");
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				privilege = QUERY_TYPE_BETER_TEACH_ANN;
				queryType = "4";
				count = 0;
				page = 1;
				progressDialog.show();
				new getServerData().execute(1000);
				btn3.setBackgroundResource(R.drawable.news_btn_bg_selected);
				btn1.setBackgroundResource(R.drawable.news_btn_bg);
				btn2.setBackgroundResource(R.drawable.news_btn_bg);
				btn4.setBackgroundResource(R.drawable.news_btn_bg);

			}
		});
		btn4 = (Button) findViewById(R.id.btn4);
		btn4.setText(currentLocale.equals("en") ? "My Collections" : "我的收藏");
		btn4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Favorites come from local preferences, so no task or progress dialog is used.
				// count is reset after updateAdapter, so the reset only affects later rebuilds
				// such as the one in onResume.
				privilege = QUERY_TYPE_MYFAVORITE;
				updateAdapter();
				count = 0;
				btn4.setBackgroundResource(R.drawable.news_btn_bg_selected);
				btn1.setBackgroundResource(R.drawable.news_btn_bg);
				btn2.setBackgroundResource(R.drawable.news_btn_bg);
				btn3.setBackgroundResource(R.drawable.news_btn_bg);

			}
		});
	}

	/**
	 * Rebuilds the list from the current state: favorites when that tab is active, otherwise
	 * newServerDataList. A null or empty server list leaves the current list untouched. Called for
	 * handler code 1004, by the favorites button and by onResume.
	 */
	private void updateAdapter() {
		progressDialog.dismiss();
		Log.d(TAG + " updateAdapter", "privilege:" + privilege);

		if (privilege == QUERY_TYPE_MYFAVORITE) {
			updateAdapter4MyNews();
		} else if (newServerDataList == null || newServerDataList.size() == 0)
			return;
		else {
			dataList = new ArrayList<HashMap<String, String>>();

			for (HashMap<String, String> dataMap : newServerDataList) {
				dataList.add(dataMap);
			}

			adapter = new SimpleAdapter(getApplicationContext(), dataList,
					R.layout.news_page_list_item, new String[] { "title", "category",
							"dateTime" }, new int[] { R.id.title, R.id.unit, R.id.datetime });

			// Removing first keeps exactly one footer, whether or not the favorites view or the
			// row cap had already removed it.
			lv.removeFooterView(footView);
			lv.addFooterView(footView);
			lv.setAdapter(null);
			lv.setAdapter(adapter);
			// Clicking a row opens NewsContentActivity with each field of the row as a string
			// extra, plus the whole map under dataMap.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> widgetMap = (HashMap<String, String>) lv
							.getItemAtPosition(position);

					Intent intent = new Intent(NewsActivity.this, NewsContentActivity.class);

					for (String key : widgetMap.keySet()) {
						intent.putExtra(key, widgetMap.get(key));
					}
					intent.putExtra("dataMap", widgetMap);
					startActivity(intent);
				}
			});

			// Restores the position saved when paging began, so the user stays near the rows
			// already read. The tab buttons set count to 0, which means the top.
			lv.setSelection(count);
			lv.postInvalidate();
		}
	}

	/**
	 * Shows the favorites read from NewData, with no paging footer. Category codes are replaced
	 * with labels in pairs: "0"/"1", "2"/"3" and "4"/"5" map to the three labels below, and any
	 * other value is shown as stored.
	 */
	private void updateAdapter4MyNews() {

		dataList = readMyData();
		for (int x = 0; x < dataList.size(); x++) {
			String str = dataList.get(x).get("category");
			if ("0".equals(str) || "1".equals(str)) {
				dataList.get(x).put("category", "校園公告");
			} else if ("2".equals(str) || "3".equals(str)) {
				dataList.get(x).put("category", "學務公告");
			} else if ("4".equals(str) || "5".equals(str)) {
				dataList.get(x).put("category", "教學卓越");
			}
		}
		adapter = new SimpleAdapter(getApplicationContext(), dataList,
				R.layout.news_page_list_item, new String[] { "title", "category", "dateTime" },
				new int[] { R.id.title, R.id.unit, R.id.datetime });
		lv.removeFooterView(footView);
		lv.setAdapter(null);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> widgetMap = (HashMap<String, String>) lv
						.getItemAtPosition(position);

				Intent intent = new Intent(NewsActivity.this, NewsContentActivity.class);

				for (String key : widgetMap.keySet()) {
					intent.putExtra(key, widgetMap.get(key));
				}
				intent.putExtra("dataMap", widgetMap);
				startActivity(intent);
			}
		});
		lv.postInvalidate();
	}

	/**
	 * Builds the list from newServerDataList after getServerData finishes. Unlike updateAdapter,
	 * it neither touches the footer nor restores a scroll position.
	 */
	private void showList() {

		dataList = new ArrayList<HashMap<String, String>>();

		for (HashMap<String, String> dataMap : newServerDataList) {
			dataList.add(dataMap);
		}

		adapter = new SimpleAdapter(getApplicationContext(), dataList,
				R.layout.news_page_list_item, new String[] { "title", "category",
						"dateTime" }, new int[] { R.id.title, R.id.unit, R.id.datetime });

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> widgetMap = (HashMap<String, String>) lv
						.getItemAtPosition(position);

				Intent intent = new Intent(NewsActivity.this, NewsContentActivity.class);

				for (String key : widgetMap.keySet()) {
					intent.putExtra(key, widgetMap.get(key));
				}
				intent.putExtra("dataMap", widgetMap);
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs on background threads. It starts from the cached copy of the requested page and returns
	 * that copy unchanged when offline or when the server read throws; otherwise it returns the
	 * server result.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		if (isPad) {
			// Pads ask for 25 rows. Because size is part of the cache key, pad and phone caches
			// never mix.
			size = 25;
		}
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();

		tempList = readSharedPreferencesData();
		// Reset on every call, and only the catch below sets it, so an offline return counts as
		// success.
		loadFailed = false;

		if (!isNetworkAlive()) {
			// When offline, the cached copy is returned and mainHandler gets code 2000. Under
			// getServerData, CLOSE_PROGRESSBAR is still posted afterwards, so the cached list is
			// shown.
			mainHandler.sendEmptyMessage(2000);

			return tempList;
		}
		try {
			HashMap<String, String> paraMap = new HashMap<String, String>();

			paraMap.put("p", page + "");
			paraMap.put("f", queryType);
			paraMap.put("s", size + "");

			Log.d(TAG + " readServerDataList", "readServerDataList page is :" + page
					+ " and queryType is :" + queryType);

			tempList = serverResource.readServerData(url, paraMap);

			SharedPreferences.Editor editor = sharedData.edit();
			// Cache key example: page 2 of queryType "1" with size 15 gives "NewsActivity-2-1-15".
			// The stored value is paraMap's "result" entry after the read, since the puts above
			// set only p, f and s.
			editor.putString(TAG + "-" + page + "-" + queryType + "-" + size, paraMap.get("result"));
			editor.commit();

		} catch (Exception e) {

			Log.d(TAG, "Exception:" + e.toString());

			loadFailed = true;
			// Posts the retry dialog. The cached list held in tempList is still returned.
			handler.sendEmptyMessage(3000);

		}

		return tempList;
	}

	// 從SharedPreferences中讀取快取的公告資料
	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {

		String tempData = sharedData.getString(TAG + "-" + page + "-" + queryType + "-" + size, "");
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			// An empty or one-character value means there is no cache and yields an empty list.
			// Otherwise the value must be a JSON object whose items array holds objects; each
			// non-null object becomes a map of its keys to trimmed string values, and null entries
			// are skipped. A parse error is logged, and the rows read before it are returned.
			if (tempData.length() > 1) {

				JSONObject initJobj = new JSONObject(tempData);

				JSONArray newsData = initJobj.getJSONArray("items");

				for (int i = 0; i < newsData.length(); i++) {
					data = new HashMap<String, String>();
					if (!newsData.isNull(i)) {

						JSONObject jobj = newsData.getJSONObject(i);

						for (Iterator<String> it = jobj.keys(); it.hasNext();) {
							String key = it.next();

							data.put(key, jobj.getString(key).trim());
						}
						list.add(data);
					}
				}

			}

		} catch (Exception e) {
			Log.d(TAG, "Error:" + e.toString());
		}

		return list;

	}

	// 取出NewData這個key中的收藏資料
	public ArrayList<HashMap<String, String>> readMyData() {

		// Same format and error handling as readSharedPreferencesData, but read from the fixed
		// NewData key, so favorites do not depend on page, tab or size.
		String tempData = sharedData.getString("NewData", "");
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			if (tempData.length() > 1) {

				JSONObject initJobj = new JSONObject(tempData);

				JSONArray MyData = initJobj.getJSONArray("items");

				for (int i = 0; i < MyData.length(); i++) {
					data = new HashMap<String, String>();
					if (!MyData.isNull(i)) {

						JSONObject jobj = MyData.getJSONObject(i);

						for (Iterator<String> it = jobj.keys(); it.hasNext();) {
							String key = it.next();

							data.put(key, jobj.getString(key).trim());
						}
						list.add(data);
					}
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "readMyData Error:" + e.toString());
		}

		return list;

	}

	// 從後端資料庫取得資料
	private class getServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Assigns the shared list on the background thread and only then posts
			// CLOSE_PROGRESSBAR, so the handler reads the list after it is set.
			newServerDataList = readServerDataList();
			handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	private class updateNewsFromServer extends AsyncTask<Integer, Integer, String> {

		private ArrayList<HashMap<String, String>> nextPage;
		private boolean failed;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Reads the next page in the background; onPostExecute appends it to the existing
			// list and asks the handler to rebuild the adapter.
			nextPage = readServerDataList();
			// A failure means the read threw and no cached copy existed. An offline read or an
			// empty page counts as success and appends nothing.
			failed = loadFailed && nextPage.isEmpty();

			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cleared here, on the UI thread, so the scroll listener can start the next load.
			isLoadingData = false;
			if (failed) {
				// Rolls page back so that the next scroll to the bottom asks for the same page
				// again.
				--page;
			} else if (newServerDataList != null) {
				newServerDataList.addAll(nextPage);
				handler.sendEmptyMessage(1004);
			}
		}

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// newServerDataList is null until the first load finishes, so an early onResume does
		// nothing. Later calls refresh the visible list and re-read favorites when that tab is
		// active.
		if (newServerDataList != null) {

			updateAdapter();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Closes any open progress dialog when the screen leaves the foreground.
		progressDialog.dismiss();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// updateNewsFromServer checks for null before appending, so a page that arrives after this
		// point is dropped.
		newServerDataList = null;
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.news_page;
	}

}
