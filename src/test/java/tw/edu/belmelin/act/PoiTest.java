/*
 * Robolectric tests of the points-of-interest screens: the distance-sorted places list, the type
 * tabs, the place page, the map, the camera view and a load that finishes after the list was left.
 * Before each test, device() gives every test the same starting point: a fresh GPSFacade, a
 * last-known GPS fix, a camera and an orientation sensor. Each test then opens the list through
 * places() and drives the screens by tapping views. It reads the results back through rows(),
 * titles(), the shadows' records and private fields reached through field().
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import campusserver.Places;
import tw.edu.belmelin.ar.gui.ARMaker;
import tw.edu.belmelin.facade.GPSFacade;

@RunWith(RobolectricTestRunner.class)
public class PoiTest {
    /**
     * Kept from device() so that tests can simulate later fixes on the same shadowed service.
     */
    private LocationManager locationManager;

    /** The device: a GPS fix at the school door, a rear camera and an orientation sensor. */
    @Before
    public void device() throws Exception {
        // GPSFacade is a process-wide singleton: a new one for this test's device
        field(GPSFacade.class, "instance").set(null, null);
        // The fix, camera and sensor are set up before any activity is built, so the screens find
        // them when they first ask.
        Context app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(22.6503, 120.3104));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    @Test
    public void placesAreListedByDistanceFromTheFixAndResortedOnANewOne() throws Exception {
        // The first tab lists places of one type only, but the stored "ARListActivity" preference
        // also names the restaurant from tab 1. So the whole loaded set is saved, not just the
        // visible rows.
        Activity list = places();
        // Under 1000 m a distance stays in whole metres (986m); from 1000 m it becomes kilometres
        // with one decimal (1.1km).
        assertEquals(Arrays.asList("圖書館 78m", "體育館 986m", "附設醫院 1.1km"), rows(list));
        assertTrue(list.getSharedPreferences("Data", 0).getString("ARListActivity", "").contains("學生餐廳"));

        // A fix further east puts the hospital nearest; the list is re-sorted only when the update
        // arrives, hence the wait on its first row.
        shadowOf(locationManager).simulateLocation(fix(22.6503, 120.3200));
        Campus.waitFor(() -> rows(list).get(0).startsWith("附設醫院"));
        assertEquals(Arrays.asList("附設醫院 113m", "圖書館 990m", "體育館 1.4km"), rows(list));
    }

    @Test
    public void aTypeTabListsItsPlacesAndThePlacePageShowsOffersLogsAndDirections() throws Exception {
        Activity list = places();
        ((TabLayout) list.findViewById(R.id.tab)).getTabAt(1).select();
        // Tab 1 holds one type, with only the restaurant in it.
        assertEquals(Arrays.asList("學生餐廳 69m"), rows(list));
        ((ListView) list.findViewById(R.id.arListView)).performItemClick(null, 0, 0);
        Activity page = Campus.next(list);
        Gallery gallery = (Gallery) page.findViewById(R.id.gallery);
        // The gallery's adapter is set only after its pictures load, so the test waits before
        // asking it for the first view.
        Campus.waitFor(() -> gallery.getAdapter() != null);
        ImageView picture = (ImageView) gallery.getAdapter().getView(0, null, gallery);
        assertNotNull(picture.getDrawable());
        // The place text reaches the WebView through loadDataWithBaseURL; the shadow keeps the
        // last data passed in.
        String html = shadowOf((WebView) page.findViewById(R.id.text01)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("學生餐廳") && html.contains("<b>週日公休</b>"));

        ((LinearLayout) page.findViewById(R.id.layout02)).getChildAt(0).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("2026/01/01~2026/12/31"));
        // The benefit log is keyed by the application's regId, so the expected entry is built from
        // it.
        String uuid = ((MyApplication) page.getApplication()).regId;
        Campus.waitFor(() -> Places.benefitLog.contains(Map.of("uuid", uuid, "brandid", "S001", "benefitid", "B01")));

        // The directions button starts the maps app with the current fix as saddr and the place as
        // daddr; the space between latitude and longitude is encoded as %20.
        page.findViewById(R.id.btFunction).performClick();
        Intent directions = shadowOf(page).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertTrue(directions.getDataString(), directions.getDataString()
                .contains("saddr=22.6503%20120.3104&daddr=22.6498%20120.3100"));
    }

    @Test
    public void theMapShowsTheTypeAsMarkersAndAnInfoWindowOpensThePlace() throws Exception {
        Activity list = places();
        list.findViewById(R.id.ar_map_icon).performClick();
        FragmentActivity mapPage = (FragmentActivity) Campus.next(list);
        // The one-slot array lets the getMapAsync callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Campus.waitFor(() -> map[0] != null);
        assertEquals(Arrays.asList("圖書館", "體育館", "附設醫院"), titles(map[0]));

        ((TabLayout) mapPage.findViewById(R.id.tab)).getTabAt(1).select();
        assertEquals(Arrays.asList("學生餐廳"), titles(map[0]));
        // After the tab changes, the camera is centred on the only place left.
        assertEquals(22.6498, map[0].getCameraPosition().target.latitude, 1e-9);
        // An info window click starts PoiContentActivity; the place's serial number is passed as
        // the "serialNo" extra.
        map[0].clickInfoWindow(map[0].getMarkers().get(0));
        Intent place = shadowOf(mapPage).getNextStartedActivity();
        assertEquals(PoiContentActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("S001", place.getStringExtra("serialNo"));
    }

    @Test
    public void aLoadEndingAfterTheListWasLeftNeitherListensNorAsks() throws Exception {
        // Two scenarios share one main activity: a load that succeeds after pause, and a load that
        // fails after the list was left.
        Activity main = Campus.launch();
        // paused while the places load: no orientation listening once they come
        CountDownLatch held = Campus.hold("/app/poi", false);
        main.findViewById(R.id.btn3).performClick();
        // The list is built from the intent that main started, then set up and paused before the
        // load is released.
        ActivityController<ARListActivity> paused = Robolectric.buildActivity(ARListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().pause();
        held.countDown();
        Campus.waitFor(() -> ((ListView) paused.get().findViewById(R.id.arListView)).getAdapter() != null);
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The listener is private, so it is read by reflection; it must not be registered on the
        // shared SensorManager.
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) field(ARListActivity.class, "sensorEventListener").get(paused.get())));

        // left for the map before the load fails: no retry dialog on the closed list
        CountDownLatch failing = Campus.hold("/app/poi", true);
        main.findViewById(R.id.btn3).performClick();
        Activity list = Campus.next(main);
        // The latest dialog before the failure, which may be null; assertSame then proves that the
        // failure added no dialog.
        Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        list.findViewById(R.id.ar_map_icon).performClick();
        failing.countDown();
        Campus.waitFor(() -> ((ListView) list.findViewById(R.id.arListView)).getAdapter() != null);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theCameraViewDrawsThePlacesByDirectionAndDistance() throws Exception {
        Activity list = places();
        list.findViewById(R.id.ar_view_icon).performClick();
        ARViewActivity ar = (ARViewActivity) Campus.next(list);
        // nearest first, metres and kilometres alike, on the radar and the markers
        List<String> radar = new ArrayList<>();
        // The radar list comes from augScreen in the same nearest-first order as the list screen.
        for (HashMap<String, String> poi : ar.augScreen.getAllPoiList()) {
            radar.add(poi.get("title"));
        }
        assertEquals(Arrays.asList("圖書館", "體育館", "附設醫院"), radar);

        // The content's first child is the frame: child 0 is the camera view and child 1 is the
        // marker layer.
        ViewGroup frame = (ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CustomCameraView) frame.getChildAt(0)).getFakeSurfaceHolder();
        // The fake surface never calls its callbacks itself, so surfaceCreated is fired by hand,
        // then surfaceChanged at 480x800, to start the camera preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 480, 800);
        assertTrue(shadowOf((Camera) field(CustomCameraView.class, "camera").get(frame.getChildAt(0))).isPreviewing());

        // facing east: the hospital is in sight, the two places to the north are not
        SensorManager sensors = (SensorManager) ar.getSystemService(Context.SENSOR_SERVICE);
        // Orientation values are azimuth, pitch and roll; an azimuth of 90 faces east, and
        // getAngle reads it back unchanged.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] {90, -80, 0}).build());
        assertEquals(90, ar.augScreen.getAngle(), 0);
        View layer = frame.getChildAt(1);
        // Visibility is worked out while drawing, so the layer is drawn onto a 480x800 bitmap,
        // matching the surface size.
        layer.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        List<String> seen = new ArrayList<>();
        for (ARMaker marker : (List<ARMaker>) field(layer.getClass(), "arViews").get(layer)) {
            if (marker.visible) {
                seen.add(marker.name + " " + marker.distance + marker.unit);
            }
        }
        assertEquals(Arrays.asList("附設醫院 1.1km"), seen);
    }

    /** From the main page, btn3 (permissions granted) opens the places list; waits for the places. */
    private Activity places() throws Exception {
        Activity main = Campus.launch();
        main.findViewById(R.id.btn3).performClick();
        Activity list = Campus.next(main);
        // The list's adapter is set only when the places have arrived, so a non-null adapter marks
        // the end of the load.
        Campus.waitFor(() -> ((ListView) list.findViewById(R.id.arListView)).getAdapter() != null);
        return list;
    }

    /** The rows of the list as they show: title and distance text. */
    private static List<String> rows(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.arListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each row is a map; "d" holds the distance text already formatted.
            Map<?, ?> row = (Map<?, ?>) view.getAdapter().getItem(i);
            rows.add(row.get("title") + " " + row.get("d"));
        }
        return rows;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, so the fix reads as fresh.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * getDeclaredField finds only fields declared on that exact class; setAccessible opens private
     * ones.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
