package tw.edu.belmelin.act;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import campusserver.CampusServer;

/** Test helpers: the replacement server, the app's start as the system does it, and waiting. */
public final class Campus {

    /** Starts the replacement campus server (once per run). */
    public static void server() throws Exception {
        CampusServer.start();
    }

    /** The device: grants what the app asks the user for at start; Bluetooth LE for the beacons. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                "android.permission.CALL_PHONE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.POST_NOTIFICATIONS");
    }

    /** Holds the server's next answer at `path` until the returned latch opens; then it answers as before, or fails. */
    public static CountDownLatch hold(String path, boolean fail) throws Exception {
        server();
        CountDownLatch open = new CountDownLatch(1);
        CampusServer.Handler[] before = new CampusServer.Handler[1];
        before[0] = CampusServer.route(path, r -> {
            open.await();
            CampusServer.route(path, before[0]);
            if (fail) {
                throw new IOException("the server is down");
            }
            return before[0].handle(r);
        });
        return open;
    }

    /** Launches the app from its launcher entry, as the system does, and follows the splash to the main page. */
    public static Activity launch() throws Exception {
        return next(launcher("SplashActivity"));
    }

    /** Starts the manifest's launcher entry whose activity has this simple name, as the system does. */
    public static Activity launcher(String name) throws Exception {
        server();
        grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + name)) {
                return start(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        throw new AssertionError("no launcher entry for " + name);
    }

    /** Builds and shows the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for `from` to start another activity, then builds and shows it. */
    public static Activity next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    /** From the main page, opens My campus (btn4), logging in as the app asks on the way; returns the hub. */
    public static Activity myCampus(String id, String password) throws Exception {
        Activity main = launch();
        main.findViewById(R.id.btn4).performClick();
        Activity auth = next(main);
        ((EditText) auth.findViewById(R.id.edit1)).setText(id);
        ((EditText) auth.findViewById(R.id.edit2)).setText(password);
        auth.findViewById(R.id.btn).performClick();
        return next(auth);
    }

    /** Runs the main looper (and its clock) and lets background work go on until cond holds. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row `position` of a list, as its adapter builds it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of view `id` of a screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of view `id` in row `position` of a list. */
    public static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Waits for a dialog other than `old` and the progress dialog. */
    public static AlertDialog dialog(Dialog old) throws Exception {
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0] != old
                && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing());
        return shown[0];
    }
}
