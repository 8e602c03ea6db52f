/*
 * Gallery whose selected page, when it is a ZoomImageView, can be pinch-zoomed, double-tap zoomed
 * and panned. The touch listener scales with two fingers, the gesture detector fed from
 * onTouchEvent handles double taps, and onScroll chooses between panning the image and paging the
 * Gallery. On release, onTouchEvent recentres an oversized image vertically. Each handler
 * refetches getSelectedView into the shared imageView field and leaves the Gallery's default
 * behaviour when isEanbleGPS is true. screenWidth and screenHeight start at 0 and should be set
 * before the bounds checks mean anything.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

public class ZoomImageBox extends Gallery{
	
	private ZoomImageView imageView;
	private GestureDetector gestureDetector = new GestureDetector(getContext(), new MySimpleGesture());
	public int screenWidth,screenHeight;
	public void setScreenWidth(int width){
		screenWidth= width;
	}
	public void setScreenHeight(int height){
		screenHeight = height;
	}
	
	public ZoomImageBox(Context context,AttributeSet attrs){
		this(context , attrs, android.R.attr.galleryStyle);
	}
	
	public ZoomImageBox(Context context){
		this(context, null);
		
	}
	
	public ZoomImageBox(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// The other constructors chain here, so every instance gets the pinch listener.
		this.setOnTouchListener(new View.OnTouchListener() {
			// Kept across events of one gesture: ACTION_DOWN resets both, and the first two-finger
			// MOVE records the starting finger distance in baseValue.
			private float originalScale;
			private float baseValue=0;
           @Override
            public boolean onTouch(View v, MotionEvent event) {
           	View v_new=getSelectedView();
           	if (v_new instanceof ZoomImageView){
           		imageView = (ZoomImageView)v_new;
           		imageView.setScaleType(ImageView.ScaleType.MATRIX);
           		if(imageView.isEanbleGPS){
           			return false;
           		}else{
           			switch(event.getAction()){
           			case MotionEvent.ACTION_DOWN:
           				
           				baseValue = 0;
                    originalScale = imageView.getScale();
           				break;
           			case MotionEvent.ACTION_MOVE:
           				if (event.getPointerCount() == 2){
           					float x = event.getX(0) - event.getX(1);
           					float y = event.getY(0) - event.getY(1);
           					float value = (float)Math.sqrt(x * x + y * y);// 计算两点的距离
           					if(baseValue==0){
           						baseValue = value;
           					}else{
           						// With a start distance of 200, originalScale 1.5 and a current
           						// distance of 300, scale is 1.5*300/200 = 2.25. The focus point x
           						// + getX(1) works out to pointer 0's x.
           						float scale = originalScale*(value / baseValue);// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
           						imageView.zoomTo(scale,x + event.getX(1), y + event.getY(1));
           					}
           				}
           			}
           		}
           	}
           	// Returning false lets the event go on to onTouchEvent below, which feeds the gesture
           	// detector and the Gallery.
           	return false;
			}
		});
	}
	
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		//双击的第二下Touch down时触发
		@Override
		public boolean onDoubleTap(MotionEvent e){
			View v_new=getSelectedView();
           	if (v_new instanceof ZoomImageView){
           		imageView = (ZoomImageView)v_new;
           		// Above getScaleRate the image zooms down to that rate, otherwise to 1, each time
           		// about the screen centre.
           		if(imageView.getScale()>imageView.getScaleRate()){
           			imageView.zoomTo(imageView.getScaleRate(), screenWidth/2, screenHeight/2,200);
           		}else{
           			imageView.zoomTo(1, screenWidth/2, screenHeight/2,200);
           		}
           	}
			return true;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Not calling super keeps a fling from moving the Gallery.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View v_new=getSelectedView();
		Log.d("順序", "onScroll");
		if (v_new instanceof ZoomImageView){
			imageView = (ZoomImageView)v_new;
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			if(imageView.isEanbleGPS){
				super.onScroll(e1, e2, distanceX, distanceY);
				return false;
			}
			float []values = new float[9];
			Matrix m = imageView.getImageMatrix();
			m.getValues(values);
			// values[2] is the matrix's x translation, the image's left edge on screen.
			float scaledWidth = imageView.getScale()*imageView.getImageWidth() , scaledHeight = imageView.getScale()*imageView.getImageHeight();
			// When the scaled image fits the screen both ways, the drag just pages the Gallery;
			// the edges computed here feed only the logs.
			if( (int)scaledWidth<=screenWidth && (int)scaledHeight<=screenHeight){//圖片沒有超出螢幕時，直接交給Gallery捲動
				float right = scaledWidth + values[2];
				Rect r = new Rect();
				imageView.getGlobalVisibleRect(r);
				if(distanceX>0){
					Log.d("左移", "r.right:"+r.right+"\tright:"+right+"\tscreenWidth:"+screenWidth+"\tdistanceX:"+distanceX+"\tdistanceY:"+distanceY);
				}else if(distanceX<0){
					Log.d("右移", "r.right:"+r.right+"\tright:"+right+"\tscreenWidth:"+screenWidth+"\tdistanceX:"+distanceX+"\tdistanceY:"+distanceY);
				}
				return super.onScroll(e1, e2, distanceX, distanceY);
			}else {
				float right;
				right = scaledWidth + values[2];
				Rect r = new Rect();
				imageView.getGlobalVisibleRect(r);
				if(distanceX>0){//往左滑：判斷右邊邊界
					Log.d("左移", "r.right:"+r.right+"\tright:"+right+"\tscreenWidth:"+screenWidth+"\tdistanceX:"+distanceX+"\tdistanceY:"+distanceY);
					// Example: screenWidth 1080, scaledWidth 2000, left -1000 gives right 1000 <
					// 1080, so the right edge is already inside the screen and the Gallery pages;
					// otherwise the image pans by the negated distances.
					if(right<screenWidth){//往左滑，右邊到底的時候
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						imageView.postTranslate(-distanceX, -distanceY);
					}
				}else if(distanceX<0){//往右滑：判斷左邊界
					Log.d("右移", "r.right:"+r.right+"\tright:"+right+"\tscreenWidth:"+screenWidth+"\tdistanceX:"+distanceX+"\tdistanceY:"+distanceY);
					// Dragging right pages the Gallery if the view's visible rect ends before
					// screenWidth or the image's left edge is past 0; otherwise the image pans.
					if(r.right<screenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
				    }else if(values[2] > 0){//往右滑，左邊到底的情況
				    	super.onScroll(e1, e2, distanceX, distanceY);
				    }else{
				    	imageView.postTranslate(-distanceX, -distanceY);
					}
				}
				// Reports the scroll handled whether it panned the image or paged the Gallery.
				return true;
			}
		}else{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float scaledWidth,scaledHeight;
		// Every event reaches the detector first so double taps are caught whatever follows.
		gestureDetector.onTouchEvent(event);
		if(event.getAction()==MotionEvent.ACTION_UP){
			Log.d("順序", "onTouchEvent:ACTION_UP");
			View v_new=getSelectedView();
			if(v_new instanceof ZoomImageView){
				imageView = (ZoomImageView)v_new;
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				if(imageView.isEanbleGPS){
					return super.onTouchEvent(event);
				}
				float imgScale = imageView.getScale();
				scaledWidth = imageView.getImageWidth()*imgScale;
				scaledHeight = imageView.getImageHeight()*imgScale;
				Log.d("MyGallery onTouchEvent", "imageView.getScale()"+imgScale);
				if((int)scaledWidth>screenWidth || (int)scaledHeight>screenHeight){
					float v[] = new float[9];
					Matrix m = imageView.getImageMatrix();
					m.getValues(v);
					
					float top = v[Matrix.MTRANS_Y];
					float bottom = top + scaledHeight;
					Log.i("top & bottom", "top"+top+"\tbottom:"+bottom+"\tscreenHeight:"+screenHeight);
					// The centring height comes from the grandparent view, not screenHeight.
					View parent = ((View)getParent().getParent());
					int height = parent.getHeight();
					//圖片上下超出範圍時，移回垂直置中
					if((((top > 0) && (bottom < height)) || ((top <=0) && (bottom >= height)))){
						
					}else if(top > 0){
						// No move when the image sits inside the height or covers it fully. Else,
						// with height 1000, scaledHeight 1200 and top 50, the shift is -50 +
						// (1000-1200)/2 = -150, leaving top at -100 and the image centred.
						imageView.postTranslateDur(-top+(height-scaledHeight)/2.0F, 200);
					}else if(bottom < height){
						// With height 1000, scaledHeight 1200 and top -300 (bottom 900), the shift
						// is 100 - (-100) = 200, again leaving top at -100.
						imageView.postTranslateDur((height-bottom)-(height-scaledHeight)/2.0F, 200);
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
