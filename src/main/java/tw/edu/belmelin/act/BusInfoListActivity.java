/*
 * Shows a live list of bus stops for one route and direction, and refreshes their arrival times on
 * a repeating cycle. On creation, the route name, direction and city come from the intent extras.
 * GetBusInfo then reads the list in the background, and the main-thread handler builds the list
 * view from it. The updateTimer runnable ticks once per reflashTime and advances progressBar2; at
 * the end of each period it rereads the data on mutiThread and merges the new times into the
 * existing adapter. The direction button flips goBack and restarts both the read and the timer,
 * while the Map button passes the current list to BusMapV2Activity.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import tw.edu.belmelin.adapter.BusListViewAdapter;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageTool;

public class BusInfoListActivity extends BasicActivity {
	private static final String TAG = BusInfoListActivity.class.getSimpleName();
	private Toast toast;
	private Bundle bundle;
	private ListView lv;
	private TextView titleHeader;
	private SimpleAdapter adapter;
	private ServerResource serverResource;
	private String url;
	private ProgressBar progressBar2;
	private final int CLOSE_PROGRESSBAR = 10;
	private final int CLOSE_TIMER = 20;
	private final int SHOW_TOAST = 30;
	/**
	 * Length of one refresh period in ms; onCreate replaces it with bus_update_period (in seconds)
	 * times 1000.
	 */
	private long delayTime = 45000L; // 45 sec
	private long reflashTime = 1000L; // 1 sec
	/**
	 * Milliseconds elapsed in the current period; reset to 0 when a period ends or the direction
	 * changes.
	 */
	private long currentTime = 0;
	/**
	 * Set on the first tick past the end of a period so that the next tick starts the server read;
	 * the tick in between only shows the toast.
	 */
	private boolean couldReadServer = false;
	/**
	 * activeBusList is the route list handed in by the previous screen and is only used to look up
	 * header text; serverDataList holds the latest stops read from the server and is replaced from
	 * background threads.
	 */
	private ArrayList<HashMap<String, String>> activeBusList,serverDataList;
	private String name = "", goBack = "", cityID = ""; // 路線名稱、去程/回程、cityID

	//讀取資料並顯示內容
	private class GetBusInfo extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the main thread, so the result goes back through handler messages instead
			// of touching views here.
			serverDataList = readServerDataList(); //讀取Server上的資料
			if (serverDataList != null && serverDataList.size() > 0)
				handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			else
				handler.sendEmptyMessage(1013); //無資料
			return "更新完成";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Created on the main thread, so every message is handled there, and each one first dismisses
	 * progressDialog. Code 3000 comes from a failed read and 1013 from an empty one, while the
	 * named codes drive list building, merging and the toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case 3000: //伺服器錯誤
				if (progressBar2.getVisibility() == View.VISIBLE)
					progressBar2.setVisibility(View.GONE);

				// Stops the refresh cycle while the error dialog is open; choosing to reconnect
				// restarts the timer and the read, and cancel leaves it stopped.
				handler.removeCallbacks(updateTimer); 	//拔除Timer
				new AlertDialog.Builder(BusInfoListActivity.this)
				.setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						progressDialog.show();
						handler.removeCallbacks(updateTimer); 	//拔除Timer
						handler.postDelayed(updateTimer, reflashTime);	//更新 Timer
						new GetBusInfo().execute(1000);
					}}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {}}).show();
				break;
			case 1013: //無資料
				if (progressBar2.getVisibility() == View.GONE)
					progressBar2.setVisibility(View.VISIBLE);
				progressDialog.dismiss();
				break;
			case CLOSE_PROGRESSBAR: //選單內容改變
				if (progressBar2.getVisibility() == View.GONE)
					progressBar2.setVisibility(View.VISIBLE);
				showList();
				break;
			case CLOSE_TIMER:	//Timer結束更新
				notifyAdapterData();//更新資料
				Log.d(TAG,"CLOSE_TIMER");
				break;
			case SHOW_TOAST:
				toast.show();//顯示Toast
				break;
			}
			super.handleMessage(msg);
		}
	};
	private Runnable updateTimer = new Runnable() { //TimerTakst
		public void run() {
			// With delayTime 45000 and reflashTime 1000, the tick at currentTime 45000 gives i =
			// 100, and i first exceeds 100 at 46000 (i = 102); progressBar2's max of 110 lets it
			// show that overshoot.
			int i = (int) (currentTime * 100L / delayTime);
			progressBar2.setProgress(i); //循環跑進度條(判別在Timer結束前更新完,否則顯示更新中)
			currentTime += reflashTime;	//更新時間
			// The first tick past 100 shows the toast and arms couldReadServer; the following tick
			// (i = 104 in the example) starts the read and resets the period. CLOSE_TIMER is sent
			// here right away and again by mutiThread after the read, so the merge runs once with
			// the old list and once with the new one.
			if (i > 100 && couldReadServer) { //進度條結束
				couldReadServer = false;
				new Thread(mutiThread).start();//開啟此Thread 選單內容改變
				Log.d(TAG,"updateTimer");
				currentTime = 0;
				handler.sendEmptyMessage(CLOSE_TIMER);//Timer結束
			} else if (i > 100 && currentTime > 0) {	//Timer 未結束
				handler.sendEmptyMessage(SHOW_TOAST);//顯示訊息
				couldReadServer = true;
			}
			// Reposting itself keeps the cycle going until removeCallbacks runs in onPause,
			// onDestroy, the error case or a direction change.
			handler.postDelayed(this, reflashTime);	//再次執行
		}
	};
	private Runnable mutiThread = new Runnable() {	//選單內容改變
		public void run() {//讀取Server端資料
			serverDataList = readServerDataList();
			handler.sendEmptyMessage(CLOSE_TIMER);
		}
	};

	protected int getLayoutId() {
		return R.layout.bus_list_page;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();		//取得傳入資料
		url = getResources().getString(R.string.URL_BUS_STOP); //外層網址
		serverResource = ServerResource.getInstance(getApplicationContext()); //讀取資料
		setTitle(bundle.getString("nickname"));	//Title路名
		lv = (ListView) findViewById(R.id.busListView);	//路線清單
		progressBar2 = (ProgressBar) findViewById(R.id.progressbar2);
		progressBar2.setProgress(0);
		progressBar2.setMax(110);
		toast = Toast.makeText(BusInfoListActivity.this, "資料更新中...",Toast.LENGTH_SHORT);  //Toast
		toast.setGravity(Gravity.TOP, 0, 150);

		activeBusList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
		titleHeader = (TextView) findViewById(R.id.title);	//自訂Title文字
		titleHeader.setText(bundle.getString("fromTo"));
		titleHeader.setTextColor(Color.WHITE);	//文字顏色
		name = bundle.getString("name");	//從哪條路線進入
		goBack = bundle.getString("goBack");
		cityID = bundle.getString("cityID");

		progressDialog.show();
		new GetBusInfo().execute(1000);
		handler.removeCallbacks(updateTimer);
		// delayTime is set before the timer is posted, so the first period already uses the
		// configured length.
		delayTime = Long.valueOf(getResources().getString(R.string.bus_update_period)) * 1000L;
		handler.postDelayed(updateTimer, reflashTime);
		initBtn();
		
	}
	/**
	 * Rebuilds the adapter around serverDataList, so later merges in notifyAdapterData edit the
	 * maps of whichever list is current at this moment.
	 */
	private void showList() {
		adapter = new BusListViewAdapter(getApplicationContext(),
				serverDataList,
				isPad ? R.layout.bus_list_item_pad : R.layout.bus_list_item_phone, //取得pad、phone訊息檔
				new String[] { "name", "time", "pic", "pic" }, //選單資訊
					new int[] { R.id.title, R.id.content, R.id.imageView01,	R.id.imageView02 });
		lv.setAdapter(adapter);
	}
	private void setHeaderTitle() {
		// If several entries match, the last one's fromTo wins; no match leaves the header
		// unchanged.
		for (HashMap<String, String> hashMap : activeBusList) {
			if (hashMap.get("name").equals(name)
					&& hashMap.get("goBack").equals(goBack)) {
				titleHeader.setText(hashMap.get("fromTo"));
			}
		}
	}
	//定制Btn
	private void initBtn() {
		// MAP
		Button btLeftButton = (Button) findViewById(R.id.btFunctionR1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageTool
				.dip2px(this, 50), ImageTool.dip2px(this, 40)); 
		params.topMargin = ImageTool.dip2px(this, 5);
		btLeftButton.setLayoutParams(params);
		btLeftButton.setVisibility(View.VISIBLE); 
		btLeftButton.setBackgroundResource(R.drawable.year_search_btn);  //Button圖片
		btLeftButton.setText("Map");
		btLeftButton.setTextColor(Color.WHITE);
		btLeftButton.setOnClickListener(new View.OnClickListener() { //Btn事件 
			public void onClick(View v) {	//Btn執行Click
				
				Intent intent = new Intent().setClass(getApplicationContext(), BusMapV2Activity.class);
				intent.putExtra("serverDataList", serverDataList);
				intent.putExtra("nickname",bundle.getString("nickname") + " "+ titleHeader.getText());
				
				if (serverDataList != null && serverDataList.size() > 0)
					startActivity(intent);
			}
		});

		// 回\返
		final Button btRightButton = (Button) findViewById(R.id.btFunction);
		params = new LinearLayout.LayoutParams(ImageTool
				.dip2px(this, 50), ImageTool.dip2px(this, 40)); 
		params.topMargin = ImageTool.dip2px(this, 5);
		params.rightMargin = ImageTool.dip2px(this, 5);
		btRightButton.setLayoutParams(params);
		btRightButton.setVisibility(View.VISIBLE);
		btRightButton.setBackgroundResource(R.drawable.year_search_btn);
		// The label names the opposite direction: with goBack "bk" it reads 去程, otherwise 回程.
		btRightButton.setText("bk".equals(goBack) ? "去程" : "回程");
		btRightButton.setTextColor(Color.WHITE);
		btRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btRightButton.setText(btRightButton
						.getText().toString().equals("回程") ? "去程" : "回程");
				// Any value other than "bk", including "go" or a missing extra, becomes "bk".
				goBack = "bk".equals(goBack) ? "go" : "bk";
				setHeaderTitle();
				progressDialog.show();
				new GetBusInfo().execute(1000);
				handler.removeCallbacks(updateTimer); 	//拔除Timer
				// Resetting currentTime gives the new direction a full period before its next
				// automatic refresh.
				currentTime = 0;
				handler.postDelayed(updateTimer, reflashTime);	//更新 Timer
			}
		});
	}
	private void notifyAdapterData() {
		// With an empty or not-yet-built adapter there is nothing to merge into, so the list is
		// rebuilt from serverDataList instead.
		if (adapter == null || adapter.getCount() == 0) { //如果adapter未定義則顯示清單資料
			showList();
			return;
		}
		// For each shown item, every server entry with the same voiceNo copies its time over;
		// stops absent from the new data keep their old time, and new stops are not added.
		for (int i = 0; i < adapter.getCount(); i++) {//跑迴圈取得Time
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
			for (int j = 0; j < serverDataList.size(); j++) {//判別voiceNo 更新為最新資料 Time
				HashMap<String, String> serverItem = serverDataList.get(j);
				if (item.get("voiceNo").equals(serverItem.get("voiceNo"))) {
					item.put("time", serverItem.get("time"));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Synchronized because GetBusInfo and mutiThread can both call it from background threads; it
	 * queries serverResource with the route name as id plus the current direction. Without network
	 * it sends 2000 to mainHandler and returns an empty list; on any exception it sends 3000 to
	 * handler and returns the empty list created before the try.
	 */
	private synchronized ArrayList<HashMap<String, String>> readServerDataList() {
		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}

		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		try {
			HashMap<String, String> parameter = new HashMap<String, String>();
			List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
			parameter.put("id", name);
			parameter.put("goBack", goBack);
			dataList = serverResource.readServerData(url, parameter);
		} catch (Exception e) { //若讀取資料Exception 有問題
			Log.d(TAG,"Exception:"+e.toString());
			handler.sendEmptyMessage(3000);
		}
		return dataList;
	}
	
	//取消Timer
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		handler.removeCallbacks(updateTimer);
		super.onDestroy();
	}
	//設定Timer
	protected void onResume() {
		Log.d(TAG,"onResume");
		// Removing first keeps a single updateTimer chain, since onCreate has already posted one
		// before onResume runs.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, reflashTime);
		super.onResume();
	}
	//停用Timer
	protected void onPause() {
		Log.d(TAG,"onPause");
		handler.removeCallbacks(updateTimer);
		super.onPause();
	}
}
