package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey rim, a bar swept clockwise from the top over the given degrees
 * (0 to 360) and a text in the middle. The setters only keep the values, and updateWheel redraws
 * through postInvalidate, so a worker thread may call all three.
 */
public class ProgressWheel extends View {

	private volatile int progress = 0;	// 進度的角度 0~360
	private volatile String text = "";	// 中間的文字
	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF wheelBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setColor(Color.GRAY);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(4 * density);
		barPaint.setColor(Color.rgb(0x15, 0x65, 0xc0));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(8 * density);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(18 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(360, progress));
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	/**
	 * 重畫進度條
	 */
	public void updateWheel() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = barPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight()) - 2 * inset;
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		wheelBounds.set(left, top, left + size, top + size);
		canvas.drawArc(wheelBounds, 0, 360, false, rimPaint);
		canvas.drawArc(wheelBounds, -90, progress, false, barPaint);
		canvas.drawText(text, getWidth() / 2f,
				getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
	}
}
