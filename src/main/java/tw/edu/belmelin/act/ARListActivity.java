/*
 * Lists points of interest for the chosen category, sorted by distance from the device, and
 * updates each row's direction from the orientation sensor. With no launch extras, the screen
 * builds its tabs and fetches the list on an AsyncTask. That task first reads the cached JSON from
 * preferences, replaces it with server data on success, caches the new response, and posts a
 * message code to the handler. The handler then rebuilds the list and re-registers the sensor.
 * With extras, the passed list and category are reused instead. Tabs change the type and rebuild
 * the list; the AR and map buttons pass the full list and type onward and finish this screen.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.adapter.ARListViewAdapter;
import tw.edu.belmelin.facade.GPSFacade;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.SystemInfoTool;

public class ARListActivity extends Activity {
	private static final String TAG = "ARListActivity";

	private final int WORK_UPDATE = 1001;
	private SensorManager sensorManager;
	private GPSFacade gpsFacade;
	private ListView lv;
	private Bundle bundle;
	private SimpleAdapter adapter;
	/**
	 * kmFormatter is used only above 1000 m and gives one decimal (1534 m becomes '1.5');
	 * mFormatter rounds to whole metres (999.6 becomes '1000').
	 */
	private DecimalFormat kmFormatter = new DecimalFormat(".0");
	private DecimalFormat mFormatter = new DecimalFormat("#");
	/**
	 * Holds every POI of every category; showList filters it by type into a fresh list on each
	 * call.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;
	/**
	 * Holds the current category as a tag value from queryTypeAry; 6 belongs to the first tab.
	 */
	private int type = 6;
	private boolean frontCam;
	private boolean rearCam;
	private int[] listbg = { R.drawable.poi_list_bg, R.drawable.poi_list_bg };

	/**
	 * Parallel to queryNameAry: tab i shows queryNameAry[i] and carries queryTypeAry[i] as its
	 * tag, so a tab's position and its type differ (type 0 is tab 1).
	 */
	private int[] queryTypeAry = { 6, 0, 1, 2, 3, 4, 5 };
	private String[] queryNameAry = { "校園地標", "食", "衣", "住", "行", "育", "樂" };

	private boolean isSensorExist = true;
	// the orientation listener is registered only between onResume and onPause
	private boolean resumed;

	private TabLayout mTablayout;
	private boolean isPad = false;
	private String[] queryEnNameAry = { "  Landmark  ", "  Dining  ",
			"  Clothing  ", "  Housing  ", "  Transportation  ",
			"  Learning  ", "  Recreation  " };

	/**
	 * Built on the main thread, so showList and the dialog run on the UI thread even though the
	 * codes are sent from the AsyncTask's background thread. WORK_UPDATE means data was found,
	 * 1013 means the list was empty or null, and 3000 means the server read threw an exception.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WORK_UPDATE:
				showList();
				if (resumed)
				sensorManager.registerListener(
						sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_NORMAL);
				break;
			case 1013:
				showList();
				if (resumed)
				sensorManager.registerListener(
						sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_NORMAL);
				break;
			// On a failed read, getPoi sends 3000 first and doInBackground then sends WORK_UPDATE
			// or 1013, so the list is rebuilt twice.
			case 3000:
				showList();
				if (resumed)
				sensorManager.registerListener(
						sensorEventListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_NORMAL);
				// none when the screen has been left for the AR or map view
				if (!isFinishing())
				new AlertDialog.Builder(ARListActivity.this)
						.setIcon(android.R.drawable.ic_menu_upload)
						.setTitle("目前連線錯誤")
						.setMessage("選擇重新連線或取消連線")
						.setPositiveButton("重新連線",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Retry starts a new task, which again reports its outcome
										// through these same codes.
										new GetPoiFromServer()
												.execute(100);

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private SharedPreferences sharedData;

	/** 感測器監聽器 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		// Records the time of the last handled update; events within 500 ms of it are dropped, so
		// rows are recomputed at most about twice a second.
		long time = new Date().getTime();

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION
					&& adapter != null) {
				long eventDate = new Date().getTime();
				if (eventDate - time <= 500) {
					return;
				}
				synchronized (this) {
					double compassDegree = event.values[0];
					for (int i = 0; i < adapter.getCount(); i++) {
						HashMap<String, String> map = (HashMap<String, String>) adapter
								.getItem(i);
						// The row angle is the compass heading minus the POI bearing 'aa' stored
						// by showList. For example, heading 90 and bearing 30 give 60, and heading
						// 10 and bearing 170 give -160, with no wrapping applied.
						double aa = compassDegree
								- Double.valueOf(map.get("aa").toString());
						map.put("angle", aa + "");
					}
					adapter.notifyDataSetChanged();
					time = eventDate;
				}

			}
		}
	};// end of sensorEventListener

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		// This must run before checkBundle, because createTab1 reads queryNameAry when it adds the
		// tabs.
		if (getResources().getString(R.string.app_locale).equals("en"))
			queryNameAry = queryEnNameAry;

		sharedData = getSharedPreferences("Data", 0);
		bundle = getIntent().getExtras();
		lv = (ListView) findViewById(R.id.arListView);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		isSensorExist = SystemInfoTool.chechkSensor(this);
		isPad = SystemInfoTool.isPad(this);
		gpsFacade = GPSFacade.getInstance(getApplicationContext());
		// Without a location fix the screen closes at once, and the return stops the buttons, tabs
		// and fetch from being set up.
		if (gpsFacade.getLocation() == null) {
			Toast toast = Toast.makeText(this,
					"無法取得GPS資料,請確定GPS及網路已開啟", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
			return;
		}

		// 初始化功能按鈕
		initFunctionBtn();

		checkBundle();

		((TextView) findViewById(R.id.title)).setText(getResources().getString(
				R.string.icon_title_school));
	}

	/**
	 * 確認從哪一個activity傳來
	 */
	private void checkBundle() {
		// No extras means a fresh start: tabs are built first and the list is filled when the
		// task's message arrives. With extras, the caller's list and type are reused without a
		// fetch.
		if (bundle == null) {
			Log.d(TAG, "bundle is null and go to UpdatePoiFromServer");
			createTab1();
			new GetPoiFromServer()
					.execute(100);
		} else {
			Log.d(TAG, "bundle is not null and go to showList method");
			// A missing 'type' key reads as 0.
			type = bundle.getInt("type");
			serverDataList = (ArrayList<HashMap<String, String>>) bundle
					.getSerializable("serverDataList");
			createTab1();
			showList();
			// The tab is selected in a post so it runs once the TabLayout is ready. Choosing a tab
			// other than the current one fires onTabSelected, which rebuilds the same list a
			// second time.
			mTablayout.post(new Runnable() {
				@Override
				public void run() {
					mTablayout.getTabAt(getTypeBtnIndex(type)).select();
				}
			});
		}
	}

	/**
	 * 新增頁籤
	 */
	private void createTab1() {
		mTablayout = (TabLayout) findViewById(R.id.tab);
		for (int i = 0; i < queryNameAry.length; i++) {
			mTablayout.addTab(mTablayout.newTab().setText(queryNameAry[i])
					.setTag(queryTypeAry[i]));
		}
		mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				Log.d(TAG, "createTab1 tab pos is " + tab.getPosition());
				// The tag set in the loop above is the type from queryTypeAry, read back through
				// its string form.
				type = Integer.parseInt(tab.getTag() + "");
				showList();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

	}

	/**
	 * 依照傳型別來選擇button
	 * 
	 * @param type
	 *            : int in 0~6
	 */
	private int getTypeBtnIndex(int type) {
		Log.d(TAG, "type is " + type);
		// Maps a type back to its tab position, for example type 2 gives index 3; any type not in
		// the array falls back to the first tab.
		for (int i = 0; i < queryTypeAry.length; i++) {
			if (queryTypeAry[i] == type)
				return i;
		}
		return 0;
	}

	/**
	 * 初始化功能按鈕
	 */
	private void initFunctionBtn() {
		Button listBtn = (Button) findViewById(R.id.ar_list_icon);
		listBtn.setBackgroundResource(R.drawable.ar_list_icon_selected);
		Button aRBtn = (Button) findViewById(R.id.ar_view_icon);
		Button mapBtn = (Button) findViewById(R.id.ar_map_icon);

		checkCamera();
		// The AR entry is hidden unless the device reports a rear camera and the sensor check
		// passed.
		if (!rearCam || !isSensorExist)
			((RelativeLayout) findViewById(R.id.ar_view_layout))
					.setVisibility(View.GONE);

		// Both buttons hand the whole unfiltered list and the current type to the next screen,
		// under the same keys checkBundle reads, and then finish this one.
		aRBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ARListActivity.this,
						ARViewActivity.class);
				intent.putExtra("serverDataList", serverDataList);
				intent.putExtra("type", type);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();
			}
		});
		mapBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ARListActivity.this,
						ARMapV2Activity.class);
				intent.putExtra("serverDataList", serverDataList);
				intent.putExtra("type", type);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
				finish();
			}
		});

	}

	public void checkCamera() {
		Log.d(TAG, "checkCamera is start ");
		PackageManager pm = getPackageManager();
		frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		Log.d(TAG, "frontCam is " + frontCam + " and " + "rearCam is "
				+ rearCam);

	}

	private void showList() {
		// This listener is set before the early return, so rows keep a click handler even when no
		// new data is shown.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, String> remark = (HashMap<String, String>) lv
						.getItemAtPosition(position);
				Intent intent = new Intent(ARListActivity.this,
						PoiContentActivity.class);
				for (String key : remark.keySet()) {
					intent.putExtra(key, remark.get(key));
				}
				startActivity(intent);
			}
		});

		Log.d(TAG, "showList type is " + type);
		// With no data, any adapter from an earlier call stays on screen unchanged.
		if (serverDataList == null || serverDataList.size() == 0)
			return;

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		// 在serverDataList裡存放從server抓下來的所有POI，把type相同的POI都存入data中
		for (HashMap<String, String> map : serverDataList) {
			// Each POI must have a numeric 'type'; a missing or non-numeric value throws
			// NumberFormatException here.
			int dataType = Integer.parseInt(map.get("type"));
			if (type == dataType)
				data.add(map);
		}

		// Starts from the school-door coordinates in resources and switches to the device fix when
		// one exists.
		double phoneLatitude = Double.valueOf(getResources().getString(
				R.string.school_door_latitude));
		double phoneLongitude = Double.valueOf(getResources().getString(
				R.string.school_door_longitude));
		Location location = gpsFacade.getLocation();
		if (location != null) {
			phoneLatitude = location.getLatitude();
			phoneLongitude = location.getLongitude();
		}

		for (int i = 0; i < data.size(); i++) {
			HashMap<String, String> map = data.get(i);
			float[] result = new float[2];

			// 計算與POI的距離及相對正北方的方位角
			Location.distanceBetween(phoneLatitude, phoneLongitude,
					Double.parseDouble((String) map.get("latitude")),
					Double.parseDouble((String) map.get("longitude")), result);
			// distanceBetween fills result[0] with metres and result[1] with the initial bearing
			// in degrees; the bearing is kept as 'aa' for the sensor listener.
			map.put("aa", result[1] + "");
			double d = result[0];
			String unit;
			// For example, 1534 m shows as '1.5km', while exactly 1000 m stays '1000m' because the
			// test is strict.
			if (d > 1000)
				unit = kmFormatter.format(d / 1000);
			else
				unit = mFormatter.format(d);
			// 'distance' keeps the raw metres for sorting, and 'angle' starts at 0 until the next
			// sensor update.
			map.put("distance", d + "");
			map.put("d", unit + (d > 1000 ? "km" : "m"));
			map.put("angle", "0");
		}

		// Sorts nearest first; Collections.sort is stable, so POIs at equal distance keep their
		// server order.
		Collections.sort(data, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> h1,
					HashMap<String, String> h2) {
				return Double.compare(Double.parseDouble(h1.get("distance")),
						Double.parseDouble(h2.get("distance")));
			}
		});

		// The keys 'title', 'pic' and 'd' fill the title, image and distance views, in that order.
		adapter = new ARListViewAdapter(this.getApplicationContext(), data,
				R.layout.ar_list_item_pad, new String[] { "title", "pic",
						"d" },

				new int[] { R.id.title, R.id.imageView, R.id.distance
				});

		((ARListViewAdapter) adapter).setListbg(listbg);
		((ARListViewAdapter) adapter).setSensorExit(isSensorExist);
		lv.setAdapter(adapter);
		gpsFacade.addToUpdateARList(adapter, data, true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				HashMap<String, String> remark = (HashMap<String, String>) lv
						.getItemAtPosition(position);
				Intent intent = new Intent(ARListActivity.this,
						PoiContentActivity.class);
				for (String key : remark.keySet()) {
					intent.putExtra(key, remark.get(key));
				}
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume sensorMan.registerListener");
		// Registered here and removed in onPause. The handler re-registers the listener only while
		// resumed is true, and resumed is set just below.
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
		// Location updates are requested from both GPS and network at 100 ms and 1 m, and removed
		// in onPause and again in onDestroy.
		gpsFacade.requestGPSLocationUpdates(100L, 1.0F);
		gpsFacade.requestNetworkLocationUpdates(100L, 1.0F);
		resumed = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause:sensorMan.unregisterListener");
		sensorManager.unregisterListener(sensorEventListener);
		gpsFacade.removeUpdates();
		resumed = false;
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sensorManager != null) {
			Log.d(TAG, "onDestroy:sensorMan.unregisterListener");
			sensorManager.unregisterListener(sensorEventListener);
		}
		gpsFacade.removeUpdates();

	}

	private class GetPoiFromServer extends
			AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs on the background thread and assigns the shared field; showList reads it on the
			// UI thread once the handler message arrives.
			serverDataList = getPoi();
			if (serverDataList != null && serverDataList.size() > 0) {// 取得Poi資料
				handler.sendEmptyMessage(WORK_UPDATE);
			} else {
				handler.sendEmptyMessage(1013);
			}
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}// end of GetPoiFromServer

	/** get poi data from server */
	private ArrayList<HashMap<String, String>> getPoi() {
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		// The list starts as the cached response, so a failed server read still returns the last
		// saved list.
		dataList = readSharedPreferencesData();
		Log.d(TAG, "readPOI from server");
		
		ServerResource serverRes = ServerResource
				.getInstance(this.getApplicationContext());
		try {
			HashMap<String, String> remark = new HashMap<String, String>();
			// On success, the server list replaces the cached one, and the 'result' text left in
			// remark is saved under TAG for the next start.
			dataList = serverRes.readServerData(
					getResources().getString(R.string.URL_POI),
					remark);
			Log.d(TAG, "result is :" + remark.get("result"));
			SharedPreferences.Editor editor = sharedData.edit();
			editor.putString(TAG, remark.get("result"));
			editor.commit();
		} catch (Exception e) {
			// Any failure posts 3000 for the retry dialog but still returns the cached list.
			handler.sendEmptyMessage(3000);
		}
		return dataList;
	}

	public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
		// Expects a JSON object with an 'items' array; each non-null entry becomes a map of
		// trimmed string values. An empty or one-character cache yields an empty list, and a parse
		// error stops parsing and returns the entries read so far.
		String strServerData = this.sharedData.getString(TAG, "");
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try {
			if (strServerData.length() > 1) {
				JSONObject jsonObj = new JSONObject(strServerData);
				JSONArray jsonArray = jsonObj.getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> remark = new HashMap<String, String>();
					if (!jsonArray.isNull(i)) {
						JSONObject item = jsonArray.getJSONObject(i);
						Iterator<?> it = item.keys();
						while (it.hasNext()) {
							String key = it.next().toString();
							remark.put(key,
									item.getString(key).trim());
						}
						result.add(remark);
					}
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, "Error:" + ex.toString());
		}
		return result;
	}

	/**
	 * Subclasses may return another layout, but it must contain every view id this class looks up.
	 */
	protected int getLayoutId() {
		return R.layout.ar_list_page_phone_v2;
	}

}
