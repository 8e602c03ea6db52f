/*
 * Draws a button that tilts about its vertical axis by how far its center sits from the middle of
 * the display, then paints a background bitmap, an optional icon and wrapped white text over it.
 * The icon can be set directly, or found by name in a shared map during drawing. onDraw reads the
 * display width, the bitmap from setBackgroundResource and FrameLayout layout params, so all three
 * must be in place before the first draw. The old and new coordinate fields are only stored for
 * callers.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Map;

public class ComboButton extends Button {
	private Bitmap bitmap;
	private Bitmap bgBitmap;
	private String iconFileName;
	private boolean isIconShown;
	private Map<String, Bitmap> iconMap;
	private int displayWidth;
	private int displayHeight;
	private Context context;
	private Camera mCamera = new Camera();
	private TextPaint tPaint = new TextPaint();
	private Paint paint = new Paint();
	/**
	 * The draw filter turns on anti-aliasing and bitmap filtering, so the tilted bitmaps are
	 * smoothed.
	 */
	private PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(
			0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public ComboButton(Context context) {
		super(context);
		setClickable(true);
		this.context = context;
		tPaint.setColor(Color.WHITE);// 字體顏色
		tPaint.setTextSize(15); // 字體大小
	}

	public ComboButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		this.context = context;
		tPaint.setColor(Color.WHITE);
		tPaint.setTextSize(15);
	}

	public void setIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Matrix matrix = canvas.getMatrix();
		canvas.setDrawFilter(paintFlagsDrawFilter);
		mCamera.save();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
		float centerX = (float) displayWidth / 2;
		// Tilt is 45 degrees scaled by the offset of the button center from the screen center.
		// With displayWidth 480, leftMargin 0 and width 100, degree = 45 * (240 - 50) / 240 =
		// 35.6, and a centered button gets 0.
		float degree = 45f * (centerX - (layoutParams.leftMargin + getWidth()
				/ 2))
				/ centerX;
		mCamera.rotateY(degree);
		mCamera.getMatrix(matrix);
		// Translating by minus half the size before the rotation and back after it makes the tilt
		// pivot on the button's own center instead of its top-left corner.
		matrix.preTranslate(-(getWidth() / 2), -(getHeight() / 2));
		matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		mCamera.restore();
		canvas.concat(matrix);
		canvas.drawBitmap(bgBitmap, 0, 0, paint);

		// The icon is looked up by name only until one is found; after that isIconShown stops
		// further map lookups until it is reset.
		if (!isIconShown && iconFileName != null) {
			Bitmap iconBm = iconMap.get(iconFileName);
			if (iconBm != null) {
				bitmap = iconBm;
				setIconShown(true);
			}
		}
		// 如果已經有圖示，就繪出
		if (bitmap != null) {
			int left = 5;
			// The icon sits 5 pixels from the left and is centered vertically in the measured
			// height.
			int top = (getMeasuredHeight() - bitmap.getHeight()) / 2;
			canvas.drawBitmap(bitmap, left, top, paint);
		}

		int textWidth = getMeasuredWidth();
		// Text wraps within the width minus 30 pixels, which matches the 30-pixel left offset used
		// when drawing it.
		StaticLayout layout = new StaticLayout(getText(), tPaint, textWidth - 30,
				Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		canvas.save();
		canvas.translate(0 + 30, 10);// 從30，10開始畫
		layout.draw(canvas);
		canvas.restore();// 回到之前的狀態
	}

	@Override
	public void setBackgroundResource(int resid) {
		// This only decodes the resource into bgBitmap for onDraw; it does not call the parent
		// method, so the view's real background is not set.
		bgBitmap = BitmapFactory.decodeResource(context.getResources(), resid);
	}

	public void setX(int newX) {
		// This overloads View.setX(float) rather than overriding it, so it only stores the value
		// and does not move the view.
		this.newX = newX;
	}

	public void setY(int newY) {
		this.newY = newY;
	}

	private int oldX = 0;
	private int oldY = 0;
	private int newX = 0;
	private int newY = 0;

	public int getOldX() {
		return oldX;
	}

	public void setOldX(int oldX) {
		this.oldX = oldX;
	}

	public int getOldY() {
		return oldY;
	}

	public void setOldY(int oldY) {
		this.oldY = oldY;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public boolean isIconShown() {
		return isIconShown;
	}

	public void setIconShown(boolean isIconShown) {
		this.isIconShown = isIconShown;
	}

	public Map<String, Bitmap> getIconMap() {
		return iconMap;
	}

	public void setIconMap(Map<String, Bitmap> iconMap) {
		this.iconMap = iconMap;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int disWidth) {
		this.displayWidth = disWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int disHeight) {
		this.displayHeight = disHeight;
	}
}
