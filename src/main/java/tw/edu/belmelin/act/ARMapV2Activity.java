/*
 * Shows the POIs of one category as markers on a Google Map, and lets the user switch category
 * with tabs or move to the list or AR camera screens. onCreate sets up the window and title and
 * asks the map fragment for the map. Every step that needs the map runs from onMapReady, in this
 * order: tabs, markers, then buttons. The POI data arrives in the intent extras as a serialized
 * list of string maps under "serverDataList", with the starting category under "type", and both
 * are passed on to the other screens. Selecting a tab filters that full list again by the tab's
 * type and redraws the markers.
 */
package tw.edu.belmelin.act;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tw.edu.belmelin.tool.SystemInfoTool;

import pub.devrel.easypermissions.EasyPermissions;

public class ARMapV2Activity extends FragmentActivity implements OnMapReadyCallback{
    private static final String TAG = ARMapV2Activity.class.getSimpleName();

    private GoogleMap mGoogleMap;

    private TabLayout mTablayout;
    private Bundle bundle;
    private ArrayList<HashMap<String, String>> serverDataList;
    /**
     * Current category code. 6 is only a default: initMap overwrites it from the intent extra, and
     * each tab selection overwrites it again.
     */
    private int type = 6;
    private List<HashMap<String, String>> allPoiList;
    private boolean frontCam, rearCam;
    private boolean isPad = false;
    private boolean isSensorExist = true;

    /**
     * Tab position i shows queryNameAry[i] and carries category code queryTypeAry[i], so code 6 is
     * the first tab and codes 0 to 5 follow. The three arrays must keep the same length and order.
     */
    private int queryTypeAry[] = new int[]{6, 0, 1, 2, 3, 4, 5};
    private String queryNameAry[] = new String[]{
            "校園地標", "食", "衣", "住", "行", "育", "樂"};
    private String queryEnNameAry[] = new String[]{
            "  Landmark  ", "  Dining  ", "  Clothing  ", "  Housing  ", "  Transportation  ", "  Learning  ", "  Recreation  "};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isPad = SystemInfoTool.isPad(this);

        // For an English locale only the labels are swapped. queryTypeAry is unchanged, so the
        // codes behind each tab stay the same.
        if (getResources().getString(R.string.app_locale).equals("en")) {
            queryNameAry = queryEnNameAry;
        }

        setContentView(R.layout.ar_map_page_phone_v2);
        ((TextView) this.findViewById(R.id.title)).setText(getResources().getString(R.string.icon_title_school));


        SupportMapFragment mSupportMapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync delivers the map later through onMapReady. Until then mGoogleMap is null, so
        // nothing in onCreate may touch the map.
        mSupportMapFragment.getMapAsync(this);


    }

    private void createTab1() {
        mTablayout = (TabLayout) findViewById(R.id.tab);
        for (int i = 0; i < queryNameAry.length; i++) {
            // Each tab's tag holds its category code, and onTabSelected reads it back from that
            // tag.
            mTablayout.addTab(mTablayout.newTab().setText(queryNameAry[i]).setTag(queryTypeAry[i]));
        }
        // The selection is posted, so it runs after onMapReady has returned and initMap has set
        // type from the intent. If this picks a tab other than the one already selected,
        // onTabSelected fires and updateList redraws the markers for that type.
        mTablayout.post(new Runnable() {
            @Override
            public void run() {
                mTablayout.getTabAt(getTypeBtnIndex(type)).select();
            }
        });
        mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "createTab1 tab pos is " + tab.getPosition());
                // The tag is turned into a string and parsed back to an int; for example, tag 3
                // becomes "3" and then 3.
                type = Integer.parseInt(tab.getTag() + "");
                updateList();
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
     * Finds the tab position of a category code by linear search. An unknown code falls back to
     * position 0. For example, type 2 returns 3 and type 9 returns 0.
     */
    private int getTypeBtnIndex(int type) {
        Log.d(TAG, "type is " + type);
        for (int i = 0; i < queryTypeAry.length; i++) {
            if (queryTypeAry[i] == type) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored first, because createTab1's listener, initMap and the marker code all
        // use mGoogleMap.
        mGoogleMap = googleMap;

        createTab1();
        initMap();
        initFunctionBtn();

    }

    /**
     * The my-location layer is turned on only with location permission, without which the map throws.
     */
    public void initMap() {
        // Enable MyLocation Layer of Google Map
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
            mGoogleMap.setMyLocationEnabled(true);

        // Latitude of the initial camera position
        double latitude = 23.979548;

        // Longitude of the initial camera position
        double longitude = 120.496745;

        // Create a LatLng object for the initial camera position
        LatLng latLng = new LatLng(latitude, longitude);

        // Move the camera to the initial position
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        // Zoom in the Google Map
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(18));

        // Finds the POI whose "title" equals the marker's title, so when titles repeat the first
        // such POI in allPoiList wins. Every key of that map is copied into the intent as a string
        // extra for PoiContentActivity. If no title matches, nothing starts.
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                for (HashMap<String, String> poi: allPoiList) {
                    if (poi.get("title").equals(marker.getTitle())) {
                        Intent it = new Intent(ARMapV2Activity.this, PoiContentActivity.class);
                        Set<String> keys = poi.keySet();
                        for (String k : keys) {
                            it.putExtra(k, poi.get(k));
                        }
                        ARMapV2Activity.this.startActivity(it);

                        break;
                    }
                }

            }
        });

        // The extras are read here, after the map exists. Each entry needs a "type" string that
        // parses as an int, or parseInt throws.
        serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
        type = bundle.getInt("type");

        // Keeps only the POIs of the current type, in the order of the full list.
        allPoiList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> poi: serverDataList) {
            if (type == Integer.parseInt(poi.get("type"))) {
                allPoiList.add(poi);
            }
        }
        Map<String, String> queryMap = new HashMap<String, String> ();
        queryMap.put("startnumber", "1");
        queryMap.put("endnumber", "" + (allPoiList.size()-1));
        showPoi(queryMap);
    }

    /**
     * Leaves isSensorExist at false when the device has no default orientation sensor.
     */
    public void chechkSensor(){
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor == null) {
            isSensorExist = false;
        }
    }

    private void initFunctionBtn(){
        chechkSensor();
        checkCamera();
        // The AR camera button row is hidden unless the device has both a rear camera and an
        // orientation sensor, the two things the AR screen relies on.
        if (!rearCam || !isSensorExist) {
            ((RelativeLayout)findViewById(R.id.ar_view_layout)).setVisibility(View.GONE);
        }

        ((Button) this.findViewById(R.id.ar_map_icon)).setBackgroundResource(R.drawable.ar_map_icon_selected);

        Button btnlist = (Button) findViewById(R.id.ar_list_icon);
        Button btncamera = (Button) findViewById(R.id.ar_view_icon);


        // Both buttons pass the full unfiltered list and the current type, then finish this
        // activity, so the screens replace one another instead of stacking.
        btnlist.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent it = new Intent(ARMapV2Activity.this, ARListActivity.class);
                        it.putExtra("serverDataList", serverDataList);
                        it.putExtra("type", type);
                        ARMapV2Activity.this.startActivity(it);
                        ARMapV2Activity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                        ARMapV2Activity.this.finish();
                    }
                }
        );

        btncamera.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent it = new Intent(ARMapV2Activity.this, ARViewActivity.class);
                        it.putExtra("serverDataList", serverDataList);
                        it.putExtra("type", type);
                        ARMapV2Activity.this.startActivity(it);
                        ARMapV2Activity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                        ARMapV2Activity.this.finish();
                    }

                }
        );




    }

    /**
     * FEATURE_CAMERA stands for the rear-facing camera. Both results are stored in fields that
     * initFunctionBtn reads right after this call.
     */
    public void checkCamera(){

        Log.d(TAG, "checkCamera is start ");
        PackageManager pm = this.getPackageManager();
        frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        Log.d(TAG, "frontCam is " + frontCam + " and rearCam is " + rearCam);
    }

    private void clearPoi(){
        // Removes every marker, so updateList can draw only the newly chosen category.
        mGoogleMap.clear();
    }

    /**
     * Adds one marker per POI from its "latitude" and "longitude" strings, titled with "title",
     * the same key the info-window lookup matches on. After the last marker the camera jumps to it
     * at zoom 18. With an empty list no marker is added and the camera stays where it was.
     */
    private void showPoi(Map<String, String> queryMap) {
        for (int j = 0 ; j < allPoiList.size(); j++) {
            HashMap<String, String> poiData= allPoiList.get(j);
            MarkerOptions markerOption = new MarkerOptions();
            LatLng latLng = new LatLng(
                    Double.parseDouble(poiData.get("latitude")),
                    Double.parseDouble(poiData.get("longitude")));
            markerOption.position(latLng);
            markerOption.title(poiData.get("title"));
            mGoogleMap.addMarker(markerOption);
            if (j == allPoiList.size()-1){
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            }
        }

    }

    /**
     * Called from the tab listener. It clears the map, rebuilds allPoiList for the current type
     * from the full list, and draws the markers again through showPoi.
     */
    public void updateList() {
        clearPoi();
        allPoiList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> poi: serverDataList) {
            if (type == Integer.parseInt(poi.get("type"))) {
                allPoiList.add(poi);
            }
        }
        Map<String, String> queryMap = new HashMap<String, String> ();
        queryMap.put("startnumber", "1");
        queryMap.put("endnumber", "" + (allPoiList.size()-1));
        Log.d(TAG, "updateList type is " + type + "and poilist is " + allPoiList.size());
        showPoi(queryMap);
    }

}
