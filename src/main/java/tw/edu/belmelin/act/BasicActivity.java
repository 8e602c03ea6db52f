/*
 * Base screen that prepares the window, title bar, screen-size flag, sensor flag, loading dialog,
 * network check and optional background image in onCreate, then leaves the content to subclasses.
 * A subclass supplies its layout through getLayoutId and can override the hooks for the title bar,
 * title layout, function button and background work. requestWindowFeature runs before
 * setContentView, and setFeatureInt, the button lookup and updateBg run after it. When
 * getRunnableActivity returns a task, each showing of progressDialog starts that task on a new
 * thread. Subclasses post message 2000 to mainHandler to show the no-network prompt.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.tool.ImageTool;

public abstract class BasicActivity  extends Activity {
	private TextView myTitle;
	private ConnectivityManager connManager;
	protected ProgressDialog progressDialog;
    protected ServerResource serverResource;

	protected boolean isDebug = false;
	protected int widthDpi = 0;
	protected int heightDpi = 0;
	protected boolean isPad = false;
	protected MyApplication globalVariable;
	protected boolean isSensorExist = true;
	protected SharedPreferences sharedData;
	protected boolean isEnglish = false; 
	
	protected String currentLocale;
	protected Display display;
	
    private static final String TAG = BasicActivity.class.getSimpleName();
    
    /**
     * Only message 2000 is handled, and other codes are ignored. It builds a dialog whose positive
     * button opens the system wireless settings screen. The handler is created while the activity
     * is being constructed, so the dialog is shown on that thread.
     */
    protected  Handler mainHandler = new Handler() {		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 2000:
				new AlertDialog.Builder(BasicActivity.this)
				.setIcon(android.R.drawable.ic_menu_upload)
				.setTitle("貼心小提示")
				.setMessage("目前無法連上網路")
				.setPositiveButton('設'+"定網路", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.show();
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);	
						progressDialog.hide();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
					}
				}).show();	
				break;
				
			}		
			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverResource = ServerResource.getInstance(getApplicationContext());
        sharedData =  getSharedPreferences("Data", 0);
        
        
        // isEnglish is true only when the app_locale resource is exactly "en". Subclasses also
        // read currentLocale to choose English data keys.
        currentLocale = getResources().getString(R.string.app_locale);
        if (currentLocale.equals("en")) {
        	isEnglish = true;
        }else {
        	isEnglish = false;
        }
        
        // Android needs window features to be requested before content is added, so this block has
        // to stay ahead of setContentView.
        if(isUseCustomTitleBar()) {
        	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }else {	
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        // setPadValue reads display, so display has to be assigned on the line above first.
        setPadValue();
        chechkSensor();
        setContentView(getLayoutId());
        if (isUseCustomTitleBar()) {    	
        	// The custom title layout is installed only after setContentView. The title text and
        	// function button are then looked up inside it, so getTitleThemeId must name a layout
        	// that contains both ids.
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, getTitleThemeId()); 
        	// The button is hidden by default because isFunctionButtonExist returns false. A
        	// subclass overrides it to return true to keep the button visible.
        	if (!isFunctionButtonExist()) {  //如果沒有功能按鈕就不顯示
        		((Button) findViewById(getFunctionButtonId())).setVisibility(View.GONE);	
        	}      	
        }   
        globalVariable = (MyApplication)getApplication();
        progressDialog = new ProgressDialog(BasicActivity.this);
        progressDialog.setTitle(currentLocale.equals("en")? "Loading..":"讀取中...");
        progressDialog.setMessage(currentLocale.equals("en")? "Please wait":"請稍候");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        // The runnable runs off the UI thread every time the dialog is shown, not just once.
        if (getRunnableActivity()!=null) {
			progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{			
				@Override
				public void onShow(DialogInterface dialog) {     
					new Thread(getRunnableActivity()).start(); 
				}		
			});  
		} 
     // isNetworkAlive uses connManager, so it works only after onCreate has reached this line.
     connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  //連線是否成功
     
     // updateBg looks up R.id.root, so it must run after setContentView.
     updateBg();
        
    }
    
    /**
     * isSensorExist starts as true and is cleared only when no orientation sensor is reported.
     */
    public void chechkSensor() {
    	SensorManager sManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	if (sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
    		isSensorExist = false; 		
    	}
    }
    
    protected void updateBg() {
    	Log.d(TAG , "updateBg start");
    	// The stored image replaces the background only when the saved dataVersion differs from
    	// the default "1.0.1" and updateComplete is true. For example, "1.0.2" with true loads
    	// list_bg.png, while "1.0.1" keeps the layout background.
    	String dataVersion = sharedData.getString("dataVersion", "1.0.1");
		boolean updateComplete = sharedData.getBoolean("updateComplete", false);
		if (!dataVersion.equals("1.0.1") && updateComplete) {
			View mainView =  (View)(findViewById(R.id.root));;
			// Layouts with no root view, or whose root has no background, are left unchanged. A
			// missing stored bitmap also leaves the background as it is.
			if (mainView != null && mainView.getBackground() != null) {
				Bitmap bitmap = ImageTool.getBitmapFromStorage(BasicActivity.this, "list_bg.png");
				Log.d(TAG , "updateBg bitmap is "+bitmap);
				if (bitmap != null) {
					mainView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}	
			}	
		}	
    	
    }
    
    /**
     * The screen width is converted from pixels to dp and compared with 550. A width of 600 dp
     * gives isPad true, and 360 dp gives false.
     */
    private void setPadValue() {
		widthDpi = ImageTool.px2dip(this, display.getWidth());
		heightDpi = ImageTool.px2dip(this, display.getHeight());
		Log.d(TAG, "device width dpi is "+widthDpi+" and height dpi is "+heightDpi);
		if (widthDpi >= 550) {	//高解析度Pad
			isPad = true;
		}else {
			isPad = false;
		}
		Log.d(TAG, "isPad value is "+isPad);
	}
    
	@Override
	public void setTitle(CharSequence title) {	
		if (isUseCustomTitleBar()) {
			if (myTitle == null) {
				myTitle = (TextView) findViewById(getTitleId());
			}
			myTitle.setText(title);		
		}else {
			super.setTitle(title);
		}
		
	}
	
	protected void createWebView(String url) {
		createWebView(url, null);	
	}
	
	protected void createWebView(String url, String title) {	
		createWebView(url, title, 100);
	}
	
	/**
	 * WebActivity receives the scale as a string extra. The title extra is left out when it is
	 * null or blank. The shorter overloads pass no title and a scale of 100.
	 */
	protected void createWebView(String url, String title, int scale) {	
		Intent intent = new Intent(getApplicationContext(), WebActivity.class);  //link to webpage
		intent.putExtra("url", url); //put link to url
		if (title != null && title.trim().length() > 0) {
			intent.putExtra("title", title);   //web page title
		}
		intent.putExtra("scale", String.valueOf(scale));
		startActivity(intent);  //link to webpage activity
	
	}
	
	protected abstract int  getLayoutId();
	
	protected int  getTitleId() {
		return R.id.title_txt;
	}
	
	protected int getFunctionButtonId() {
		return R.id.btFunction;
	}
	
	public boolean isFunctionButtonExist() {	
		return false;
	}
	
	protected int getTitleThemeId() {
		if (isPad) {
			return R.layout.ipad_title;
		}else {
			return R.layout.iphone_title;
		}	
	}
	
	protected boolean isUseCustomTitleBar(){
		return true;
	}

	
	/**
	 * null, whitespace-only text and the literal text "null" all count as empty. For example, " "
	 * and "null" give true, while "0" gives false.
	 */
	public boolean isEmpty(String data) {
		if (data == null || data.trim().length() == 0 || data.equals("null")) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * A subclass returns a task here to have it started whenever progressDialog is shown.
	 */
	protected Runnable getRunnableActivity() {
		return null;
	}
	
	/**
	 * Returns false when there is no active network; otherwise it returns that network's
	 * availability flag.
	 */
	protected boolean isNetworkAlive() {
		// net connection check
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null)
			return false;
		return info.isAvailable();
	}
	
	
	protected String getStringById(int id) {
		return getResources().getString(id);
	}

}
