/*
 * Shows a map with one marker for each point in the JSON array passed as the "map" extra, and uses
 * the "header" extra as the custom title. onCreate sets up the window and asks for the map
 * asynchronously. onMapReady then parses the points with parseLocalPoi and places them with
 * showPoi, which leaves the camera on the last point.
 */
package tw.edu.belmelin.act;

import android.Manifest;
import android.content.Context;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class SafetyMapV2Activity extends FragmentActivity implements OnMapReadyCallback {
	private GoogleMap mGoogleMap;
	private Bundle bundle;
	private ArrayList<HashMap<String,String>> serverDataList;
	private static final String TAG = "SafetyMapV2Activity";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		bundle = this.getIntent().getExtras();
		

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set; setFeatureInt later fills this custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.safety_map_page_v2);
		/*初始設定位於title bar*/
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.iphone_title);
		TextView title = (TextView)this.findViewById(R.id.title_txt);
		title.setText(bundle.getString("header"));
		SupportMapFragment mapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapfragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		// Only with location permission: without it the map throws a SecurityException.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
			mGoogleMap.setMyLocationEnabled(true);
		// Zooms to level 16 before any marker is placed; showPoi zooms again after it moves the
		// camera.
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
		serverDataList = parseLocalPoi();
		showPoi();
	}

	/**
	 * Reports only whether the GPS provider is switched on, not whether a location fix exists.
	 */
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationmanger = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationmanger.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	private void showPoi(){
		HashMap<String,String> map;
		for(int i = 0;i < this.serverDataList.size();i++){
			map  = serverDataList.get(i);
			MarkerOptions markerOption = new MarkerOptions();
			// latitude and longitude are decimal strings, for example "25.03" and "121.56"; title
			// becomes the marker's caption.
			LatLng point = new LatLng(Double.parseDouble(map.get("latitude")), Double.parseDouble(map.get("longitude")));
			markerOption.position(point);
			markerOption.title(map.get("title"));
			mGoogleMap.addMarker(markerOption);
			// Only the last point moves the camera, so with several points the view ends centered
			// on the final one.
			if(i == this.serverDataList.size()-1){
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
				mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
			}
		}
	}
	
	private ArrayList<HashMap<String,String>> parseLocalPoi(){
		ArrayList<HashMap<String,String>> ret = new ArrayList<HashMap<String,String>>();
		try {
			// The extra is a bare JSON array of flat objects; null entries are skipped and each
			// value is kept as trimmed text.
			JSONArray items = new JSONArray(bundle.getString("map"));
			for(int j=0;j<items.length();j++){
				HashMap<String,String> data = new HashMap<String,String>(); 
				if(!items.isNull(j)){
					JSONObject JOData = items.getJSONObject(j);
					Iterator x = JOData.keys();
					String key = null;
					while(x.hasNext()){
						key = (String) x.next();
						String value = JOData.getString(key);
						data.put(key, value.trim());
					}
					ret.add(data);
				}
			}
		} catch (Exception e) {
			// A parse error returns the points read so far, so showPoi still draws those.
			Log.d(TAG,"Loal POI Json to Map Exception is "+e.toString());
			return ret;
		}
		
		return ret;
	}

}
