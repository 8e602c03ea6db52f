/*
 * Shows stations from a server list on a Google map as pins with drawn text, reloading the list
 * every 30 seconds while the screen is resumed. onCreate sets up the loading dialog and window and
 * requests the map. onMapReady configures the map, then GetServerData loads the list off the main
 * thread and posts CLOSE_PROGRESSBAR, whose handler draws the markers and centers the camera.
 * updateTimer repeats the load on a new thread and posts CLOSE_TIMER, which only redraws.
 * serverDataList is shared by these threads and the handlers, and load failures post 2000 or 3000
 * to open dialogs.
 */
package tw.edu.belmelin.act;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageTool;

import pub.devrel.easypermissions.EasyPermissions;

public class TrafficBikeMapV2Activity extends FragmentActivity implements OnMapReadyCallback {
	private final static String TAG = TrafficBikeMapV2Activity.class.getSimpleName();

	/**
	 * Message codes for handler: CLOSE_PROGRESSBAR follows a full load and also moves the camera,
	 * CLOSE_TIMER follows a timer reload and only redraws.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	private final int CLOSE_TIMER = 20;

	private GoogleMap mGoogleMap;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	private Drawable marker;
	private Drawable carMarker;
	private String url;
	private String currentLocale;

	/**
	 * 30000 ms = 30 s between reloads; the first timer reload also waits this long after onResume.
	 */
	private long delayTime = 30000;
	private Handler handler;
	protected Handler mainHandler;
	/**
	 * Runs on handler's thread, so the load goes to a new thread to keep the network call off it.
	 * It reposts itself straight away, so reloads start every 30 s whether or not the previous one
	 * has finished.
	 */
	private Runnable updateTimer = new Runnable() {
		public void run() {

			new Thread(new Runnable() {
				public void run() {
					serverDataList = readServerDataList();
					handler.sendEmptyMessage(CLOSE_TIMER);
				}
			}).start();

			Log.d(TAG, "updateTimer");
			handler.postDelayed(this, delayTime);
		}
	};

	/**
	 * Handlers created here bind to the looper of the thread that constructs the activity, and
	 * their handleMessage code touches the dialog and map on that thread.
	 */
	public TrafficBikeMapV2Activity() {
		// 關閉讀取中視窗並處理結果
		handler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				// Every message dismisses the loading dialog first, including CLOSE_TIMER when the
				// dialog is not showing.
				progressDialog.dismiss();
				switch (msg.what) {
				case CLOSE_TIMER:
					showPoi();
					Log.d(TAG, "CLOSE_TIMER");
					break;
				case CLOSE_PROGRESSBAR:

					// Markers are drawn before the camera moves. Each CLOSE_PROGRESSBAR (first
					// load and every Retry) recenters on the fixed point at zoom 16.
					showPoi();
					
					// 將預設座標設為地圖中心點
					LatLng home = new LatLng(Double.parseDouble("22.645581"),
							Double.parseDouble("120.310318"));
					
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(home));
					mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));

					break;
				case 1013:
					progressDialog.dismiss();
					break;
				// Posted from readServerDataList when the server read throws. GetServerData then
				// still posts CLOSE_PROGRESSBAR with an empty list, which keeps the old markers
				// and recenters. Timer reloads stop here, and Retry runs one more load; the timer
				// restarts only on the next onResume.
				case 3000:
					handler.removeCallbacks(updateTimer);
					new AlertDialog.Builder(TrafficBikeMapV2Activity.this).setTitle(
							currentLocale.equals("en") ? "Network Error"
									: "目前連線錯誤").setMessage(
							currentLocale.equals("en") ? "Please Retry"
									: "選擇重新連線或取消連線").setPositiveButton(
							currentLocale.equals("en") ? "Retry" : "重新連線",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									progressDialog.show();
									new GetServerData()
											.execute(1000);
								}
							}).setNegativeButton(
							currentLocale.equals("en") ? "Cancell" : "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
					break;
				}
				super.handleMessage(msg);
			};
		};
	
		mainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Posted when there is no active network. The timer keeps running, so while
				// offline and resumed this dialog can appear again every 30 s.
				case 2000:
					new AlertDialog.Builder(TrafficBikeMapV2Activity.this)
							.setIcon(android.R.drawable.ic_menu_upload)
							.setTitle(
									currentLocale.equals("en") ? "Alert"
											: "貼心小提示")
							.setMessage(
									currentLocale.equals("en") ? "NetWork Error"
											: "目前無法連上網路")
							.setPositiveButton(
									currentLocale.equals("en") ? "NetWork Setting"
											: "設定網路",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											progressDialog.show();
											Intent intent = new Intent(
													Settings.ACTION_WIRELESS_SETTINGS);
											startActivity(intent);
											// startActivity returns at once, so the dialog is
											// hidden as soon as the settings screen is requested.
											progressDialog.hide();
										}// onClick
							}).setNegativeButton(
									currentLocale.equals("en") ? "Cancell"
											: "取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}// onClick
									}).show();
					break;
				}// switch
			}// handleMessage
		};// Handler
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate start");
		super.onCreate(savedInstanceState);

		// Every text choice in this class compares this value with "en"; anything else gets the
		// Chinese strings.
		currentLocale = getResources().getString(R.string.app_locale);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
		progressDialog.setTitle(currentLocale.equals("en") ? "Loading.."
				: "讀取中...");
		progressDialog.setMessage(currentLocale.equals("en") ? "Please wait"
				: "請稍候");
		progressDialog.setCancelable(false);

		// Not cancelable and indeterminate, so only the dismiss in handler closes it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminate(true);

		// 標題使用客製化
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title feature must be requested before setContentView, and its layout is
		// given by setFeatureInt only after it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.safety_map_page_v2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.iphone_title);
		bundle = getIntent().getExtras();
		// 標題列文字
		((TextView) findViewById(R.id.title_txt)).setText(getResources()
				.getString(R.string.traffic_icon_title3));
		
		// wraning marker
		marker = getResources().getDrawable(R.drawable.needle03);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		
		// car marker
		carMarker = getResources().getDrawable(R.drawable.bus_08);
		carMarker.setBounds(0, 0, carMarker.getIntrinsicWidth(),
				carMarker.getIntrinsicHeight());

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady runs later. mGoogleMap stays null until then, which is why the first load
		// starts there and not here.
		mapFragment.getMapAsync(this);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap){
		mGoogleMap = googleMap;
		// Only with location permission: without it the map throws a SecurityException.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
		
		mGoogleMap
		.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			public void onInfoWindowClick(Marker marker) {
				Intent intent;
				HashMap<String, String> poiData = null;
				// Linear search: the marker title is the Chinese or English name depending on
				// locale, so both are compared. The first match wins, and with no match nothing
				// opens.
				for (HashMap<String, String> temp : serverDataList) {

					if (temp.get("cbikeStationName").equals(marker.getTitle())
							|| temp.get("cbikeStationEName").equals(
									marker.getTitle())) {
						poiData = temp;
						intent = new Intent(TrafficBikeMapV2Activity.this,
								PoiContentActivity.class);
						intent.putExtra("title",
								poiData.get("cbikeStationName"));
						// Both imageUrl and image get cbikeStationMap, falling back to
						// cbikeStationPic3 when that field is the empty string.
						intent.putExtra(
								"imageUrl",
								poiData.get("cbikeStationMap").equals("") ? poiData
										.get("cbikeStationPic3")
										: poiData.get("cbikeStationMap"));
						intent.putExtra(
								"image",
								poiData.get("cbikeStationMap").equals("") ? poiData
										.get("cbikeStationPic3")
										: poiData.get("cbikeStationMap"));
						intent.putExtra("description",
								poiData.get("cbikeStationAddress"));
						intent.putExtra("latitude",
								poiData.get("cbikeStationLatitude"));
						intent.putExtra("longitude",
								poiData.get("cbikeStationLongitude"));
						startActivity(intent);
						break;
					}
				}

			}
		});

		
		// Read before the first load because readServerDataList sends requests to this url.
		url = getResources().getString(R.string.URL_BIKE_DATA);
		
		progressDialog.show();
		new GetServerData().execute(1000);
	}

	/**
	 * Static helper that reports whether the GPS location provider is enabled for the given
	 * context.
	 */
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	private void showPoi() {
		// The map is cleared only when the new list has entries, so an empty reload leaves the
		// previous markers in place.
		if (serverDataList != null && serverDataList.size() > 0) {
			mGoogleMap.clear();
		}
		HashMap<String, String> temp;
		MarkerOptions markerOptions;
		for (int i = 0; i < serverDataList.size(); i++) {
			temp = serverDataList.get(i);
			markerOptions = new MarkerOptions();
			// Latitude and longitude arrive as strings and must parse with Double.parseDouble.
			markerOptions.position(new LatLng(Double.parseDouble(temp
					.get("cbikeStationLatitude")), Double.parseDouble(temp
					.get("cbikeStationLongitude"))));
			// The pin shows the locale's name plus cbikeStationNumber and cbikeStationEmpytSeat
			// joined by a slash (12 and 8 give "12/8"), the same text as the snippet.
			markerOptions.icon(GetCustomBitmapDescriptor(currentLocale
					.equals("en") ? temp.get("cbikeStationEName") : temp
					.get("cbikeStationName"), temp.get("cbikeStationNumber")
					+ "/" + temp.get("cbikeStationEmpytSeat")));
			markerOptions.title(currentLocale.equals("en") ? temp
					.get("cbikeStationEName") : temp.get("cbikeStationName"));
			markerOptions.snippet(temp.get("cbikeStationNumber") + "/"
					+ temp.get("cbikeStationEmpytSeat"));
			
			// 設置一些marker圖片和地址等相關資訊
			mGoogleMap.addMarker(markerOptions);
		}
	}

	private BitmapDescriptor GetCustomBitmapDescriptor(String info1,
			String info2) {

		// 取得Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rec = new Rect();
		// Bounds are measured before any setTextSize, at the default size, and only for info1; the
		// second line's vertical position uses them.
		paint.getTextBounds(info1, 0, info1.length(), rec);

		// Copied to a mutable ARGB_8888 bitmap because Canvas can only draw onto a mutable bitmap.
		Bitmap b = BitmapFactory.decodeResource(getResources(),
				R.drawable.annotation_pin)
				.copy(Bitmap.Config.ARGB_8888, true);

		// 取得繪圖範圍
		float strWidth = b.getWidth() / 10f;
		float strHeight = b.getHeight() / 3f;
		
		float strWidth2 = b.getWidth() / 3f;
		// rec.top is negative (above the baseline), so subtracting it moves down. With height 90,
		// rec.height 12 and rec.top −9 this gives 39 + 9 = 48, at x = 100/3 ≈ 33.3.
		float strHeight2 = (b.getHeight() - rec.height()) / 2f
				- rec.top;

		Canvas canvas = new Canvas(b);

		paint.setColor(Color.RED);
		paint.setTextSize(ImageTool.dip2px(this, 12f));
		canvas.drawText(info1, strWidth, strHeight, paint);

		paint.setColor(Color.BLACK);
		paint.setTextSize(ImageTool.dip2px(this, 10f));
		canvas.drawText(info2, strWidth2, strHeight2, paint);

		BitmapDescriptor description = BitmapDescriptorFactory
				.fromBitmap(b);

		return description;
	}

	/**
	 * Assigned whole from the GetServerData worker and timer threads, and read on the main thread
	 * by showPoi and the info window listener.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;
	private class GetServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The list is replaced before CLOSE_PROGRESSBAR is posted, so the handler draws the
			// new data. The returned string is not used by onPostExecute.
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
	 * Returns an empty list when offline (after posting 2000) or when readServerData throws (after
	 * posting 3000, keeping the initial empty list). Otherwise it returns the server's rows,
	 * requested with an empty parameter map.
	 */
	private ArrayList<HashMap<String, String>> readServerDataList() {
		ServerResource serverResource = ServerResource
				.getInstance(getApplicationContext());
		ArrayList<HashMap<String, String>> serverData = new ArrayList<HashMap<String, String>>();

		if (!isNetworkAlive()) {
			mainHandler.sendEmptyMessage(2000);
			return new ArrayList<HashMap<String, String>>();
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			serverData = serverResource.readServerData(url, params);
		} catch (Exception e) {
			handler.sendEmptyMessage(3000);
		}
		return serverData;
	}
	
	private boolean isNetworkAlive() {
		ConnectivityManager cnntMgr = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cnntMgr.getActiveNetworkInfo();
		// No active network at all counts as offline; otherwise the network's isAvailable flag
		// decides.
		if (info == null) {
			return false;
		}
		
		return info.isAvailable();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Removes only pending timer posts; a reload thread already running still posts
		// CLOSE_TIMER.
		handler.removeCallbacks(updateTimer);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Removing first keeps repeated resumes from stacking two timer chains.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, delayTime);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Pausing stops the cycle, and onResume restarts it with a full 30 s delay.
		handler.removeCallbacks(updateTimer);
		super.onPause();
	}

}
