/*
 * Keeps one shared LocationManager wrapper that reports the device position and, when switched on,
 * keeps a list of map items ranked by distance from it. getInstance builds the single instance on
 * the first call that has a non-null Context, and the constructor already registers the shared
 * listener on the gps provider. A caller hands over an adapter and its backing list through
 * addToUpdateARList. Each later fix then rewrites every item's distance fields, sorts the list
 * nearest first and refreshes the adapter. The request methods add more registrations of the same
 * listener, and removeUpdates drops them all.
 */
package tw.edu.belmelin.facade;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.SimpleAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GPSFacade {
	private static final String TAG = "GPSFacade";
	private DecimalFormat kmFormatter = new DecimalFormat(".0");
	private DecimalFormat mFormatter = new DecimalFormat("#");
	private static GPSFacade instance;
	private Context context;
	private LocationManager locationManager;
	private List<String> providers;
	private String provider;
	private SimpleAdapter adapter;
	/**
	 * Each map must hold parseable latitude and longitude strings; the listener adds the aa,
	 * distance and d keys to it in place.
	 */
	private ArrayList<HashMap<String, String>> serverDataList;
	/**
	 * Gates all list work in onLocationChanged; while false, fixes are only logged.
	 */
	private boolean isARListener;

	private GPSFacade(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// On a new instance providers is still null, so this branch always runs: it logs the
		// enabled providers and then sets the provider to gps whatever the list holds.
		if (providers == null || providers.size() < 1) {
			providers = locationManager.getProviders(true);
			for (String provider : providers)
				log(provider);
			provider = "gps";
		}
		// Zero minimum time and a 5 metre minimum distance, so a fix arrives once the device has
		// moved at least 5 m.
		locationManager.requestLocationUpdates(provider, 0, (float) 5, locationListener);


		log("產生新的GPSFacade");
		log(provider);
	}

	public static GPSFacade getInstance(Context context) {
		if (instance != null) {
			log("傳回現有的GPSFacade");
		} else {
			// With no instance and a null context this returns null, so callers must check the
			// result on first use.
			if (context == null) {
				log("context無法產生GPSFacade");
			} else {
				instance = new GPSFacade(context);
			}
		}
		return instance;
	}

	public boolean isGPSEnable() {
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public Location getLocation() {
		// Only the gps provider's enabled state is checked, yet the network provider's last fix is
		// tried first; the result is a cached fix, or null when neither provider has one.
		if (!isGPSEnable()) {
			log("無法取得GPS");
			return null;
		}

		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null)
			location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		log("location is " + location);

		return location;
	}

	private static void log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * The adapter must be bound to serverDataList, because the listener sorts that list in place
	 * and then only calls notifyDataSetChanged.
	 */
	public void addToUpdateARList(SimpleAdapter adapter,
								  ArrayList<HashMap<String, String>> serverDataList, boolean isARListener) {
		this.adapter = adapter;
		this.serverDataList = serverDataList;
		this.isARListener = isARListener;
	}

	/**
	 * Removes every registration of the shared listener, including the one made in the
	 * constructor.
	 */
	public void removeUpdates(){
		locationManager.removeUpdates(locationListener);
	}

	public void requestGPSLocationUpdates(long minTime, float minDistance){
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
	}

	public void requestNetworkLocationUpdates(long minTime, float minDistance){
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
	}

	/**
	 * Uses a zero minimum time and a 10 metre minimum distance.
	 */
	public void requestNetworkLocationUpdates(){
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float) 10, locationListener);
	}

	private LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}
		public void onLocationChanged(Location location) {

			log("gps change getProvider:" + location.getProvider());
			log("gps isARListener:" + isARListener);

			// 當地點改變時更新列表中各點的距離
			if (isARListener) {

				for (int i = 0; i < serverDataList.size(); i++) {
					HashMap<String, String> item = serverDataList.get(i);
					// distanceBetween fills index 0 with the distance in metres and index 1 with
					// the initial bearing in degrees.
					float[] dResults = new float[2];
					if (location != null) {
						Location
								.distanceBetween(location.getLatitude(), location
												.getLongitude(),
										Double.parseDouble(item
												.get("latitude")), Double
												.parseDouble(item
														.get("longitude")),
										dResults);

						// float[] 0是距離1是角度
						/* distance 存公尺，d 是顯示用的公里或公尺字串 */
						item.put("aa", dResults[1] + "");
						double dataDistance = dResults[0];
						String dataDistanceUnit = "m";
						String result = "";

						// Over 1000 m shows kilometres with one decimal, e.g. 1534.2 becomes
						// 1.5km; 1000 m or less shows whole metres, e.g. 850.6 becomes 851m.
						if (dataDistance > 1000) {

							dataDistanceUnit = "km";
							result = kmFormatter.format(dataDistance / 1000);

						} else {
							result = mFormatter.format(dataDistance);
						}

						// Keeps the unformatted metres so the sort compares numbers rather than
						// the display text.
						item.put("distance", Double.valueOf(dataDistance) + "");
						item.put("d", result + dataDistanceUnit);

					}
				}
				// 排序
				Collections.sort(serverDataList, new Comparator<HashMap<String, String>>(){

					@Override
					public int compare(HashMap<String, String> lhs,
									   HashMap<String, String> rhs) {
						// Ascending by parsed metres, so the nearest item comes first; every item
						// must already carry a distance value for parseDouble.
						return Double.compare(Double
										.parseDouble(lhs.get("distance")),
								Double.parseDouble(rhs.get("distance")));
					}

				});
				adapter.notifyDataSetChanged();
			}
		}
	};

}
