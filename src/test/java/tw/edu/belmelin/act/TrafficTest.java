/*
 * Exercises the traffic, bus, bike, safety and hospital screens against the replacement server.
 * traffic opens the menu from the main page, route opens the first bus route's arrivals, map waits
 * for a screen's GoogleMap from its SupportMapFragment, and html reads what a WebView was given
 * through loadDataWithBaseURL. Arrival texts are pinned by replacing the static Traffic.clock and
 * advancing the main looper. Location cases set a last known GPS fix, or deny fine location,
 * through Robolectric shadows.
 */
package tw.edu.belmelin.act;

import static tw.edu.belmelin.act.Campus.row;
import static tw.edu.belmelin.act.Campus.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import campusserver.Traffic;
import tw.edu.belmelin.facade.GPSFacade;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @Test
    public void trafficAndParkingPagesTheWayToCampusAndTheHospitalPage() throws Exception {
        Activity menu = traffic();
        menu.findViewById(R.id.btnIcon1).performClick();
        Activity tab = Campus.next(menu);
        WebView web = tab.findViewById(R.id.webView);
        // The traffic page is loaded as data, so its text is waited for through html; the parking
        // tab then replaces it in the same WebView.
        Campus.waitFor(() -> html(web).contains("捷運站2號出口"));
        tab.findViewById(R.id.btn2).performClick();
        assertTrue(html(web).contains("來賓停車場"));
        // the device's fix: the map page shows the way from it to the school door
        Field facade = GPSFacade.class.getDeclaredField("instance");
        facade.setAccessible(true);
        facade.set(null, null); // kept per process
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.64);
        fix.setLongitude(120.3);
        // The fix is set as the GPS provider's last known location on the LocationManager shadow.
        shadowOf((LocationManager) tab.getApplicationContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        tab.findViewById(R.id.btFunction).performClick();
        // The start point is the fix's latitude and longitude joined by an encoded space, so 22.64
        // and 120.3 give saddr=22.64%20120.3; the destination is a fixed school point.
        assertEquals("http://maps.google.com/maps?f=d&saddr=22.64%20120.3&daddr=22.6503%20120.3104&hl=en",
                shadowOf(tab).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.btnIcon4).performClick();
        Activity hospital = Campus.next(menu);
        assertEquals("https://www.hospital.example/InterWeb/InnerPage/1001124047",
                shadowOf((WebView) hospital.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void busRoutesArrivalsBothWaysAndTheStopsOnTheMap() throws Exception {
        Activity menu = traffic();
        menu.findViewById(R.id.btnIcon2).performClick();
        Activity arrivals = route(Campus.next(menu));
        ListView stops = arrivals.findViewById(R.id.busListView);
        Campus.waitFor(() -> stops.getAdapter() != null);
        // The arrivals open in the direction from the station to the campus, and the first stop
        // matches that.
        assertEquals("捷運站 → 校本部", ((TextView) arrivals.findViewById(R.id.title)).getText().toString());
        assertEquals("捷運站", text(stops, 0, R.id.title));
        // the direction button switches to the way there, and says that it goes back
        Button way = arrivals.findViewById(R.id.btFunction);
        assertEquals("去程", way.getText().toString());
        way.performClick();
        // The list is refilled from the server, so the new first stop is waited for rather than
        // read at once; after that the button names the other way.
        Campus.waitFor(() -> "校本部".equals(text(stops, 0, R.id.title)));
        assertEquals("回程", way.getText().toString());
        assertEquals("校本部 → 捷運站", ((TextView) arrivals.findViewById(R.id.title)).getText().toString());
        arrivals.findViewById(R.id.btFunctionR1).performClick();
        // btFunctionR1 opens the route map. All four stop markers must be placed before their
        // order and the camera are checked, and the camera target is compared within 1e-9 degrees.
        GoogleMap map = map(Campus.next(arrivals));
        Campus.waitFor(() -> map.getMarkers().size() == 4);
        assertEquals("校本部", map.getMarkers().get(0).getTitle());
        assertEquals(22.639, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void arrivalsShowArrivingComingSoonOrTheClockTimeAndAreRenewedEachPeriod() throws Exception {
        // Traffic.clock is replaced before the server starts, so the arrival texts below come out
        // the same on every run.
        Traffic.clock = Clock.fixed(Instant.parse("2026-03-02T00:00:00Z"), ZoneId.of("Asia/Taipei")); // 08:00
        try {
            Campus.server();
            Activity arrivals = route(Campus.start(new Intent(RuntimeEnvironment.getApplication(), BusActivity.class)));
            ListView stops = arrivals.findViewById(R.id.busListView);
            Campus.waitFor(() -> stops.getAdapter() != null);
            assertEquals("進站中", text(stops, 0, R.id.content));
            assertEquals(View.VISIBLE, row(stops, 0).findViewById(R.id.imageView01).getVisibility());
            assertEquals("即將到站", text(stops, 1, R.id.content));
            assertEquals(View.VISIBLE, row(stops, 1).findViewById(R.id.imageView02).getVisibility());
            assertEquals("到站時間:08:05", text(stops, 2, R.id.content));
            assertEquals(View.GONE, row(stops, 2).findViewById(R.id.imageView02).getVisibility());
            // Three minutes later the clock reads 08:03, so the row 2 bus due at 08:05 is two
            // minutes off and is expected to show as coming soon, while row 0 moves on to 08:30.
            Traffic.clock = Clock.offset(Traffic.clock, Duration.ofMinutes(3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33)); // bus_update_period 30 s, then a tick
            Campus.waitFor(() -> "即將到站".equals(text(stops, 2, R.id.content)));
            assertEquals("到站時間:08:30", text(stops, 0, R.id.content));
        } finally {
            // Restored even when an assertion fails, because Traffic.clock is static and later
            // tests share it.
            Traffic.clock = Clock.systemDefaultZone();
        }
    }

    @Test
    public void bikeStationsOnTheMapRenewedEveryHalfMinuteAndAStationsPage() throws Exception {
        Activity menu = traffic();
        menu.findViewById(R.id.btnIcon3).performClick();
        Activity bikes = Campus.next(menu);
        GoogleMap map = map(bikes);
        Campus.waitFor(() -> map.getMarkers().size() == 2);
        Marker campus = map.getMarkers().get(0);
        assertEquals("校本部站", campus.getTitle());
        assertEquals("12/8", campus.getSnippet());
        // Idling 30 s runs the half-minute renewal, which places new markers, so the first marker
        // becomes a different object; it is compared by identity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Campus.waitFor(() -> map.getMarkers().get(0) != campus);
        // The second station's info window opens PoiContentActivity, with the station's
        // description and image URL passed as extras.
        map.clickInfoWindow(map.getMarkers().get(1));
        Activity station = Campus.next(bikes);
        assertTrue(station instanceof PoiContentActivity);
        assertEquals("捷運站2號出口", station.getIntent().getStringExtra("description"));
        assertEquals("http://mbms.campus.example/image/bike_station.png", station.getIntent().getStringExtra("imageUrl"));
        // location refused: the stations show without the my-location layer
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu.findViewById(R.id.btnIcon3).performClick();
        GoogleMap refused = map(Campus.next(menu));
        Campus.waitFor(() -> refused.getMarkers().size() == 2);
        assertFalse(refused.isMyLocationEnabled());
    }

    @Test
    public void safetyRowsDialOrShowTheirMapPictureTextOrScreen() throws Exception {
        Activity main = Campus.launch();
        main.findViewById(R.id.btn10).performClick();
        Activity safety = Campus.next(main);
        ListView rows = safety.findViewById(R.id.listView);
        Campus.waitFor(() -> rows.getAdapter() != null);
        // Each row number picks one kind of entry: 0 calls through a dialog item, 2 opens a map, 3
        // a picture, 4 a text dialog and 5 the traffic screen.
        shadowOf(rows).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(safety).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:075550119", call.getDataString());
        shadowOf(rows).performItemClick(2);
        // peekNextStartedActivity leaves the intent in the queue, and it is kept here so the same
        // map page can be started again at the end.
        Intent mapPage = shadowOf(safety).peekNextStartedActivity();
        GoogleMap map = map(Campus.next(safety));
        Campus.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("停車場", map.getMarkers().get(1).getTitle());
        // With fine location granted, the safety map turns on the my-location layer.
        assertTrue(map.isMyLocationEnabled());
        shadowOf(rows).performItemClick(3);
        Activity picture = Campus.next(safety);
        assertTrue(picture instanceof ZoomImageActivity);
        assertEquals("safety_aed.png", picture.getIntent().getStringExtra("imgFileName"));
        Gallery shown = picture.findViewById(R.id.gallery);
        Campus.waitFor(() -> shown.getAdapter() != null); // fetched from the server
        shadowOf(rows).performItemClick(4);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("防災須知", shadowOf(text).getTitle().toString());
        assertTrue(shadowOf(text).getMessage().toString().startsWith("地震時先就近躲在堅固的桌下"));
        shadowOf(rows).performItemClick(5);
        assertTrue(Campus.next(safety) instanceof TrafficActivityV2);
        // location taken back in the settings: the map page, rebuilt, shows without the my-location layer
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starting the saved intent builds a new map screen, which reads the permission after it
        // was denied.
        GoogleMap rebuilt = map(Campus.start(mapPage));
        Campus.waitFor(() -> rebuilt.getMarkers().size() == 2);
        assertFalse(rebuilt.isMyLocationEnabled());
    }

    @Test
    public void theOlderTrafficScreensStartAndShow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The older screens are started directly; the menu's btnIcon2 is checked only by the class
        // name of the screen it starts, not by running that screen.
        Activity menu = Campus.start(new Intent(app, TrafficActivity.class));
        menu.findViewById(R.id.btnIcon2).performClick();
        assertEquals(BusActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        WebView info = Campus.start(new Intent(app, TrafficInfoActivity.class)).findViewById(R.id.webView);
        assertTrue(html(info).contains("交通資訊"));
        WebView parking = Campus.start(new Intent(app, TrafficParkingInfoActivity.class)).findViewById(R.id.webView);
        assertTrue(html(parking).contains("停車資訊"));
    }

    /** From the main page, the traffic menu (btn9). */
    private static Activity traffic() throws Exception {
        Activity main = Campus.launch();
        main.findViewById(R.id.btn9).performClick();
        return Campus.next(main);
    }

    /** In the route list, the first route: its arrivals. */
    private static Activity route(Activity routes) throws Exception {
        ListView list = routes.findViewById(R.id.listView);
        // The route list arrives from the server, so its adapter is waited for before the row
        // count is asserted.
        Campus.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount()); // one row a route, its way back
        shadowOf(list).performItemClick(0);
        return Campus.next(routes);
    }

    private static GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        Campus.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String html(WebView web) {
        // Gives an empty string when no loadDataWithBaseURL call was made, so the contains checks
        // return false instead of throwing.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
