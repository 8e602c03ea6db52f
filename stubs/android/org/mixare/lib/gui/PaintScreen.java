/*
 * Small replacement for org.mixare.lib.gui.PaintScreen (the mixare library is not served): keeps
 * the paint state (fill, colour, font size) and draws on the Canvas that it is handed. Only the
 * members that the app calls.
 */
package org.mixare.lib.gui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PaintScreen {
	private Canvas canvas;
	private int width, height;
	private Paint paint = new Paint();

	public PaintScreen() {
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		setFill(true);
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFill(boolean fill) {
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setFontSize(float size) {
		paint.setTextSize(size);
	}

	public void paintLine(float x1, float y1, float x2, float y2) {
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	public void paintCircle(float x, float y, float radius) {
		canvas.drawCircle(x, y, radius, paint);
	}

	public void paintRect(float x, float y, float width, float height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/** Draws text with its baseline starting at (x, y). */
	public void paintText(float x, float y, String text, boolean underline) {
		paint.setUnderlineText(underline);
		canvas.drawText(text, x, y, paint);
		paint.setUnderlineText(false);
	}
}
