/*
 * Shows one point of interest passed in through the launching intent's extras: a route button, an
 * HTML description with optional benefit buttons, and a gallery of images. onCreate sets up the
 * route button, shows the progress dialog and starts GetServerData, which loads the bitmaps off
 * the UI thread and then posts a message code to handler. handler closes the dialog and then
 * either builds the text and gallery or offers a retry dialog that starts the task again. The
 * bundle extras and the myImage array are shared state read by most methods, and onDestroy
 * recycles the bitmaps that ImageAdapter displays.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.facade.GPSFacade;
import tw.edu.belmelin.resource.ImageResource;
import tw.edu.belmelin.tool.ImageTool;
import tw.edu.belmelin.tool.UploadDataUseRest;
import tw.edu.belmelin.view.KWebViewClient;

public class PoiContentActivity extends BasicActivity {
	private static final String TAG = PoiContentActivity.class.getSimpleName();
	/**
	 * Message code posted by GetServerData after the images load; handler answers it by building
	 * the text and gallery, while the failure code 3000 is written inline in both places.
	 */
	private final int CLOSE_PROGRESSBAR = 10;
	private Gallery gallery;
	private Bundle bundle;
	private Display display;
	private MyApplication globalVariable;
    //****************一次性建立所有圖片資源，並一次性結束所有資源***************//
	private Bitmap[] myImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();

		globalVariable = (MyApplication) getApplication();
		
		display = getWindowManager().getDefaultDisplay();
		gallery = (Gallery) findViewById(R.id.gallery);
		
		initBtn();
		
		// The dialog stays up until handler receives one of the two message codes from
		// GetServerData; both branches dismiss it.
		progressDialog.show();
		new GetServerData().execute(1000);
	}

	/**
	 * Besides showing the title with a right padding of one twenty-fifth of the screen width, this
	 * hides btFunction, the same button initBtn makes visible as the route button, so calling it
	 * after initBtn removes that button.
	 */
	@Override
	public void setTitle(CharSequence title) {
		TextView txt = (TextView) findViewById(R.id.title_txt);
		txt.setText(title);
		txt.setPadding(0, 0,  display.getWidth() / 25, 0);
		
		Button bt = (Button) findViewById(R.id.btFunction);
		bt.setVisibility(View.GONE);
	}	
	
	private void initBtn() {
		Button bt = (Button) findViewById(R.id.btFunction);
		// The value named padding is used as the button height: 35dp, with a 70dp width and a 5dp
		// top margin, all converted to pixels by ImageTool.
		int padding = ImageTool.dip2px(this, 35);
		LinearLayout.LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(ImageTool.dip2px(this,70), padding);
		layoutParams.topMargin = ImageTool.dip2px(this, 5);
		bt.setLayoutParams(layoutParams);
		bt.setVisibility(View.VISIBLE);
		
		bt.setText(isEnglish ? " Path " : " 路徑規劃 ");
		bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The location is read at click time; when GPSFacade has none, only a toast asking
            	// the user to turn on GPS is shown.
            	Location loc = GPSFacade.getInstance(PoiContentActivity.this).getLocation();
            	if(loc != null) {
            		Uri geoLocation;
            		
                    // Builds a directions request with the current fix as start and the latitude
                    // and longitude extras as destination, each pair joined by an encoded space.
                    geoLocation = Uri.parse("http://maps.google.com/maps?" + 
                    		"f=d&saddr="+loc.getLatitude()+"%20"+loc.getLongitude()+
                    		"&daddr="+bundle.getString("latitude")+"%20"+bundle.getString("longitude")+
                    		"&hl=en");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                    		geoLocation);
                    // Setting the class name sends the intent straight to that maps activity
                    // instead of letting the system choose a handler.
                    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                    startActivity(intent);
            	}
            	else {
            		Toast toast = Toast.makeText(PoiContentActivity.this,
    						"無法取得GPS資料,請檢查GPS是否開啟", Toast.LENGTH_LONG); 
    				toast.setGravity(Gravity.CENTER, 0, 0); 
    				toast.show();
            	}	
            }
		});
	}
	
	private void initText() {
        WebView webview = (WebView) findViewById(R.id.text01);
        webview.setWebViewClient(new KWebViewClient(this));
        WebSettings settings = webview.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);

		StringBuffer buffer = new StringBuffer();

	    // The title is HTML-encoded, but the description has its entity escapes turned back into
	    // markup so server-supplied HTML renders. Because &amp; is replaced last, a double-escaped
	    // "&amp;lt;" becomes "&lt;", which the page then shows as a literal "<".
	    buffer.append("<html><body><table><tr><td><span style=\"color:green;font-size:24px \"><b>" 
				+ htmlText(bundle.getString("title"))
				+ "</b></span></td></tr><tr><td><span style=\"font-size: 20px\">"
				+ bundle.getString("description").replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&")
				+ "</span></td></tr></table></body></html>");

	    //type 99 需要加上電話，地址
	    if("99".equals(bundle.getString("type"))) {
	        // For type 99 the whole page is rebuilt with the encoded tel and address rows between
	        // title and description, and a view-log request is sent with the device regId and the
	        // serialNo extra.
	        buffer = new StringBuffer("<html><body><table><tr><td><span style=\"color:green;font-size:24px \"><b>" 
					+ htmlText(bundle.getString("title"))
					+ "</b></span></td></tr><tr><td><span style=\"color:blue;font-size:20px \"><b>" 
					+ htmlText(bundle.getString("tel"))
					+ "</b></span></td></tr><tr><td><span style=\"color:blue;font-size:20px \"><b>"
					+ htmlText(bundle.getString("address"))
					+ "</b></span></td></tr><tr><td><span style=\"font-size: 20px\">"
					+ bundle.getString("description").replaceAll("&lt;", "<").replaceAll("&gt;", ">")
					.replaceAll("&amp;", "&")
					+ "</span></td></tr></table></body></html>");
	        
	        //--------新增統計機制-包入【cdlogstore】(瀏覽紀錄)--------//
	        String strURL = "http://ws.campus.example:8080/AppWS/ws/cdLogStore?uuid=" + globalVariable.regId +
	        		"&brandid=" + bundle.getString("serialNo");
	    	addLogByFuncName(strURL);
	    }

		webview.loadDataWithBaseURL(null, buffer.toString(), "text/html", "utf-8", null);
		
		// Runs on the UI thread as part of the same handler message, appending one button per
		// benefit to layout02.
		addBenefitView();
	}
	
	/**
	 * String.valueOf turns a null extra into the text "null" before encoding, so a missing title,
	 * tel or address shows that word instead of throwing.
	 */
	private static String htmlText(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}
	
	//加入log by func_name
	public void addLogByFuncName(String strURL) {
		Log.d(TAG, "addLogByFuncName start: " + strURL);
	    HashMap<String,String> params = new HashMap<String,String>();
	    ArrayList<String> getVarList = new ArrayList<String>();
	    
	    // The request is handed to UploadDataUseRest as a GET with an empty parameter map; every
	    // value travels in the query string of strURL, and no result is read here.
	    new UploadDataUseRest("get", strURL, params, getVarList, getApplicationContext()).execute(1000);
		Log.d(TAG, "addCountFuncName end ");
	}
	
	//加入優惠按鈕
	private void addBenefitView() {
		//取得優惠資訊
		ArrayList<HashMap<String, String>> benefitList = parseBenefitList(bundle.getString("benefitList"));
		// A null or unparseable benefitList extra yields an empty list, so no buttons are added.
		for(final HashMap<String, String> benefitData : benefitList) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.layout02);
			Button btn = new Button(PoiContentActivity.this);
			LinearLayout.LayoutParams layoutParams;
			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ImageTool.dip2px(this,40));
			layoutParams.topMargin = ImageTool.dip2px(this, 4);
			layoutParams.leftMargin = ImageTool.dip2px(this, 4);
			layoutParams.rightMargin = ImageTool.dip2px(this, 4);
			layoutParams.bottomMargin = ImageTool.dip2px(this, 20);
			
			btn.setLayoutParams(layoutParams);
			btn.setText(benefitData.get("benefitName"));
			btn.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.benefit_btn);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btn.setTextColor(Color.parseColor("#ff00ff"));
			btn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Each click logs a benefit view keyed by regId, the serialNo extra and the
	            	// benefit's pid before showing the details.
	            	String strURL = "http://ws.campus.example:8080/AppWS/ws/cdLogBenefit?uuid="+ globalVariable.regId +
	            			"&brandid="+ bundle.getString("serialNo") + "&benefitid=" + benefitData.get("pid");
	        		addLogByFuncName(strURL);

					// Missing keys appear as "null" in the message, since both append and string
					// concatenation print a null that way.
					StringBuffer msg = new StringBuffer();
					msg.append(benefitData.get("benefitName"));
					msg.append("\n優惠內容:"+ benefitData.get("secondSlogan"));
					msg.append("\n優惠期間:"+ benefitData.get("startDate") +"~"+ benefitData.get("endDate"));

	        		new AlertDialog.Builder(PoiContentActivity.this)
	        		.setTitle("優惠訊息")
	        		.setMessage(msg)
	        		.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		})
	        		.show();
	            }
			});
			layout.addView(btn);
		}
	}
	
	//解析優惠資訊
	public ArrayList<HashMap<String, String>> parseBenefitList(String rtnBenefitStr) {
		ArrayList<HashMap<String, String>> benefitList = new ArrayList<HashMap<String, String>>();

		try {
			// Strings shorter than two characters are skipped, so null, "" or a lone character
			// give an empty list without parsing.
			if (rtnBenefitStr != null && rtnBenefitStr.length() > 1) {
				JSONArray jsonAry = new JSONArray(rtnBenefitStr);
				for (int i = 0; i < jsonAry.length(); i++) {
					HashMap<String, String> benefitData = new HashMap<String, String>();
					// Null array entries are skipped, so the result can be shorter than the array.
					if (!jsonAry.isNull(i)) {
						JSONObject jobject = jsonAry.getJSONObject(i);
						@SuppressWarnings("unchecked")
						Iterator<String> keys = jobject.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							// Every value is read back as a trimmed string, whatever its JSON
							// type.
							benefitData.put(key, jobject.getString(key).trim());
						}

						benefitList.add(benefitData);
					}
				}
			}
		}
		catch (Exception e) {
			// Any parse error ends the loop, but entries already added are still returned: a
			// failure at element 3 keeps elements 0 to 2.
			Log.d(TAG, "parseBenefitList Error:" + e.toString());
		}

		return benefitList;
	}
		
	/**
	 * Runs on GetServerData's background thread; a null image extra throws here and reaches the
	 * catch in doInBackground, which posts the retry message. The comma-separated count of image
	 * fixes the array length.
	 */
	private void getImage() {
		String[] imageNames = bundle.getString("image").split(",");
		myImage = new Bitmap[imageNames.length];
		
		Resources resources = getResources();
		String packageName = getPackageName();
		ImageResource imageResource = ImageResource.getInstance(this);
		
		for (int i = 0; i < imageNames.length; i++) {
			// When imageUrl is present each slot is loaded from that single URL; otherwise slot i
			// is loaded by its name from the app's resources. Both loads are bounded by the
			// display size.
			if (bundle.getString("imageUrl") != null)
			{
				String imgURL = bundle.getString("imageUrl");
				// Splits at the last slash: for img/a.jpg the filename is a.jpg and basePath is
				// img/.
				String filename = imgURL.substring(imgURL.lastIndexOf('/') + 1,imgURL.length());
				String basePath = imgURL.replace(filename, "");
				myImage[i] = imageResource.getLimitedBitmapFromServer(resources, filename, display.getWidth(), display.getHeight(), 1, basePath,false);
			}
			else
			{
				myImage[i] = imageResource
				.getLimitedBitmap(imageNames[i], resources,
					packageName, display.getWidth(), display
							.getHeight(), 1,false);
			}
		}
	}	
	private void setImage() {
		// The gallery is four fifths of the width and two fifths of the height, and the one-tenth
		// left margin centres it; on a 480x800 display that is 384x320 pixels, left margin 48, top
		// margin 19.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(display.getWidth() * 4 / 5), (int)(display.getHeight() * 2 / 5));
		
		layoutParams.leftMargin = display.getWidth() / 10;
		layoutParams.topMargin = display.getWidth() / 25;
		gallery.setLayoutParams(layoutParams);
		gallery.setUnselectedAlpha(255);
		// The adapter keeps a reference to myImage, so these are the same bitmaps onDestroy
		// recycles.
		gallery.setAdapter(new ImageAdapter(PoiContentActivity.this, myImage));
	}

	@Override
	protected void onDestroy() {
    	Log.d(TAG, "onDestroy Start");
    	
    	// myImage is still null if the activity is destroyed before getImage ran, and a slot may
    	// be null or already recycled, so each is checked before recycle.
    	if(myImage!=null)
    	{
    		for(int _loop=0;_loop<myImage.length;_loop++)
    			if(myImage[_loop]!=null && !myImage[_loop].isRecycled())
	    		{
		    		myImage[_loop].recycle();
		    		System.gc();
	    		}
    	}
    	
		RelativeLayout view = (RelativeLayout) findViewById(R.id.root);
		// Clearing the callback means the root background no longer holds the view, and the
		// children are removed before super.onDestroy runs.
		view.getBackground().setCallback(null);
		view.removeAllViews();
		
		super.onDestroy();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.poi_content;
	}
	
	/**
	 * Only doInBackground does work; it reports to handler by message code rather than through
	 * onPostExecute, and its integer argument and returned string are not used.
	 */
	private class GetServerData extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try
			{
				getImage();
				handler.sendEmptyMessage(CLOSE_PROGRESSBAR);
			}
			catch(Exception ex)
			{
				Log.d(TAG, "Error:" + ex.toString());
				handler.sendEmptyMessage(3000);
			}
			
			return "更新完成";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there even
	 * though GetServerData posts from a background thread; that is why the UI is built here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 關閉之前的進度對話框，並顯示下載結果
			progressDialog.dismiss();
			
			switch(msg.what){
			case CLOSE_PROGRESSBAR:
				// Both calls run only after getImage has finished, so setImage hands the filled
				// myImage to the adapter.
				initText();
				setImage();
				break;
			case 3000:
				progressDialog.dismiss();
		        new AlertDialog.Builder(PoiContentActivity.this)
		        .setTitle("目前連線錯誤")
				.setMessage("選擇重新連線或取消連線")
				.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry shows the dialog again and runs a fresh task, since an AsyncTask
						// instance can execute only once.
						progressDialog.show();
						new GetServerData().execute(1000);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * Feeds the bitmap array to the gallery; getItem and getItemId return placeholders, so each
	 * view is built by indexing images directly.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private Bitmap images[];

		public ImageAdapter(Context context, Bitmap[] images) {
			this.context = context;
			this.images = images;
		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is created on every call, without reusing convertView, and it fills
			// the gallery cell with the bitmap at that position.
			Bitmap image = images[position];
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setImageBitmap(image);

			return imageView;
		}
	}    
}
