/*
 * Replaces each bitmap passed to setImageResource, setImageBitmap or an inflating constructor with
 * one built by DoReflection when mReflectionMode is true. That bitmap is the original, a 4-pixel
 * strip, then a vertically flipped copy faded out by a gradient mask.
 */
package tw.edu.belmelin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that, while reflection mode is on, replaces each bitmap it is given with the bitmap
 * plus a mirrored, fading copy underneath.
 */
public class ReflectionImage extends ImageView{
	
	/**
	 * Read at each DoReflection call, so changing it affects only images set afterwards, not the
	 * one already shown.
	 */
	private boolean mReflectionMode;
	
	public ReflectionImage(Context context){
		super(context);
		mReflectionMode = true;
	}
	
	public ReflectionImage(Context context , AttributeSet attrs){
		super(context , attrs);
		mReflectionMode = true;
		DoReflection(((BitmapDrawable)(getDrawable())).getBitmap());
	}
	
	public ReflectionImage(Context context,AttributeSet attrs,int defStyle){
		super(context , attrs , defStyle);
		mReflectionMode = true;
		DoReflection(((BitmapDrawable)(getDrawable())).getBitmap());
	}
	
	public void setReflectionMode(boolean boo){
		mReflectionMode = boo;
	}
	
	public boolean getReflectionMode(){
		return mReflectionMode;
	}
	
	public void setImageResource(int resID){
		// Decodes the resource first so it takes the same reflection path as setImageBitmap.
		DoReflection((BitmapFactory.decodeResource(getResources(), resID)));
	}
	
	public void setImageBitmap(Bitmap bitmap){
		DoReflection(bitmap);
	}
	
	private void DoReflection(Bitmap bitmap){
		if(!mReflectionMode){
			super.setImageBitmap(bitmap);
			return;
		}
		int W = bitmap.getWidth();
		int H = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1 , -1);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, W, H,matrix,false);
		// The canvas is only 10% taller than the source, so only the top rows of the flipped copy
		// show: for H=100 the height is 110 and the copy drawn from y=104 shows 6 rows.
		Bitmap reflectionImage = Bitmap.createBitmap(W,(int)(H*1.1F),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(reflectionImage);
		canvas.drawBitmap(bitmap, 0, 0 , null);
		Paint paint = new Paint();
		// A default Paint fills opaque black, giving a 4-pixel separator under the original.
		canvas.drawRect(0, H, W, H+4, paint);
		canvas.drawBitmap(newBitmap, 0, H+4, null);
		Paint paint2 = new Paint();
		LinearGradient shader = new LinearGradient(0, bitmap.getHeight(),0,reflectionImage.getHeight()+4, 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
		paint2.setShader(shader);
		// DST_IN scales what is already drawn by the gradient's alpha, so the reflection starts
		// near half opacity (0x80) at y=H and fades toward transparent lower down.
		paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, H, W, reflectionImage.getHeight()+4, paint2);
		super.setImageBitmap(reflectionImage);
	}
}
