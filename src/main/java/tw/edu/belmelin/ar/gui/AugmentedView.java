/*
 * Draws a rotating radar of points of interest. onDraw hands the canvas and its size to the
 * PaintScreen set through setdWindow. drawRadar then turns the canvas by the angle field, lets a
 * RadarPoints object paint the list from setAllPoiList, and adds two fixed lines marking the field
 * of view. setdWindow must be called before the first draw, and any exception during drawing is
 * caught and dropped, leaving that frame without a radar.
 */
package tw.edu.belmelin.ar.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import org.mixare.lib.gui.PaintScreen;
import org.mixare.lib.gui.ScreenLine;

import tw.edu.belmelin.tool.ImageTool;

public class AugmentedView extends View {

	int xSearch = 200;
	int ySearch = 10;
	int searchObjWidth = 0;
	int searchObjHeight = 0;

	private RadarPoints radarPoints = new RadarPoints();
	private ScreenLine lrl = new ScreenLine();
	private ScreenLine rrl = new ScreenLine();
	private float rx = 10;
	private float ry = 20;
	private float angle = 0;
	private PaintScreen dWindow;

	Context context;

	public AugmentedView(Context context) {

		super(context);
		this.context = context;

	}

	/**
	 * @return the angle
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * @param angle
	 *            the angle to set
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * @return the dWindow
	 */
	public PaintScreen getdWindow() {
		return dWindow;
	}

	/**
	 * @param dWindow
	 *            the dWindow to set
	 */
	public void setdWindow(PaintScreen dWindow) {
		this.dWindow = dWindow;
	}

	Paint zoomPaint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		try {

			dWindow.setWidth(canvas.getWidth());
			dWindow.setHeight(canvas.getHeight());
			dWindow.setCanvas(canvas);

			// --draw radar points--
			drawRadar(dWindow, angle);

		} catch (Exception ex) {
		}

	}

	/**
	 * The field of view is 45 degrees, so each edge line is turned by half of it, 22.5 degrees, to
	 * one side of straight up.
	 */
	public static final float DEFAULT_VIEW_ANGLE = (float) Math.toRadians(45);

	/**
	 * draw radar map and calculate the radar location
	 * 
	 * @param dWindow
	 * @param orientation
	 */
	private void drawRadar(PaintScreen dWindow, float orientation) {
		// Each line starts as a vector one radius long pointing up, is rotated to one edge of the
		// cone, and is then moved to the radar centre at (rx + radius, ry + radius). The radius
		// used here is the one left by the previous frame, which is the default 60 on the first
		// frame.
		lrl.set(0, -radarPoints.getRadius()); // as zero degree is top
		lrl.rotate((float) (DEFAULT_VIEW_ANGLE / 2f));

		lrl.add(rx + radarPoints.getRadius(), ry + radarPoints.getRadius());

		rrl.set(0, -radarPoints.getRadius());
		rrl.rotate((float) (-DEFAULT_VIEW_ANGLE / 2f));
		rrl.add(rx + radarPoints.getRadius(), ry + radarPoints.getRadius());

		dWindow.getCanvas().save();
		// Translating to the centre, rotating and translating back turns the radar about its own
		// centre. Canvas.rotate takes degrees, so angle is read in degrees.
		dWindow.getCanvas().translate(rx + (radarPoints.getWidth() / 2),
				ry + (radarPoints.getHeight() / 2));
		dWindow.getCanvas().rotate(-orientation);
		float scale = 1f;
		dWindow.getCanvas().scale(scale, scale);
		dWindow.getCanvas().translate(-(radarPoints.getWidth() / 2),
				-(radarPoints.getHeight() / 2));

		radarPoints.setAllPoiList(allPoiList);
		radarPoints.setRadius(ImageTool.dip2px(context,60) );
		radarPoints.paint(dWindow);
		// restore undoes the rotation, so the cone lines drawn next stay fixed while the radar
		// turns beneath them.
		dWindow.getCanvas().restore();

		dWindow.setFill(false);
		dWindow.setColor(Color.argb(150, 0, 0, 220));
				dWindow.paintLine(lrl.x, lrl.y, rx + radarPoints.getRadius(), ry
				+ radarPoints.getRadius());
		dWindow.paintLine(rrl.x, rrl.y, rx + radarPoints.getRadius(), ry
				+ radarPoints.getRadius());
		
		dWindow.setColor(Color.rgb(255, 255, 255));
		dWindow.setFontSize(14);
	}

	/**
	 * @return the rx
	 */
	public float getRx() {
		return rx;
	}

	/**
	 * @param rx
	 *            the rx to set
	 */
	public void setRx(float rx) {
		this.rx = rx;
	}

	/**
	 * @return the ry
	 */
	public float getRy() {
		return ry;
	}

	/**
	 * @param ry
	 *            the ry to set
	 */
	public void setRy(float ry) {
		this.ry = ry;
	}

	private List<HashMap<String, String>> allPoiList;

	/**
	 * @return the allPoiList
	 */
	public List<HashMap<String, String>> getAllPoiList() {
		return allPoiList;
	}

	/**
	 * @param allPoiList
	 *            the allPoiList to set
	 */
	public void setAllPoiList(List<HashMap<String, String>> allPoiList) {
		this.allPoiList = allPoiList;
	}

}
