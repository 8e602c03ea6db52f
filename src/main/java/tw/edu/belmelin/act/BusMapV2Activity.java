/*
 * Shows the stops of one bus route as markers on a Google map. The stop list and title arrive as
 * intent extras from the list screen. onCreate sets up the custom title and asks the map fragment
 * for its map; onMapReady then reads the list and places one marker per entry. Stops whose time is
 * 0 get the bus icon, and the camera ends on the last stop.
 */
package tw.edu.belmelin.act;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class BusMapV2Activity extends FragmentActivity implements OnMapReadyCallback{
	private static final String TAG = BusMapV2Activity.class
			.getSimpleName();
	private Bundle bundle;
	private GoogleMap mGoogleMap;
	private MyApplication globalVariable;
	private ArrayList<HashMap<String, String>> serverDataList;
	private Drawable marker, carMarker;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		globalVariable = (MyApplication) getApplication();
		setMyTitle();
		initGoogleMaps();
	}

	private void setMyTitle() {
		// requestWindowFeature must run before setContentView, and the custom title layout can
		// only be set after both.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 使用自定義標題
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全螢幕
		setContentView(R.layout.safety_map_page_v2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.iphone_title); // 设置自定义标题布局
		((TextView) findViewById(R.id.title_txt)).setText(bundle.getString("nickname")); // 设置自定义标题内容
	}
	private void initGoogleMaps() {
		marker = getResources().getDrawable(R.drawable.needle03);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),marker.getIntrinsicHeight());
		carMarker = getResources().getDrawable(R.drawable.bus_08);
		carMarker.setBounds(0, 0, carMarker.getIntrinsicWidth(),
				carMarker.getIntrinsicHeight());
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map arrives later in onMapReady, so no map work can happen before that callback.
		mapFragment.getMapAsync(this);
	}
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		// 显示我的地理位置 (only with location permission, or the map throws)
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
		// The list is read here rather than in onCreate because showPoi needs both it and
		// mGoogleMap.
		serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
		HashMap<String, String> carData = new HashMap<String, String>();
		showPoi();
	}

	/**
	 * Reports whether the GPS provider is enabled, using the given context's LocationManager.
	 */
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		boolean enabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return enabled;
	}
	private void showPoi() {
		for (int i = 0; i < serverDataList.size(); i++) {
			HashMap<String, String> hashMap = serverDataList.get(i);
			MarkerOptions markerOptions = new MarkerOptions();
			// Each entry needs parseable latitude and longitude strings; a missing or malformed
			// one throws outside the try below and ends marker placement.
			LatLng markers = new LatLng(Double.parseDouble(hashMap.get("latitude")), Double.parseDouble(hashMap.get("longitude")));
			markerOptions.position(markers);// 必須設置標點坐標
			markerOptions.title(hashMap.get("name"));// 必須設置標點文本
			String time = hashMap.get("time");
			
			try {
				// A time of "0" gets the bus icon, "12:05" skips the parse because of its colon,
				// and "5" keeps the default pin. Text that is not a number, or a null time, throws
				// and is caught, so that stop keeps the default pin too.
				if (!time.contains(":") && Integer.parseInt(time) == 0) { //回傳資料為0的時間則顯示公車圖示
					markerOptions.icon(BitmapDescriptorFactory.fromResource( R.drawable.bus_08));
				}
			} catch (Exception e) { //錯誤顯示
				Log.d(TAG,"Exception:"+e.toString());
			}
			
			

			// 将marker添加到地图
			mGoogleMap.addMarker(markerOptions);

			// Only the last entry moves the camera, so the map ends centred on it at zoom 16; an
			// empty list adds no markers and leaves the camera where onMapReady put it.
			if (i == serverDataList.size() - 1) {
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(markers));
				mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
			}
		}
	}

}
