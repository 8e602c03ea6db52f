/*
 * Small replacement for org.mixare.lib.gui.ScreenObj (the mixare library is not served): an object
 * of a given size that paints itself on a PaintScreen. Only the members that the app calls.
 */
package org.mixare.lib.gui;

public interface ScreenObj {

	float getWidth();

	float getHeight();

	void paint(PaintScreen dw);
}
