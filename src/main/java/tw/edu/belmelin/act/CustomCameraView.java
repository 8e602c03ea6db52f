package tw.edu.belmelin.act;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Preview of the rear camera under the AR layer. The camera opens when the surface is created and
 * is released by closeCamera(), which also runs when the surface goes away.
 */
public class CustomCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CustomCameraView.class.getSimpleName();
    private Camera camera;

    public CustomCameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // ARViewActivity stays in portrait
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
        } catch (Exception ex) {
            Log.d(TAG, "Error:" + ex.toString());
            closeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            camera.stopPreview();
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
