/*
 * Shows a map image through a matrix so it can be zoomed, panned and overlaid with a position dot.
 * The displayed matrix is mBaseMatrix followed by mSuppMatrix, and in this class only mSuppMatrix
 * changes, so its scale entry is the visible zoom. setImageDrawable fits the image to the screen
 * size given to the constructor and centres it. Every zoom goes through zoomTo, which clamps to
 * mMinZoom..mMaxZoom and recentres, and the timed variants repeat zoomTo or postTranslate through
 * mHandler until their duration passes. onDraw maps the stored latitude and longitude onto the
 * image using a reference pair chosen by floor.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView
{
	private int imageHeight;								// 圖片的高
	private int imageWidth;									// 圖片的寬
	/**
	 * Screen size from the constructor; arithScaleRate and layoutToCenter use it, while center
	 * uses the view's measured size.
	 */
	public int screenWidth;									// 螢幕的寬
	public int screenHeight;								// 螢幕的高

	/**
	 * Read at every draw; setting them does not redraw by itself.
	 */
	private double latitude;								// 緯度
	private double longitude;								// 經度

	/**
	 * Fit-to-screen factor set when a drawable is assigned; the debug marks assume the image is at
	 * this scale.
	 */
	private float scaleRate;								// 縮放比例

	private static final String TAG = "MapImageView";
	
	static final float SCALE_RATE=1.25F;

	protected Matrix mBaseMatrix = new Matrix();

	protected Matrix mSuppMatrix = new Matrix();
	
	/**
	 * Rebuilt on each getImageViewMatrix call, so a returned reference changes on the next call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();

	private final float[] mMatrixValues = new float[9];

	protected Drawable image = null;

	int mThisWidth = -1;

	int mThisHeight = -1;

	float mMaxZoom = 2.0F;

	/**
	 * Set to screenWidth/imageWidth only inside getValue, so until the first scale read it is 0
	 * and zoomTo applies no lower bound.
	 */
	float mMinZoom;
	
	/**
	 * Chooses the reference pair in onDraw: 3, or 1 and 2; any other value draws no dot.
	 */
	private int currentFloor = 0;
	
	public boolean isEanbleGPS = false;						// 是否開啟GPS定位的顯示
	public boolean isShowCycle = true;						// 是否顯示目前位置的Cycle
	/**
	 * When set, blue marks are drawn at the two reference points and the image corners, for lining
	 * them up with the map.
	 */
	public boolean isDebugMode = false;						// 是否開啟Debug模式，用來對準的點的位置

	/**
	 * Created with the view, so the animation runnables run on the thread that constructed it.
	 */
	protected Handler mHandler = new Handler();
	
	
	/**
	 * Both constructors store the sizes before init switches to matrix scaling, which
	 * setImageMatrix needs in order to take effect.
	 */
	public ZoomImageView(Context context , int imageWidth , int imageHeight,int screenWidth, int screenHeight) {
		super(context);
		this.imageHeight=imageHeight;
		this.imageWidth=imageWidth;
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;

		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs , int imageWidth , int imageHeight,int screenWidth, int screenHeight){
		super(context, attrs);
		this.imageHeight=imageHeight;
		this.imageWidth=imageWidth;
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
		init();
	}

	/** 
	 * 取得是否顯示Circle
	 * @return {@link #isShowCycle}
	 */
	public boolean isShowCycle() {
		return isShowCycle;
	}

	/**
	 * 設定是否顯示circle
	 * @param isEnable
	 */
	public void setShowCycle(boolean isEnable) {
		this.isShowCycle = isEnable;
	}
	/** 
	 * 取得是否顯示GPS
	 * @return {@link #isEanbleGPS}
	 */
	public boolean isEanbleGPS() {
		return isEanbleGPS;
	}

	/**
	 * 設定是否顯示GPS
	 * @param isEnable
	 */
	public void setEanbleGPS(boolean isEnable) {
		this.isEanbleGPS = isEnable;
	}

	/**
	 * 取得目前的樓層
	 * @return {@link #currentFloor} 的值
	 */
	public int getCurrentFloor() {
		return currentFloor;
	}

	/**
	 * 設定現在的樓層 1F = 1 ; 2F = 2; 3F = 3;
	 * @param currentFloor
	 */
	public void setCurrentFloor(int currentFloor) {
		this.currentFloor = currentFloor;
	}

	/**
	 * 取得GPS的經度值
	 * @return {@link #longitude}
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * 設定定位的經度值
	 * @param longitude
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * 取得GPS的緯度值
	 * @return {@link #latitude}
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * 設定定位的緯度值
	 * @param latitude
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * 計算縮放比率
	 */
	private void arithScaleRate() {
		// The smaller ratio makes the whole image fit: a 1080×1920 screen and a 2160×1080 image
		// give min(0.5, 1.78) = 0.5.
		scaleRate  = Math.min((float)screenWidth / imageWidth, (float)screenHeight / imageHeight);
	}

	/**
	 * 取得比例
	 * @return {@link #scaleRate}
	 */
	public float getScaleRate() {
		return scaleRate;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/**
	 * 設定最大的縮放比例
	 * @param mMaxZoom
	 */
	public void setMMaxZoom(int mMaxZoom) {
		// Takes an int, so only whole factors can be set here; the default is 2.0.
		this.mMaxZoom = mMaxZoom;
	}

	/**
	 * Consumes the first back press and tracks it so onKeyUp can treat the release as a completed
	 * press; repeats go to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
			keyEvent.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);


	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent){
		// When zoomed in past 1.0, back zooms out to 1.0 and is consumed; otherwise it falls
		// through to the default back behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.isTracking()) && (!keyEvent.isCanceled())){
			if (getScale()>1.0F){
				zoomTo(1.0F);
				return true;
			}
		} 
		return super.onKeyUp(keyCode, keyEvent);

	}


	
	/**
	 * Order matters: the scale rate comes from the stored sizes, the zoom is applied about the
	 * screen centre, and only then is the result centred.
	 */
	public void setImageDrawable(Drawable Drawable){
		super.setImageDrawable(Drawable);
		image = Drawable;
		arithScaleRate();
		zoomTo(scaleRate, screenWidth/2F, screenHeight/2F);
		layoutToCenter();
	}


	/**
	 * Maps the drawable's bounds through the current matrix and shifts each requested axis: an
	 * image smaller than the view is centred, and a larger one is pulled so no gap shows at an
	 * edge. For a view 1000 high and an image 500 high with top 100, dy = 250 − 100 = 150, moving
	 * the top to 250.
	 */
	protected void center(boolean horizontal, boolean vertical){
		if (image == null)
			return;
		Matrix matrix = getImageViewMatrix();
		RectF rectF = new RectF(0.0F, 0.0F, image.getIntrinsicWidth(), image.getIntrinsicHeight());
		matrix.mapRect(rectF);
		float dy = 0.0F;

		float dx = 0.0F;

		float height = rectF.height();
		float width = rectF.width();

		if (vertical){
			float viewHeight = getHeight();
			if (height < viewHeight)
				dy = (viewHeight - height) / 2.0F - rectF.top;
			else if (rectF.top > 0.0F)
				dy = -rectF.top;
			else if (rectF.bottom < viewHeight)
				dy = getHeight() - rectF.bottom;
		} 

		if (horizontal){
			float viewWidth = getWidth();

			if (width < viewWidth) {
				dx = (viewWidth - width) / 2.0F - rectF.left;
			}
			else {
				boolean bool = rectF.left > 0.0F;
				dx = 0F;

				if (bool){
					dx = -rectF.left;
				}
				else{
					boolean bool2 = (rectF.right < viewWidth);

					dx = 0.0F;

					if (bool2)
						dx = viewWidth - rectF.right;
				}
			}
		}

		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	private void  init(){
		Log.d(TAG, "init start");

		setScaleType(ScaleType.MATRIX);

	}

	/**
	 * 將圖片的位置置中
	 */
	public void layoutToCenter(){
		// Uses the stored image size times the current zoom and the screen size, not the drawable
		// or view size. On an axis with spare room the image is moved to the centered position.
		float imageWidth = this.imageWidth*getScale();
		float imageHeight = this.imageHeight*getScale();
		float imageViewWidth = screenWidth;
		float imageViewHeight = screenHeight;

		// With the 1080×1920 screen and 2160×1080 image at zoom 0.5, spare width is 0 and spare
		// height is 1380, so only y moves, to 690 minus the current y translation.
		float spareWidth = imageViewWidth-imageWidth;
		float spareHeight = imageViewHeight-imageHeight;

	
		float x=0, y=0;
		if (spareWidth > 0.0F)
			x = spareWidth / 2.0F - getValue(getImageViewMatrix(), Matrix.MTRANS_X);
		if (spareHeight > 0.0F)
			y = spareHeight / 2.0F - getValue(getImageViewMatrix(), Matrix.MTRANS_Y);
		postTranslate(x,y);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Besides reading one entry, this refreshes mMinZoom, so every scale read also updates the
	 * lower zoom bound.
	 */
	protected float getValue(Matrix matrix, int index){
		matrix.getValues(mMatrixValues);
		mMinZoom = ((float) screenWidth/1F/imageWidth);
		return mMatrixValues[index];
	}

	/**
	 * Index 0 is the x scale; with no rotation in the matrix it equals the zoom factor.
	 */
	protected float getScale(Matrix matrix){
		return getValue(matrix, 0);
	}

	/**
	 * mBaseMatrix is never changed in this class, so the supplementary scale equals the displayed
	 * zoom.
	 */
	protected float getScale(){
		return getScale(mSuppMatrix);
	}

	protected Matrix getImageViewMatrix(){

		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);

		return mDisplayMatrix;
	}

	/**
	 * Returns 1.0 without an image, otherwise four times the larger ratio of the drawable's
	 * intrinsic size to mThisWidth and mThisHeight.
	 */
	protected float maxZoom(){

		if (image == null){
			return 1.0F;
		}

		float widthRatio = (float) image.getIntrinsicWidth() / mThisWidth;
		float heightRatio = (float) image.getIntrinsicHeight() / mThisHeight;

		return Math.max(widthRatio, heightRatio)*4;

	}

	/**
	 * Clamps the target and turns it into a relative factor for postScale, then recentres. At
	 * scale 1.0 with mMaxZoom 2.0, a target of 1.6 scales by 1.6 about the given centre, while a
	 * target of 3 is cut to 2.0 and scales by 2.
	 */
	protected void zoomTo(float scale, float centerX, float centerY){

		if ((scale > this.mMaxZoom))
			scale = this.mMaxZoom;
		else if (scale < this.mMinZoom){
			scale = this.mMinZoom;
		}

		float deltaScale = scale / getScale();

		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);

		setImageMatrix(getImageViewMatrix());
		center(true, true);	
	}

	/**
	 * Zoom 動畫
	 * @param scale 要縮放的比例
	 * @param centerX x的位置
	 * @param centerY y的位置
	 * @param durationMs 時間間隔
	 */
	public void zoomTo(float scale, final float centerX, final float centerY, final float durationMs){
		// Interpolates linearly from the current scale: going from 1.0 to 2.0 over 200 ms, a run
		// at 50 ms asks for 1.25. Each run reposts itself until the elapsed time, capped at
		// durationMs, reaches it, so the last step lands on the target.
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + incrementPerMs * currentMs;
				zoomTo(target, centerX, centerY);

				if (currentMs < durationMs)
					mHandler.post(this);
			}		
		});
	}

	protected void zoomTo(float scale){
		float x = getWidth() / 2F;
		float y = getHeight() / 2F;
		zoomTo(scale, x, y);
	}

	/**
	 * Pans the point (x, y) to the view centre first and then zooms about that centre, so the
	 * point stays centred; in a view 1000 wide, x = 300 pans by 200.
	 */
	protected void zoomToPoint(float scale, float x,float y){
		float centerX = getWidth() / 2.0F;
		float centerY = getHeight() / 2.0F;
		panBy(centerX - x, centerY - y);
		zoomTo(scale, centerX, centerY);
	}

	/**
	 * Each step multiplies or divides the zoom by SCALE_RATE, 1.25, within the bounds.
	 */
	protected void zoomIn(){
		zoomIn(SCALE_RATE);
	}

	protected void zoomOut(){
		zoomOut(SCALE_RATE);
	}

	protected void zoomIn(float rate){
		// No-op at or beyond the maximum. zoomTo clamps the step, so 1.9 * 1.25 ends at
		// mMaxZoom.
		if ((getScale() >= mMaxZoom) ||(image == null))
			return;

		float x = getWidth() / 2F;
		float y = getHeight() / 2F;
		zoomTo(getScale() * rate, x, y);
	}

	protected void zoomOut(float rate){
		if (image == null)
			return;

		float centerX = getWidth() / 2.0F;
		float centerY = getHeight() / 2.0F;

		// Tries the step on a copy first. If it would go below the smaller of 1.0 and the
		// minimum zoom, the scale resets to exactly that value, dropping any translation, and the
		// image is recentred.
		float inverse = 1F / rate;
		float minScale = Math.min(mMinZoom, 1.0F);

		Matrix localMatrix = new Matrix(mSuppMatrix);

		localMatrix.postScale(inverse, inverse, centerX, centerY);
		// With mMinZoom 0.5 and scale 1.0, one step gives 0.8 and is applied; from 0.55 it would
		// give 0.44, so the scale is set to 0.5.
		if (getScale(localMatrix) < minScale)
			mSuppMatrix.setScale(minScale, minScale, centerX, centerY);
		else
			mSuppMatrix.postScale(inverse, inverse, centerX, centerY);

		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	
	/**
	 * Shifts accumulate in mSuppMatrix and show at once, so later zooms scale the image where it
	 * has been moved.
	 */
	public void postTranslate(float dx, float dy)
	{
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}
	/**
	 * Offset already applied by the running postTranslateDur animation, subtracted each frame so
	 * only the new increment is added.
	 */
	float _dy=0;
	
	/**
	 * 上下移動的動畫
	 * @param dy 移動的距離
	 * @param durationMs 何時將dy移動完畢
	 */
	protected void postTranslateDur(final float dy, final float durationMs)
	{
		// Reset so the first frame starts from zero: with dy = 100 over 500 ms, a frame at 100 ms
		// moves 20 and one at 300 ms moves 60 − 20 = 40, ending at exactly 100.
		_dy =0;
		final float incrementPerMs = dy / durationMs;
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable()
		{
			public void run()
			{
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				postTranslate(0, incrementPerMs * currentMs -_dy);
				_dy =incrementPerMs * currentMs;

				if (currentMs < durationMs)
					mHandler.post(this);
			}
		});
	}
	/**
	 * Same shift as postTranslate; the display matrix is set again afterwards.
	 */
	protected void panBy(float dx, float dy)
	{
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}



	/**
	 * The map is drawn first so the dot lands on top.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(isEanbleGPS){
			if(currentFloor==3){
				DrawGPSDomestic(canvas);
			}else if(currentFloor==1||currentFloor==2){
				DrawGPSInteternal(canvas);
			}
		}		
	}

	/**
	 * 畫出GPS定位點(3樓)
	 * @param canvas
	 */
	private void DrawGPSDomestic(Canvas canvas) {
		//呼叫地圖資料
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);  

		float height = (float)getHeight();//View高度
		float height2 =(float)getDrawable().getIntrinsicHeight()*scaleRate; //圖高度
		// The debug marks assume the image sits at scaleRate, left edge at x 0 and centered
		// vertically. The position dot follows the current zoom and pan.
		float Height_Offset=(height-height2)/2; //圖長度在view中間偏移至左上角


		//取得螢幕中真正圖片(除縮放)的長與寬
		float width1=(float)getDrawable().getIntrinsicWidth();
		float height1=(float)getDrawable().getIntrinsicHeight();

		//debugger點位置設定
		double[] GPSPosition0={22.57089,120.3454}; //三孔緯經度
		float[] relativePosition0={(float)0.9,(float)0.26}; //三孔map座標
		double[] GPSPosition1={22.5706,120.34436}; //48會議廳緯經度

		float[] relativePosition1={(float)0.13,(float)0.78}; //48會議廳map座標
		if(isDebugMode){
			canvas.drawCircle(width1*relativePosition0[0]*scaleRate,Height_Offset+relativePosition0[1]*height1*scaleRate, 10, paint);
			canvas.drawCircle(width1*relativePosition1[0]*scaleRate,Height_Offset+relativePosition1[1]*height1*scaleRate, 10, paint);
			canvas.drawCircle(0*scaleRate,0*scaleRate+Height_Offset, 10, paint);
			canvas.drawCircle(width1*scaleRate,height1*scaleRate+Height_Offset, 10, paint);
		}
		//current點		
		double[] GPSPosition={latitude,longitude};

		// 以兩個參考點做線性內插，把經緯度換算成圖上的相對座標
		double x  = relativePosition1[0]+(GPSPosition[1]-GPSPosition1[1])*((relativePosition0[0]-relativePosition1[0])/(GPSPosition0[1]-GPSPosition1[1]));
		double y  = relativePosition1[1]+(GPSPosition[0]-GPSPosition1[0])*((relativePosition0[1]-relativePosition1[1])/(GPSPosition0[0]-GPSPosition1[0]));

		float[] point={(float)(x*width1),(float)(y*height1)};
		// Multiplying by the intrinsic size gives drawable pixels, and mapPoints applies the
		// current zoom and pan, so the dot stays on the same map spot as the image moves.
		getImageViewMatrix().mapPoints(point);
		double cX=point[0];
		double cY=point[1];

		Log.d("sample位置",cX+","+cY);
		Log.d("定位點",longitude+","+latitude);

		//目前位置點
		Paint p= new Paint();
		p.setColor(Color.RED);
		// With the circle turned off, the dot is still drawn but at alpha 0, so nothing shows.
		if(isShowCycle){
			p.setAlpha(255);
		}else{
			p.setAlpha(0);
		}
		canvas.drawCircle((float)cX,(float)cY, 10, p);
	}
	 
	/**
	 * 畫出GPS定位點(1、2樓)
	 * @param canvas
	 */
	private void DrawGPSInteternal(Canvas canvas) {
		//呼叫地圖資料
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);  

		float height = (float)getHeight();//View高度
		float height2 =(float)getDrawable().getIntrinsicHeight()*scaleRate; //圖高度
		float Height_Offset=(height-height2)/2; //圖長度在view中間偏移至左上角

		//取得螢幕中真正圖片(除縮放)的長與寬
		float width1=(float)getDrawable().getIntrinsicWidth();
		float height1=(float)getDrawable().getIntrinsicHeight();

		//debugger點位置設定
		double[] GPSPosition0={22.57163,120.34107}; //三孔緯經度
		float[] relativePosition0={(float)0.68,(float)0.65}; //三孔map座標
		double[] GPSPosition1={22.57112,120.34052}; //48會議廳緯經度

		float[] relativePosition1={(float)0.5,(float)0.83}; //48會議廳map座標
		if(isDebugMode){
			canvas.drawCircle(width1*relativePosition0[0]*scaleRate,Height_Offset+relativePosition0[1]*height1*scaleRate, 10, paint);
			canvas.drawCircle(width1*relativePosition1[0]*scaleRate,Height_Offset+relativePosition1[1]*height1*scaleRate, 10, paint);
			canvas.drawCircle(0*scaleRate,0*scaleRate+Height_Offset, 10, paint);
			canvas.drawCircle(width1*scaleRate,height1*scaleRate+Height_Offset, 10, paint);
		}
		//current點		
		double[] GPSPosition={latitude,longitude};

		// 以兩個參考點做線性內插，把經緯度換算成圖上的相對座標
		double x  = relativePosition1[0]+(GPSPosition[1]-GPSPosition1[1])*((relativePosition0[0]-relativePosition1[0])/(GPSPosition0[1]-GPSPosition1[1]));
		double y  = relativePosition1[1]+(GPSPosition[0]-GPSPosition1[0])*((relativePosition0[1]-relativePosition1[1])/(GPSPosition0[0]-GPSPosition1[0]));

		float[] point={(float)(x*width1),(float)(y*height1)};
		getImageViewMatrix().mapPoints(point);
		double cX=point[0];
		double cY=point[1];

		Log.d("sample位置",cX+","+cY);
		Log.d("定位點",longitude+","+latitude);

		//目前位置點
		Paint p= new Paint();
		p.setColor(Color.RED);
		if(isShowCycle){
			p.setAlpha(255);
		}else{
			p.setAlpha(0);
		}
		canvas.drawCircle((float)cX,(float)cY, 10, p);
	
	}


}
