/*
 * Draws one shop marker as a view: the constructor loads the default marker bitmap, and draw
 * paints an oval, that bitmap, the shop name, and the distance with its unit, all placed from the
 * view's left and top edges. Name, distance, unit and position are public fields that callers fill
 * in before the view is drawn. draw reads name, distance and unit directly, so they must be set
 * first.
 */
package tw.edu.belmelin.ar.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import tw.edu.belmelin.act.R;
import tw.edu.belmelin.tool.ImageTool;

/**
 * 介面元件
 * 篩選完店鋪後幫每個選中的店鋪畫出marker
 *
 */
public class ARMaker extends View {
	public String image;
	public String name;
	public String description;
	public Bitmap bm;
	public int checkins;
	public volatile float azimuth;
	public volatile String distance;
	public volatile Location location;
	public volatile float inclination=-1f; //The angle between the ground inclination of the location and line of sight 
	public volatile int x,y;
	public volatile String unit;
	public volatile RectF oval;
	public static Location deviceLocation;
	public volatile boolean visible=false; //if to be drawn on screen
	public static float currentAltitude; //how high the user is above the location
	public HashMap<String, String> poi;
	
	protected Paint p = new Paint();
	private Context context;

	public ARMaker(Context context){
		super(context);
		this.context = context;
		// The stream is closed in the finally block even if decoding throws, and a failure to
		// close it is ignored.
		InputStream is = getResources().openRawResource(R.drawable.default_marker);
		try {
			bm = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	@Override
	public void draw(Canvas canvas) {
		//畫出marker
		p.setColor(Color.WHITE);
		p.setTextSize(ImageTool.dip2px(context, 120) * 16 / 120);

		// When a name is set, alpha 0 makes the oval fully transparent, so it is drawn but cannot
		// be seen.
		if(name != null) p.setColor(Color.argb(0, 255, 255, 255)); 
		oval = new RectF(getLeft(), getTop(), getLeft()+ImageTool.dip2px(context, 120), getTop()+ImageTool.dip2px(context, 50));
		canvas.drawOval(oval, p);
		p.setColor(Color.WHITE);

	//畫底圖，text是用name->為店名
		canvas.drawBitmap(bm, getLeft(), getTop(), p);
		String text = name;
		p.setTextSize(ImageTool.dip2px(context,120)*13/120);
		p.setColor(Color.BLACK);
		// Names longer than 8 characters keep their first 7 plus two dots, so a 10-character name
		// shows as 9 characters and an 8-character name is kept whole.
		if(text.length()>8)
			text = text.substring(0,7)+"..";
		canvas.drawText(text, getLeft()+ImageTool.dip2px(context, 10), getTop()+ImageTool.dip2px(context, 20),p);
		
		p.setColor(Color.WHITE);
		p.setTextSize(ImageTool.dip2px(context,120)*12/120);
		//顯示距離和單位
		canvas.drawText(distance+unit, getLeft()+ImageTool.dip2px(context, 42), getTop()+ImageTool.dip2px(context, 40),p);
	}

	
	
}
