package tw.edu.belmelin.tool;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import tw.edu.belmelin.act.BuildConfig;

/**
 * Device facts and resources looked up by name.
 */
public class SystemInfoTool {

    /** The app's string resource of that name, e.g. "URL_BEACON_INFO". */
    public static String getStringFromResources(String name, Resources resources) {
        return resources.getString(resources.getIdentifier(name, "string", BuildConfig.APPLICATION_ID));
    }

    /** A screen 550 dp wide or more is a pad, as in BasicActivity. */
    public static boolean isPad(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ImageTool.px2dip(context, wm.getDefaultDisplay().getWidth()) >= 550;
    }

    /** Whether the device has an orientation sensor, as in BasicActivity. */
    public static boolean chechkSensor(Context context) {
        SensorManager sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
    }
}
