package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ListView;

/**
 * ListView whose vertical overscroll limit is fixed by this class, whatever limit the framework
 * passes in.
 */
public class StretchListView extends ListView {
	
	private Context mContext;

	private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;
	
	private int maxYOverscrollDistance;
	
	public StretchListView(Context context) {
		super(context);
		this.mContext = context;
		initBounceListView();
	}

	public StretchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initBounceListView();
	}

	public StretchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initBounceListView();
	}
	
	/**
	 * Every constructor runs this after storing mContext, which it needs for the display metrics.
	 */
	private void initBounceListView(){
		//get the density of the screen and do some maths with it on the max overscroll distance
		//variable so that you get similar behaviors no matter what the screen size
		
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final float density = metrics.density;		
		// Converts 200 dp to pixels. At density 1.5 that gives 300 px, and the cast truncates any
		// fraction.
		maxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
	}
	
    /**
     * Only the vertical limit is replaced. All other arguments, including maxOverScrollX, pass
     * through unchanged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
            int maxOverScrollY, boolean isTouchEvent) {
    	
    	Log.d("彈性List", "拉伸中");
        //the incoming maxOverScrollY is replaced with our own custom variable maxYOverscrollDistance
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxYOverscrollDistance, isTouchEvent);        
    }
	
	@Override
	public void setOverscrollHeader(Drawable header) {
		super.setOverscrollHeader(header);
	}
	
	
}
