/*
 * Draws a radar: a compass image plus one blue point per Poi, placed by its tempAngle in degrees
 * clockwise from up and by its tempDistance scaled so that disLimit reaches half the view width.
 * Callers supply poiList, disLimit and rotate through setters, and currentMode decides how rotate
 * is used. In POI mode the surround image turns by 360 minus rotate and each point's angle is
 * reduced by rotate. In radar mode rotate is applied to the canvas only after the points and
 * compass are drawn. The setters do not redraw; new values show on the next onDraw.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import tw.edu.belmelin.act.R;
import tw.edu.belmelin.resource.ImageResource;
import tw.edu.belmelin.vo.Poi;

/**
 * 雷達外觀的的View 
 *
 */
public class RadarView extends ImageView{

	private Paint paint;
	private List<Poi> poiList;
	/**
	 * Heading in degrees, read at every draw.
	 */
	private float rotate;
	private Matrix matrix;
	/**
	 * Distance drawn at radius midX; larger distances land outside that circle.
	 */
	private double disLimit;
	
	/**
	 * View centre, recomputed on each draw; midX also serves as the drawing radius.
	 */
	private float midX;
	private float midY;
	
	private Context context;
		
	public static final int MODE_RADAR_ROTATE = 0;
	public static final int MODE_POI_ROTATE = 1;
	
	private int currentMode = MODE_POI_ROTATE;
	
	
	
	public RadarView(Context context) {
		super(context);
		matrix=new Matrix();
		this.paint = new Paint();
		this.context = context;
	}
	
	
	
	public double getDisLimit(){ return disLimit; }
	public void setDisLimit(double disLimit) { this.disLimit = disLimit; }

	public List<Poi> getPoiList(){ return poiList; }
	public void setPoiList(List<Poi> poiList){ this.poiList = poiList; }
	
	public float getRotate() {	return rotate; }
	public void setRotate(float rotate){ this.rotate = rotate; }

	
	/**
	 * 畫圖的method 分兩個模試 
	 * 1.{@link #MODE_RADAR_ROTATE} /// 透過旋轉羅盤來實現Poi和羅盤的轉角
	 * 2.{@link #MODE_POI_ROTATE} /// 透過旋轉Poi來實現Poi和羅盤的轉角
	 * @param canvas 將物件畫在Canvas上
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(currentMode == MODE_RADAR_ROTATE){
			if(poiList!=null){
				
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(5);
				
				// Integer division here: a view 201 pixels wide gives midX 100, while POI mode
				// below gives 100.5.
				midX=getWidth()/2;
				midY=getHeight()/2;
				
				for (Poi poi : poiList){
					
					double newdir = poi.getTempAngle();
					// A distance of 500 with disLimit 1000 in a view 200 wide becomes 0.5 × 100 =
					// 50 pixels from the centre.
					double distance = poi.getTempDistance();
					
					// 依照{@link #disLimit}將距離縮放成比例
					distance = distance/disLimit;
					// 以View寬度的一半作為繪圖半徑
					distance = distance*midX;
					
					// All four branches reduce to x = midX + sin(a)·d and y = midY − cos(a)·d, so
					// 0° points up and 90° right; for a = 90, d = 50 and midX = 100 the point
					// lands at (150, midY).
					if(newdir>=270){
						double deg= 360-newdir;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX-Math.sin(deg)*distance),(float) (midY-distance*Math.cos(deg)), paint);
					}else if(newdir>=180){
						double deg=newdir-180;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX-Math.sin(deg)*distance),(float) (midY+distance*Math.cos(deg)), paint);
					}else if(newdir>=90){
						double deg=180-newdir;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX+Math.sin(deg)*distance),(float) (midY+distance*Math.cos(deg)), paint);
					}else{
						double deg=newdir;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX+Math.sin(deg)*distance),(float) (midY-distance*Math.cos(deg)), paint);
					}
				}
			}

			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.tinywindrose), matrix, paint);
			// The rotation is not saved and restored, so only the super.onDraw call at the end
			// draws through it.
			canvas.rotate(rotate,getWidth()/2,getHeight()/2);
		}else if(currentMode == MODE_POI_ROTATE){
			// save and restore limit the rotation to the surround bitmap; the points below are
			// turned by angle arithmetic instead.
			canvas.save();
			canvas.rotate(360-rotate,getWidth() / 2, getHeight() / 2);
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
			canvas.drawBitmap(ImageResource.getInstance(context).getLimitedBitmap(R.drawable.radar_surround, getResources(), 120,0), 0, 0, paint);
			Log.d("AR雷達寬度測試", "width:"+getWidth()+"\theight:"+getHeight());
			canvas.restore();
			if(poiList!=null){
				
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(5);
				
				midX=getWidth()*1F/2;
				midY=getHeight()*1F/2;
				
				for (Poi poi : poiList){
					
					double newdir = poi.getTempAngle();
					float angle = (float) newdir - rotate;
					double distance = poi.getTempDistance();
					// 依照{@link #disLimit}將距離縮放成比例
					distance = distance/disLimit;
					// 以View寬度的一半作為繪圖半徑
					distance = distance*midX;
	
					// Heading 90 and tempAngle 30 give −60, which becomes 300 and falls in the
					// upper-left branch; an exact 0 becomes 360, which the first branch draws the
					// same as 0.
					if(angle <=0)			angle = 360+angle;
						
					if(angle>=270){
						double deg= 360-angle;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX-Math.sin(deg)*distance),(float) (midY-distance*Math.cos(deg)), paint);
					}else if(angle>=180){
						double deg=angle-180;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX-Math.sin(deg)*distance),(float) (midY+distance*Math.cos(deg)), paint);
					}else if(angle>=90){
						double deg=180-angle;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX+Math.sin(deg)*distance),(float) (midY+distance*Math.cos(deg)), paint);
					}else{
						double deg=angle;
						deg=Math.toRadians(deg);
						canvas.drawPoint((float) (midX+Math.sin(deg)*distance),(float) (midY-distance*Math.cos(deg)), paint);
					}
				}
			}
		}
		// Runs last, so the ImageView's own drawable is painted on top of the radar, rotated in
		// radar mode.
		super.onDraw(canvas);
	}
	
	/**
	 * 設定繪圖模式
	 * @param mode {@link #MODE_POI_ROTATE}和{@link #MODE_RADAR_ROTATE}的Mode
	 */
	public void setMode(int mode){
		this.currentMode = mode;
	}
	
	/***
	 * 取得目前Mode
	 * @return 目前的Mode
	 */
	public int getMode(){
		return this.currentMode;
	}


}
