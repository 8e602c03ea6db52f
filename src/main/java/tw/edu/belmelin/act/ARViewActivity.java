/*
 * Shows the POIs of one category over a live camera view, placing each one by its compass bearing
 * from the user and turning the overlay as the orientation sensor reports. onCreate stacks a
 * camera view and an ARLayout of markers in a FrameLayout, then layers the AugmentedView and an
 * inflated button and tab layout on top. It filters the intent's "serverDataList" by "type" and
 * measures each POI's distance and bearing from the last known location, or from coordinates in
 * string resources when there is none. It then sorts the POIs nearest first and builds one ARMaker
 * per POI. Orientation readings feed the azimuth to AugmentedView, and a tab selection reruns the
 * same filtering, measuring and marker building through updateList.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.mixare.lib.gui.PaintScreen;

import tw.edu.belmelin.ar.gui.ARLayout;
import tw.edu.belmelin.ar.gui.ARMaker;
import tw.edu.belmelin.ar.gui.AugmentedView;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.tool.SystemInfoTool;

/**
 * Augmented reality activity showing POIs over the camera preview.
 */
public class ARViewActivity extends Activity implements SensorEventListener{
    private static final String TAG = ARViewActivity.class.getSimpleName();
    private SensorManager sensorMan;
    private LocationManager locMan;
    /**
     * Static application context, set in onCreate and readable from any class without an instance
     * of this activity.
     */
    public volatile static Context ctx;
    volatile Location curLocation= null;
    private Bundle bundle;
    private ArrayList<HashMap<String, String>> serverDataList;
    private ArrayList<HashMap<String, String>> poiList;
    private CustomCameraView cv;
    /**
     * kmFormatter prints exactly one decimal place and mFormatter prints none. Both use
     * DecimalFormat's default half-even rounding.
     */
    private DecimalFormat kmFormatter = new DecimalFormat(".0");
    private DecimalFormat mFormatter = new DecimalFormat("#");
    private ARLayout ar;
    /**
     * Last known fix, read once in onCreate. Both distance calculations measure from it, and when
     * it is null they use the string-resource coordinates instead.
     */
    private Location location;
    public AugmentedView augScreen;
    private TabLayout mTablayout;
    private int type = 6;
    private boolean isPad = false;


    /**
     * Tab position i shows queryNameAry[i] and carries category code queryTypeAry[i]. The three
     * arrays must keep the same length and order.
     */
    private int queryTypeAry[] = new int[]{6, 0, 1, 2, 3, 4, 5};
    private String queryNameAry[] = new String[]{
            "校園地標", "食", "衣", "住", "行", "育", "樂"};
    private String queryEnNameAry[] = new String[]{
            "  Landmark  ", "  Dining  ", "  Clothing  ", "  Housing  ", "  Transportation  ", "  Learning  ", "  Recreation  "};


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setup is one try block, so the first exception skips every step after it and the
        // activity is finished.
        try {
            // For an English locale only the tab labels change. The category codes stay the same.
            if (getResources().getString(R.string.app_locale).equals("en")) {
                queryNameAry = queryEnNameAry;
            }
            //Remove the title bar from the window:
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            isPad = SystemInfoTool.isPad(this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // requestWindowFeature above has to be called before any content is set, which is why
            // it precedes setContentView.
            super.onCreate(savedInstanceState);
            ctx = this.getApplicationContext();

            this.bundle = this.getIntent().getExtras();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Initiating augmented reality
            ar = new ARLayout(this);

            cv=new  CustomCameraView(getApplicationContext());

            // "window" is the WINDOW_SERVICE name. The display width and height in pixels size
            // both the camera view and the ARLayout.
            Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
            int screenWidth = localDisplay.getWidth();
            int screenHeight = localDisplay.getHeight();

            Log.d(TAG, "screenWidth width is " + screenWidth + "height is " + screenHeight);

            ar.setScreenWidth(localDisplay.getWidth());
            ar.setScreenHeight(localDisplay.getHeight());
            // The 65 dp and 50 dp values are converted to pixels for the current screen density
            // before ARLayout uses them.
            ar.setyBaseUnit(ImageTool.dip2px(this, 65));
            ar.setyUnit(ImageTool.dip2px(this, 50));


            FrameLayout frm = new FrameLayout(getApplicationContext());

            // The camera view is added first, so the ARLayout markers added next are drawn over
            // the preview.
            frm.addView(cv, screenWidth, screenHeight);

            ar.debug = false;

            frm.addView(ar,screenWidth, screenHeight);
            //Setting content view of this activity
            setContentView(frm);

            locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

            // Requests GPS updates at most every 100 ms or 1 m. Without location permission this
            // throws SecurityException, which the catch turns into finishing the activity.
            locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, gpsListener);
            // Falls back to the network provider's last fix when GPS has none. Both lookups may
            // return null.
            location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            Log.d(TAG, "HoldMeUp here"+ location);
            // If the extras are missing, or an entry's "type" is not an int, the exception ends
            // setup through the catch.
            serverDataList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("serverDataList");
            type = bundle.getInt("type");
            poiList = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, String> poi: serverDataList) {
                if (type == Integer.parseInt(poi.get("type"))) {
                    poiList.add(poi);
                }
            }

            // The fallback origin is parsed from string resources and replaced by the device fix
            // when there is one.
            double srcLat = Double.valueOf(getResources().getString(R.string.school_door_latitude));
            double srcLong = Double.valueOf(getResources().getString(R.string.school_door_longitude));
            if (location != null) {
                srcLat = location.getLatitude();
                srcLong = location.getLongitude();
            }

            // results[0] is the distance in metres and results[1] the initial bearing in degrees.
            // These maps are shared with serverDataList, so the added keys go along to the other
            // screens. "distance" keeps the metres for the sort and the radar; 1534 m gives unit km,
            // "d" 1.5km, and 734.6 m gives m, 735m. Exactly 1000 m stays in metres.
            for (int j = 0 ; j < poiList.size(); j++) {
                HashMap<String, String> poiData= poiList.get(j);
                float[] results = new float[2];
                Location.distanceBetween(srcLat, srcLong,
                        Double.parseDouble(poiData.get("latitude")),
                        Double.parseDouble(poiData.get("longitude")),
                        results);
                // The bearing can be negative, because distanceBetween reports it from -180 to 180
                // degrees. addLoadingLayouts parses "aa" back into each marker's azimuth.
                poiData.put("aa", results[1] + "");
                String tmp1 = kmFormatter.format(results[0]/1000.0);
                String tmp2 = mFormatter.format(results[0]);
                poiData.put("distance", results[0] + "");
                String distanceUnit = results[0]>1000?"km":"m";
                poiData.put("d", results[0]>1000?tmp1+distanceUnit: tmp2+distanceUnit);
                poiData.put("angle", "0");
                poiData.put("distanceUnit", distanceUnit);
            }
            // Sorts nearest first by parsing "distance" back to a double. Collections.sort is
            // stable, so POIs at equal distance keep their filtered order.
            Collections.sort(poiList, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> a,
                                   HashMap<String, String> b) {
                    return Double.compare(Double.parseDouble(a.get("distance")),
                            Double.parseDouble(b.get("distance")));
                }
            });

            // This must follow the measuring and sorting, because it reads "aa" and "d" and adds
            // the markers in sorted order.
            addLoadingLayouts();
            // Adding the augmented view, or popup where POI are displayed

            maintainAugmentR();
            // Maintaining the menu options
            addFunctionView();



            sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Orientation readings are delivered to onSensorChanged at the game rate.
            sensorMan.registerListener(this, sensorMan
                            .getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);

            ((Button) this.findViewById(R.id.ar_view_icon)).setBackgroundResource(R.drawable.ar_view_icon_selected);
            // These buttons live in the layout added by addFunctionView, so that call has to come
            // first or findViewById returns null.
            Button btnlist = (Button) findViewById(R.id.ar_list_icon);
            Button btnmap = (Button) findViewById(R.id.ar_map_icon);

            // Both buttons pass the full list, whose maps now carry the added distance keys, plus
            // the current type. They then finish this screen.
            btnlist.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent it = new Intent()
                                    .setClass(ARViewActivity.this, ARListActivity.class);
                            it.putExtra("serverDataList", serverDataList);
                            it.putExtra("type", type);
                            ARViewActivity.this.startActivity(it);
                            ARViewActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                            ARViewActivity.this.finish();
                        }
                    }
            );


            btnmap.setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent it = new Intent()
                                    .setClass(ARViewActivity.this, ARMapV2Activity.class);
                            it.putExtra("serverDataList", serverDataList);
                            it.putExtra("type", type);
                            ARViewActivity.this.startActivity(it);
                            ARViewActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                            ARViewActivity.this.finish();
                        }

                    }
            );

            // This runs last because R.id.tab is also in the layout added by addFunctionView.
            createTab1();

        } catch (Exception ex) {
            // Any exception during setup is printed and the activity closes.
            ex.printStackTrace();
            finish();
        }

    }


    /**
     * Builds one ARMaker per sorted POI. Each marker takes its azimuth from "aa", its shown
     * distance from "d" and a fixed inclination of -80, and keeps the POI map itself.
     * postInvalidate schedules a redraw of the ARLayout.
     */
    private void addLoadingLayouts() {

        ARMaker tmpMk= new ARMaker(this.getApplicationContext());
        for (HashMap<String, String> poi: poiList) {
            tmpMk = new ARMaker(this.getApplicationContext());
            tmpMk.azimuth = Float.valueOf(poi.get("aa"));
            tmpMk.inclination = -80;
            tmpMk.name=poi.get("title");
            tmpMk.distance = poi.get("d");
            tmpMk.unit = "";
            tmpMk.description = poi.get("description");
            tmpMk.image = poi.get("image");
            tmpMk.poi = poi;
            ar.addARView(tmpMk);
        }
        ar.postInvalidate();

    }

    /**
     * augScreen is built only when it is still null and receives the sorted poiList.
     * addContentView then layers it above the camera frame. Its rx and ry are converted from 10 dp
     * and 65 dp to pixels.
     */
    private void maintainAugmentR() {
        if (augScreen== null) {
            this.augScreen = new AugmentedView(this);
            augScreen.setdWindow(new PaintScreen());
            augScreen.setAllPoiList(poiList);
            augScreen.setRx(ImageTool.dip2px(this, 10));
            augScreen.setRy(ImageTool.dip2px(this, 65));

        }
        this.addContentView(augScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the button and tab layout without a parent and adds it as the top layer. Its title
     * view is hidden on this screen.
     */
    private void addFunctionView() {
        LayoutInflater telInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View linear = telInflater.inflate(R.layout.ar_view_page_phone_v2, null);
        addContentView(linear, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ((TextView) linear.findViewById(R.id.title)).setVisibility(View.GONE);
    }

    /**
     * The listener handed to requestLocationUpdates and removeUpdates. Its callbacks are empty, so
     * incoming fixes do not change location.
     */
    private LocationListener gpsListener = new LocationListener(){

        public void onLocationChanged(Location location) {
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };


    /**
     * For the orientation sensor, values[0] is the azimuth in degrees. It sets the AugmentedView
     * angle before the redraw. Any exception is printed and that reading is skipped.
     */
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float Rz = event.values[0];
                augScreen.setAngle(Rz);
                augScreen.postInvalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Repeats onCreate's filter, measure and sort for the new type, measuring from the same
     * origin. It needs augScreen and ar, so it can only run after onCreate's setup.
     */
    public void updateList() {
        poiList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> poi: serverDataList) {
            if (type == Integer.parseInt(poi.get("type"))) {
                poiList.add(poi);
            }
        }


        double srcLat = Double.valueOf(getResources().getString(R.string.school_door_latitude));
        double srcLong = Double.valueOf(getResources().getString(R.string.school_door_longitude));
        if (location != null) {
            srcLat = location.getLatitude();
            srcLong = location.getLongitude();
        }

        for (int j = 0 ; j < poiList.size(); j++) {
            HashMap<String, String> poiData= poiList.get(j);
            float[] results = new float[2];
            Location.distanceBetween(srcLat, srcLong,
                    Double.parseDouble(poiData.get("latitude")),
                    Double.parseDouble(poiData.get("longitude")),
                    results);
            poiData.put("aa", results[1] + "");
            String tmp1 = kmFormatter.format(results[0]/1000.0);
            String tmp2 = mFormatter.format(results[0]);
            poiData.put("distance", results[0] + "");
            String distanceUnit = results[0]>1000?"km":"m";
            poiData.put("d", results[0]>1000?tmp1+distanceUnit: tmp2+distanceUnit);
            poiData.put("angle", "0");
            poiData.put("distanceUnit", distanceUnit);
        }
        Collections.sort(poiList, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a,
                               HashMap<String, String> b) {
                return Double.compare(Double.parseDouble(a.get("distance")),
                        Double.parseDouble(b.get("distance")));
            }
        });
        // Old markers are cleared before the new ones are added, so markers from the previous
        // category do not pile up in the ARLayout.
        this.augScreen.setAllPoiList(poiList);
        this.ar.clearARViews();

        ARMaker tmpMk= new ARMaker(this.getApplicationContext());
        for (HashMap<String, String> poi: poiList) {
            tmpMk = new ARMaker(this.getApplicationContext());
            tmpMk.azimuth = Float.valueOf(poi.get("aa"));
            tmpMk.inclination = -80;
            tmpMk.name=poi.get("title");
            tmpMk.distance = poi.get("d");
            tmpMk.unit = "";
            tmpMk.description = poi.get("description");
            tmpMk.image = poi.get("image");
            tmpMk.poi = poi;
            ar.addARView(tmpMk);
        }
        this.ar.postInvalidate();
        Log.d(TAG, "updateList type is " + type + " and poilist is " + poiList.size());
    }

    /**
     * The tab selection is posted, so it runs after setup has set type from the intent. Picking a
     * tab other than the current one fires onTabSelected and so updateList.
     */
    private void createTab1() {
        mTablayout = (TabLayout) findViewById(R.id.tab);
        for (int i = 0; i < queryNameAry.length; i++) {
            mTablayout.addTab(mTablayout.newTab().setText(queryNameAry[i]).setTag(queryTypeAry[i]));
        }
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
                // The tab's tag is turned into a string and parsed back to its category code.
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
     * Finds the tab position of a category code by linear search, falling back to 0. For example,
     * type 2 returns 3 and type 9 returns 0.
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
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops GPS and sensor updates while the screen is not in the foreground. onResume
        // registers both again with the same settings.
        locMan.removeUpdates(gpsListener);
        sensorMan.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, gpsListener);
        sensorMan.registerListener(this, sensorMan
                        .getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The null checks cover setup having failed before the camera view or the ARLayout was
        // created.
        if (cv != null) cv.closeCamera();
        if (ar != null) ar.close();
    }
}
