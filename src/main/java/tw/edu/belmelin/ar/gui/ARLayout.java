package tw.edu.belmelin.ar.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.util.ArrayList;

import tw.edu.belmelin.tool.ImageTool;

/**
 * 擴增實境圖層
 * Reads the orientation sensor itself and places each ARMaker over the camera preview: across by
 * its azimuth against the heading, down by its inclination against the pitch. Markers that would
 * cover one already placed move down one yUnit at a time, and none goes above yBaseUnit.
 */
public class ARLayout extends View implements SensorEventListener {
	/** The camera's view angles in degrees; across, the same cone that the radar's sight lines show. */
	private static final float VIEW_ANGLE_X = 45f;
	private static final float VIEW_ANGLE_Y = 60f;

	public boolean debug = false;

	private SensorManager sensorManager;
	private ArrayList<ARMaker> arViews = new ArrayList<ARMaker>();
	private int screenWidth;
	private int screenHeight;
	private int yBaseUnit;
	private int yUnit;
	/** Heading (values[0]) and pitch (values[1]) of the last orientation event, in degrees. */
	private volatile float direction = 0;
	private volatile float inclination = -90;
	private Paint p = new Paint();

	public ARLayout(Activity activity) {
		super(activity);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setyBaseUnit(int yBaseUnit) {
		this.yBaseUnit = yBaseUnit;
	}

	public void setyUnit(int yUnit) {
		this.yUnit = yUnit;
	}

	public void addARView(ARMaker mk) {
		arViews.add(mk);
	}

	public void clearARViews() {
		arViews.clear();
	}

	/** Stops the orientation updates and drops the markers. */
	public void close() {
		sensorManager.unregisterListener(this);
		arViews.clear();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			direction = event.values[0];
			inclination = event.values[1];
			postInvalidate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = ImageTool.dip2px(getContext(), 120);
		int h = ImageTool.dip2px(getContext(), 50);
		ArrayList<Rect> placed = new ArrayList<Rect>();
		for (ARMaker mk : arViews) {
			// -180..180 degrees from the middle of the screen, right is positive
			float dx = (mk.azimuth - direction) % 360;
			if (dx > 180) dx -= 360;
			if (dx < -180) dx += 360;
			// pitch -90 is the phone held upright; a place at inclination -80 sits below the middle
			float dy = inclination - mk.inclination;
			mk.x = (int) (screenWidth / 2 + dx * screenWidth / VIEW_ANGLE_X) - w / 2;
			mk.y = Math.max(yBaseUnit, (int) (screenHeight / 2 - dy * screenHeight / VIEW_ANGLE_Y) - h / 2);
			mk.visible = Math.abs(dx) < 90 && mk.x + w > 0 && mk.x < screenWidth;
			if (!mk.visible)
				continue;
			Rect r = new Rect(mk.x, mk.y, mk.x + w, mk.y + h);
			for (int i = 0; i < placed.size(); i++) {
				if (Rect.intersects(r, placed.get(i))) {
					r.offset(0, yUnit > 0 ? yUnit : h);
					i = -1;
				}
			}
			placed.add(r);
			mk.y = r.top;
			mk.visible = mk.y < screenHeight;
			mk.layout(r.left, r.top, r.right, r.bottom);
			if (mk.visible)
				mk.draw(canvas);
		}
		if (debug) {
			p.setColor(Color.YELLOW);
			p.setTextSize(ImageTool.dip2px(getContext(), 14));
			canvas.drawText("direction " + direction + " inclination " + inclination, 10, screenHeight - 20, p);
		}
	}
}
