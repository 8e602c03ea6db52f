/*
 * A video view that sizes itself to whatever space its parent offers, regardless of the video's
 * own dimensions.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class KVideoView extends VideoView {
	public KVideoView(Context context) {
		super(context);
	}

	public KVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a default of 0, getDefaultSize takes the spec size for exact or at-most specs and 0
		// when the spec is unspecified.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
