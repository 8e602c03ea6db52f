/*
 * Small replacement for org.mixare.lib.gui.ScreenLine (the mixare library is not served): a point
 * on the screen, taken as the end of a line from the origin, that can be rotated about the origin
 * and moved. Only the members that the app calls.
 */
package org.mixare.lib.gui;

public class ScreenLine {
	public float x, y;

	public ScreenLine() {
		set(0, 0);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** Turns the point about the origin by t radians (clockwise on the screen, where y grows down). */
	public void rotate(float t) {
		double cos = Math.cos(t);
		double sin = Math.sin(t);
		float xp = (float) (cos * x - sin * y);
		float yp = (float) (sin * x + cos * y);
		x = xp;
		y = yp;
	}

	public void add(float x, float y) {
		this.x += x;
		this.y += y;
	}
}
