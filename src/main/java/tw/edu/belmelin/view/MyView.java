/*
 * Moves a green circle down the view in 5-pixel steps: the constructor starts a worker thread
 * whose run sends twenty 0x101 messages a second apart to myHandler, and each handled message
 * updates y and requests a redraw.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyView extends View implements Runnable
{
	private int x = 20;
	private int y = 20;
	
	public MyView(Context context, AttributeSet attrs)
	{	
		super(context, attrs);

		setFocusable(true);
		Thread trd = new Thread(this);
		trd.start();										// 執行緒開始點
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas.drawCircle(x, y, 10, paint);
	}

	
	@Override
	public void run(){
		int i=0;
		Looper.prepare();
		Log.d("Looper Prepare", "ready");
		while(i<20){
			Log.d("i", String.valueOf(++i));
			Message msg=new Message();									// 發送訊息
			msg.what=0x101;
			myHandler.sendMessage(msg);
			Log.d("發送msg", "發送");
			
			try
			{
				Log.d("暫停", "1秒");
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so myHandler already exists when the
	 * thread starts, and it handles the messages on the thread that built the view.
	 */
	Handler myHandler=new Handler(){
		public void handleMessage(Message msg)									// 接收訊息，並執行動作
		{
			Log.d("取得Msg", String.valueOf(msg.what));
		
			if(msg.what==0x101){
				update();
				invalidate();																								// 非同步刷新UI
			}
		}	
	};
	
	
	/**
	 * y wraps at the view height: with height 100 it goes 25, 30 … 95, then resets to 20 on
	 * reaching 100.
	 */
	private void update(){
		int screnWide=getHeight();
		y+=5;
		if(y>=screnWide){
			y=20;
		}
	}
}
