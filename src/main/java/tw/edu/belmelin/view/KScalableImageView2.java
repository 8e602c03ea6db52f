/*
 * Displays a bitmap scaled to fit the screen, which can be dragged with one finger and pinched to
 * zoom. relocateImage decides whether the image is wide or tall and sets its fitted size and
 * origin. onTouchEvent records drag deltas and passes events to a ScaleGestureDetector that
 * multiplies scaleFactor. onDraw turns the scale, origin and deltas into drawable bounds on a
 * scaled canvas. When the finger lifts, wide images are clamped back to scale 1 or to the
 * horizontal edges; tall images are left as they are.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.ImageView;

public class KScalableImageView2 extends ImageView {
	private static String TAG = "可縮放ImageView";
	private MotionEvent event;
	private boolean isWideImage;// 是否為寬圖
	private Display display;
	private ScaleGestureDetector detector;
	private Bitmap bm;
	private Canvas canvas;
	private Drawable imgDrawable;
	/**
	 * mX and mY carry the drag distance since the last draw; preX and preY are the reference point
	 * for the next move.
	 */
	private float preX, preY, mX, mY;// mX,mY:想移動的偏移值
	private float centerX, centerY;// 兩指中心點的座標
	/**
	 * 圖片位置
	 */
	private int defaultX, defaultY;
	/**
	 * 縮放倍率
	 */
	private float scaleFactor = 1.0f;
	private int defaultWidth, defaultHeight;
	private Context context;

	/**
	 * 實際在canvas上的座標點
	 */
	int canvasLeft, canvasTop, canvasRight, canvasButton;

	public KScalableImageView2(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public KScalableImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public KScalableImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				Log.d(TAG, "結束:" + detector.getScaleFactor());
				// Ending a gesture applies its last factor again, after onScale has already
				// applied it.
				scaleFactor *= detector.getScaleFactor();
				invalidate();
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				Log.d(TAG, "開始:" + detector.getScaleFactor());
				invalidate();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Log.d(TAG, "縮放中:" + detector.getScaleFactor());
				scaleFactor *= detector.getScaleFactor();
				invalidate();
				// This needs a second pointer in the event that onTouchEvent saved before calling
				// the detector.
				float sx = event.getX(1);
				float sy = event.getY(1);
				Log.d(TAG, "第二指位置:" + sx + "," + sy);

				return true;
			}
		});
	}

	/**
	 * 設定圖片到ImageView元件上
	 * 
	 * @param bm
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.bm = bm;

		imgDrawable = new BitmapDrawable(bm);
		relocateImage();
	}

	/**
	 * 重新定位整張圖片的初始位置與大小
	 */
	public void relocateImage() {
		defaultWidth = imgDrawable.getIntrinsicWidth();
		defaultHeight = imgDrawable.getIntrinsicHeight();

		// On a 720x1280 display, a 400x800 image gives widthScale 1.8 and heightScale 1.6, so it
		// counts as tall: 640 wide, 1280 high, x = (720 - 640) / 2 = 40.
		float widthScale = 1.0f * display.getWidth() / defaultWidth;
		float heightScale = 1.0f * display.getHeight() / defaultHeight;
		// 判斷圖片是寬圖或高圖。此判斷關係到圖片放大縮小
		// 若是寬圖，還要考慮圖片的座標不能超出邊界
		if (widthScale <= heightScale) {
			defaultWidth = display.getWidth();
			defaultHeight *= widthScale;
			defaultX = 0;
			defaultY = (int) ((display.getHeight() - defaultHeight) / 2);
			isWideImage = true;
		}
		// 高圖要考慮是否圖片的寬小於螢幕寬
		else {
			defaultWidth *= heightScale;
			defaultHeight = display.getHeight();
			defaultX = (int) ((display.getWidth() - defaultWidth) / 2);
			defaultY = 0;
			isWideImage = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		this.canvas = canvas;
		canvas.save();
		Log.d(TAG, "新圖scale:" + scaleFactor);
		canvas.scale(scaleFactor, scaleFactor);
		Log.d(TAG, "放大倍數是否為1.0?" + (scaleFactor == 1.0f));
		defaultX += mX;// 新x值
		Log.d(TAG, "移動距離:" + mX + "," + mY + ",\t新位置:" + defaultX + "," + defaultY);

		// 實際canvas上的座標點
		canvasLeft = (int) (defaultX / scaleFactor);

		// 最上方不可超出上界
		canvasTop = (int) (defaultY + mY - display.getHeight()
				* ((1.0f - (1 / scaleFactor))) / 2);
		if (canvasTop > 0
				|| canvasTop < -(defaultHeight - (display.getHeight() / scaleFactor))) {
			canvasTop = (int) (defaultY - display.getHeight()
					* ((1.0f - (1 / scaleFactor))) / 2);
		} else {
			defaultY += mY;
		}
		// Clearing the deltas means each move shifts the image exactly once.
		mX = 0;
		mY = 0;
		canvasRight = canvasLeft + defaultWidth;
		canvasButton = canvasTop + defaultHeight;

		imgDrawable.setBounds(canvasLeft, canvasTop, canvasRight, canvasButton);
		imgDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.event = event;
		// The scale detector gets each event before the drag logic; unmasked pointer-down and
		// pointer-up actions reach the default branch.
		detector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			preX = event.getX();
			preY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float mx = event.getX();
			float my = event.getY();
			moveImage(mx, my);
			break;
		case MotionEvent.ACTION_UP:
			// 寬圖才有左右移動不超出上下界的限制
			if (isWideImage) {
				// 移動離開螢幕超過界線，則讓圖片回到邊界
				if (scaleFactor < 1.0f) {
					scaleFactor = 1.0f;
					invalidate();
				}
				if (defaultX > 0) {
					defaultX = 0;
					invalidate();
				}
				// 右界重合
				else if (Math.abs(defaultX) > Math.abs(display.getWidth()
						* (1.0f - (1 / scaleFactor)))) {
					defaultX = (int) -(display.getWidth() - (display.getWidth() / scaleFactor));
					invalidate();
				}
				return true;
			} else {
				// Returning false leaves a tall image's release unhandled by this view.
				return false;
			}
		default:
			return true;
		}
		return true;
	}

	/**
	 * 移動圖片位置
	 * 
	 * @param newX
	 * @param newY
	 */
	private void moveImage(float newX, float newY) {
		// The delta is measured from the previous move event, not from the first touch.
		mX = newX - preX;
		mY = newY - preY;

		preX = newX;
		preY = newY;

		invalidate();
	}

}
