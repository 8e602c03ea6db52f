package tw.edu.belmelin.ar.gui;

import android.graphics.Color;

import java.util.HashMap;
import java.util.List;

import org.mixare.lib.gui.PaintScreen;
import org.mixare.lib.gui.ScreenObj;

public class RadarPoints implements ScreenObj {
	private static final String TAG = "RadarPoints";

	static float originX;
	static float originY;

	private float radius = 60;
	static int radarColor = Color.argb(255, 236, 123, 9);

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

	@Override
	public float getWidth() {
		return radius * 2;
	}

	@Override
	public float getHeight() {
		return radius * 2;
	}

	@Override
	public void paint(PaintScreen dw) {			
		dw.setFill(true);

		dw.setColor(radarColor);

		// Rings are painted largest first. Each white circle is 1px wider than the coloured one
		// painted over it, which leaves a thin white border.
		dw.paintCircle(originX + radius, originY + radius, radius);// outer
																	// circle
		dw.setColor(Color.argb(255, 255, 255, 255));
		dw.paintCircle(originX + radius, originY + radius, radius * 3f / 4f
				+ 1);// outer
		dw.setColor(Color.argb(255, 209, 113, 24));
		dw.paintCircle(originX + radius, originY + radius, radius * 3f / 4f);// outer
		dw.setColor(Color.argb(255, 255, 255, 255));
		dw.paintCircle(originX + radius, originY + radius, radius * 1f / 2f
				+ 1);// inner
		dw.setColor(Color.argb(255, 165, 94, 42));
		dw.paintCircle(originX + radius, originY + radius, radius * 1f / 2f);// inner

		// paint all the points on the map
		int length = allPoiList.size();

		// Assumes the list is non-empty and sorted by ascending "distance": the first entry is the
		// minimum and the last is the maximum.
		double minDistance = Double.valueOf(allPoiList.get(0).get("distance"));
		double maxDistance = Double.valueOf(allPoiList.get(length - 1).get(
				"distance"));

		// The percentage of radar coverage for POIs displayed
		double percentage = 1.2;
		// Stretching the range by 1.2 places the farthest point at about 83% of the radius.
		// Example: min 100, max 600 gives range 600, so 600 maps to 500·r/600 ≈ 0.83r. Equal
		// distances give a range of 0, and every point is then drawn at the centre.
		double distanceRange = (maxDistance - minDistance) * percentage;
		for (HashMap<String,String> poiDetailMap : allPoiList) {

			dw.setColor(Color.argb(255, 255, 255, 255));
			// The "aa" value is taken as degrees. Subtracting 90 puts 0 at the top of the disc.
			double angle = Double.valueOf(poiDetailMap.get("aa")) - 90;
			double pointPos;
			double pointDistance = Double.valueOf(poiDetailMap.get("distance"));
			pointPos = distanceRange > 0 ? (pointDistance-minDistance)*radius / distanceRange : 0;

			float x = 0;
			float y = 0;
			x = (float) (Math.cos(Math.toRadians(angle)) * pointPos);
			y = (float) (pointPos * Math.sin(Math.toRadians(angle)));

			// Offsets by the radius to the disc centre and draws a 2×2 dot centred on the point.
			dw.paintRect(x + radius - 1, y + radius - 1, 2, 2);
		}

		// 畫指南針
		dw.setFill(true);
		dw.setColor(Color.argb(255, 255, 0, 0));
        dw.setFontSize(14);
        
        float x = 0 - 1, y = -1;
        // "N" sits at the top centre, just above the disc.
        dw.paintText(radius + x, y, "N", false);

	}

	/**
	 * @return the radious
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * @param radius
	 *            the radius to set
	 */
	public void setRadius(float radius) {
		this.radius = radius;
	}

}
