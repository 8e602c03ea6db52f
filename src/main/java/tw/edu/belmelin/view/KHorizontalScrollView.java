/*
 * A horizontal scroll view that adds nothing to the platform class; its three constructors only
 * pass their arguments on to the matching parent constructors.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class KHorizontalScrollView extends HorizontalScrollView {

	public KHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public KHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KHorizontalScrollView(Context context) {
		super(context);
	}
}
