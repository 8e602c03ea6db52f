/*
 * Shows two campus information pages, traffic and parking, as HTML in a WebView, and prefers
 * content fetched from a server over built-in HTML. onCreate builds the UI and calls getData,
 * which shows a progress dialog and runs readServerDataList on a single background thread. It
 * then, on the main thread, dismisses the dialog and renders the traffic page. readServerDataList
 * starts from the last cached response in SharedPreferences and replaces it with a fresh server
 * result, caching the new raw response under TAG; on failure it keeps the cached list and has the
 * handler offer a retry. Both open methods look up serverDataList by the "name" key, and the
 * buttons switch pages or launch map directions.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.edu.belmelin.facade.GPSFacade;
import tw.edu.belmelin.resource.ServerResource;
import tw.edu.belmelin.view.KWebViewClient;

/**
 * 交通資訊 頁面
 */
public class TrafficTabActivity extends Activity {
    
	/*** DATA ***/
    private final static String TAG = TrafficTabActivity.class.getSimpleName();
    
    private SharedPreferences sharedData;							// 宣告設定檔變數
    
    private ServerResource serverResource;							// 宣告伺服端資源管理物件
    /**
     * Written by the background task in getData and read on the main thread by both open methods;
     * it stays null until the first fetch finishes, so the open methods fall back to their
     * built-in HTML.
     */
    private ArrayList<HashMap<String, String>> serverDataList;		// 宣告伺服端回傳資料陣列
    private String currentLocale;									// 裝置語系
    private String url;												// API網址
    
    private ProgressDialog progressDialog;							// 讀取等待窗
    
    
    /*** UI ***/
    private WebView webView;										// 網頁控制項物件
    private Button btn1;										    // 按鈕1物件
    private Button btn2;									        // 按鈕2物件       
    
    
    /*** Thread 執行緒宣告 ***/
    private ExecutorService executor = Executors.newSingleThreadExecutor();																// 啟動單執行緒池
    /**
     * Lets the executor's task hand work back to the main thread, since the dialog and WebView
     * must be updated on the UI thread.
     */
    private Handler handlerE = new Handler(Looper.getMainLooper());																		// 啟動主執行緒
    /**
     * Created during field initialization on the main thread, so it is bound to the main looper;
     * readServerDataList sends message 3000 here from the background thread when the fetch fails.
     */
    private Handler handler = new Handler() {																		
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the switch so any message closes the dialog; the success path in
			// getData dismisses it as well.
			progressDialog.dismiss();																	
			
			switch(msg.what) {
			case 3000:																					// 讀取伺服端資料失敗時
				progressDialog.dismiss();																
				
				// 顯示錯誤訊息
				new AlertDialog.Builder(TrafficTabActivity.this)
				    .setTitle(getResources().getString(R.string.net_error_title))
					.setMessage(getResources().getString(R.string.net_error_message))
					.setPositiveButton(getResources().getString(R.string.net_error_retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reruns the whole fetch, which shows the progress dialog again.
							getData();
						}
					})
					.setNegativeButton(getResources().getString(R.string.net_error_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		
		super.onCreate(savedInstanceState);
		
		// The same "Data" file caches the last raw server response under the key TAG, which
		// readSharedPreferencesData reads back.
		sharedData = getSharedPreferences("Data", Activity.MODE_PRIVATE);									// 開啟設定檔
		serverResource = ServerResource.getInstance(this);													// 取得伺服端資源管理物件
		
		currentLocale = getResources().getString(R.string.app_locale);										// 取得裝置語系
		url = getResources().getString(R.string.URL_TRAFFIC_DATA);											// 讀取API網址
		
		// 讀取等待窗設定
		progressDialog = new ProgressDialog(this);
		// Any locale value other than "en" gets the Chinese text; the buttons use the same test.
		progressDialog.setTitle(currentLocale.equals("en") ? "Loading.." : "讀取中...");						// 語系判斷
		progressDialog.setMessage(currentLocale.equals("en") ? "Please wait" : "請稍候");					// 語系判斷
		progressDialog.setCanceledOnTouchOutside(false);									
		
		// 主畫面設定
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);													// 自訂標題列
		setContentView(R.layout.traffic_tab_page);															// 設定layout
		
		// Valid only because FEATURE_CUSTOM_TITLE was requested before setContentView; this order
		// of calls is required by the window.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);							// 載入自定義標題列
		
		// 標題列內容設定
		TextView title = (TextView)findViewById(R.id.title_txt);											// 取得標題TextView物件
		title.setText(getResources().getString(R.string.icon_title_traffic));								// 設定標題名稱
		
		// The WebView and buttons must exist before getData, because its completion callback calls
		// openTrafficInfo on webView.
		initWebView();															// 初始化網頁畫面
		initBtn();																// 初始化按鈕
		getData();																// 取得資料
    
		Log.d(TAG, "onCreate End");
	}
	
	@Override
	protected void onDestroy() {
		// Stops the executor from taking new tasks; a fetch already submitted still runs and posts
		// its callback.
		executor.shutdown();																// 關閉執行緒池
		super.onDestroy();
	}
	
	
	/** 
	* @function	    取得資料
	* @parameter	NA
	* @return		NA
	* 說明 從伺服端API取得資料
	*/
	private void getData() { 
		progressDialog.show();
		
		// With a single thread, a retry queued while a fetch is running waits for that fetch to
		// finish instead of running beside it.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				serverDataList = readServerDataList();
				
				// Runs after readServerDataList returns, on success or failure; on failure it
				// renders whatever cached list was returned.
				handlerE.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						
						openTrafficInfo();
					}
				});
			}  
		});
	}
    
    
    /** 
     * @function	    初始化網頁
     * @parameter	NA
     * @return		NA
     * 說明 初始化網頁顯示狀態
     */
    private void initWebView() {
    	webView = (WebView)findViewById(R.id.webView);																	// 取得WebView物件
		// Navigation within the page is handled by KWebViewClient.
		webView.setWebViewClient(new KWebViewClient(TrafficTabActivity.this));													// 設定客製化瀏覽頁面
		
		WebSettings webSettings = webView.getSettings();																// 宣告WebSeetings									
		webSettings.setBuiltInZoomControls(true); 																		// 是否可以縮放，預設false
		webSettings.setPluginState(WebSettings.PluginState.ON);															// 是否支援plugin
		webSettings.setJavaScriptEnabled(true);																			// 支援JavaScript
		webSettings.setSupportMultipleWindows(true); 																	// 設定WebView可以多視窗
		webSettings.setLoadWithOverviewMode(true); 																		// 把圖片調整到適合WebView的大小
		webSettings.setUseWideViewPort(true); 				// 支援viewport設定
    }
    
    
    /** 
     * @function	    初始化按鈕
     * @parameter	NA
     * @return		NA
     * 說明 初始化按鈕，控制語系狀態
     */
    private void initBtn() {
    	// Reads the same resource as the currentLocale field.
    	String currentLocale = getResources().getString(R.string.app_locale);								//取得語系
		
    	// 控制按鈕1設定
    	btn1 = (Button)findViewById(R.id.btn1);																							
    	btn1.setText(currentLocale.equals("en") ? "Transportation" : "交通資訊");								// 語系判斷，設定按鈕文字
    	btn1.setBackgroundResource(R.drawable.news_btn_bg_selected);											// 設定按圖片
    	// Each tab button re-renders its page from the already fetched serverDataList without a
    	// new server request, and swaps the selected background between the two buttons.
    	btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTrafficInfo();
				btn1.setBackgroundResource(R.drawable.news_btn_bg_selected);
				btn2.setBackgroundResource(R.drawable.news_btn_bg);
			}
		});
    	
    	// 控制按鈕2設定
    	btn2 = (Button)findViewById(R.id.btn2);
    	btn2.setText(currentLocale.equals("en") ? "Parking Info" : "停車資訊");									// 語系判斷，設定按鈕文字
    	btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTrafficParkingInfo();																	
				btn2.setBackgroundResource(R.drawable.news_btn_bg_selected);
				btn1.setBackgroundResource(R.drawable.news_btn_bg);
			}
		});
    	
    	// 地圖導航按鈕設定
    	Button btFunction = (Button)findViewById(R.id.btFunction);																							
    	btFunction.setText(currentLocale.equals("en") ? "Map" : "地圖");								// 語系判斷，設定按鈕文字
    	btFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start point is the current location from GPSFacade, and the destination is
				// the school gate coordinates from resources.
				Location curLocation = GPSFacade.getInstance(getApplicationContext()).getLocation();
				
				// Latitude and longitude in each address are joined by %20, an encoded space; for
				// example, 22.6 and 120.3 become 22.6%20120.3.
				Uri uri = Uri.parse("http://maps.google.com/maps?f=d&saddr=" + (curLocation.getLatitude() + "%20" + curLocation.getLongitude()) + "&daddr=" + (getResources().getString(R.string.school_door_latitude) + "%20" + getResources().getString(R.string.school_door_longitude)) + "&hl=en");
				
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				// Naming the component explicitly sends the intent to that maps activity rather
				// than letting the system pick a handler.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(intent);
			}
		});
    }   
    
    
    /** 
     * @function	    開啟交通資訊
     * @parameter	NA
     * @return		NA
     * 說明 開啟交通資訊網頁內容
     */
	private void openTrafficInfo() {
    	// Built-in page shown when no server item is named 交通資訊, including before any fetch or
    	// cache exists.
    	String html = "<html><body><font size=\"14\"><font size=\"14\"><font color=\"#ff0000\" size=\"14\"><strong>交通資訊</strong><br /></font>"+
    				  "●火車高雄站後站出口距本校約兩公里，車程約5分鐘<br />●小港機場轉搭計程車約30分鐘<br />"+
    				  "●開車沿中山高速公路南下 -下「鼎金交流道」於民族路左轉，再於同盟路右轉，即達本校 -下「"+
    				  "九如交流道」沿九如路往火車站方向，於自由路右轉，遇同盟路右轉，即達本校<br />●高鐵車站轉搭"+
    				  "計程車約17分鐘，沿大中路於自由路右轉，再於同盟路左轉即達本校 。<br />●高捷車站轉搭捷運接駁"+
    				  "公車，由<font color=\"#000080\"><a href=\"http://www.krtco.com.tw/b-map/R12.html\" target=\"_blank\">"+
    				  "<font color=\"#000080\">後驛站出入口2</font></a></font><font color=\"#dc143c\"><font color=\"#000000\">"+
    				  "搭乘</font><a href=\"http://www.krtco2.com/b-map/Red29.jpg\" target=\"_blank\"><font color=\"#dc143c\">"+
    				  "紅29</font></a></font><font color=\"#000000\">接駁車，即達本校。</font></font><br><iframe width=\"100%\" height=\"60%\" frameborder=\"0\" scrolling=\"no\" marginheight=\"0\" marginwidth=\"0\" src=\"http://maps.google.com.tw/maps?f=q&amp;source=s_q&amp;hl=zh-TW&amp;geocode=&amp;q=100+Example+Road&amp;sll=22.645482,120.309799&amp;sspn=0.014833,0.019248&amp;brcurrent=3,0x346e051e1f1d35d7:0xe6d0eb950fb496a3,0,0x346e04bf6cb74463:0xd266fce264dae085&amp;ie=UTF8&amp;hq=&amp;hnear=100+Example+Road&amp;ll=22.645581,120.309799&amp;spn=0.014832,0.019248&amp;z=14&amp;output=embed\"></iframe>"+
    				  "</body></html>";
    	// 比對資料
    	if (serverDataList != null) {
    		// There is no break, so if several items share the name, the last one wins.
    		for (HashMap<String, String> data : serverDataList) {
    			if ("交通資訊".equals(data.get("name")))
    				html = data.get("content");
    		}
    	}
    	// The base URL is null, so the links and iframe rely on their own absolute URLs.
    	webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
    
    
    /** 
     * @function	    開啟停車資訊
     * @parameter	NA
     * @return		NA
     * 說明 開啟停車資訊網頁內容
     */
    private void openTrafficParkingInfo() {
    	// Built-in page shown when no server item is named 停車資訊.
    	String html = "<html><body><font color=\"#ff0000\" size=\"14\"><strong><br />停車資訊<br /></strong></font><font size=\"20\">1.本校第一、第二來賓停車場:在附設醫院內，"+
    				  " 由自由路進入，費用每小時30元計(30分鐘內以15 元計,超過30分鐘以30元計)，第一來賓停車場地面有機車停車場，費用每次20元計。 <br />"+
    				  "2.運動場地下停車場:在校園內，由同盟路進入，限本校教職員工生停放汽、機車。<br />"+
    				  "3.和川停車場:由十全一路 94巷進入，限本校教職員工生停放汽、機車。<br />"+
    				  "4.同盟路上路邊收費停車格。 5.有關學術活動申請車輛停放，請洽本校停車場管理委員會辦理(電話:5550100-1000或1001)。</font></p><p>"+
    				  "<font size=\"2\"><font color=\"#ff0000\" size=\"20\"><strong><a href=\"http://www2.university.example/ezcatfiles/a001/img/img/470/schoolmap.jpg\"><img alt=\"image\" "+ 
    				  "width=\"100%\" src=\"http://www2.university.example/ezcatfiles/a001/img/img/470/schoolmap001.jpg\" border=\"0\" /></a></strong></font>"+
    				  "</font></p></body></html>";
    	
    	// 比對資料
    	if (serverDataList != null) {
    		for (HashMap<String, String> data : serverDataList) {
    			// As with the traffic page, the last matching item wins.
    			if ("停車資訊".equals(data.get("name")))
    				html = data.get("content");
    		}
    	}
    	webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
    
    
    /** 
     * @function	    讀取伺服器資料
     * @parameter	NA
     * @return		ArrayList<HashMap<String, String>>	回傳server端資料
     * 說明 讀取伺服端資源，回傳server端資料
     */
    private ArrayList<HashMap<String, String>> readServerDataList() {
    	ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
    	// Starts from the cached list so that, if the server call below throws, the last saved
    	// response is still returned.
    	tmpList = readSharedPreferencesData();
    	
    	try {
    		// Passed to readServerData; afterwards its "result" entry is written to the cache, so
    		// the cached string is whatever that call put there.
    		HashMap<String, Object> data = new HashMap<String, Object>();
    		tmpList = serverResource.readServerData(url, data);
    		
    		SharedPreferences.Editor editor = sharedData.edit();
    		editor.putString(TAG, (String)data.get("result"));
	        // commit writes synchronously, which blocks only the executor thread this runs on.
	        editor.commit();
	    }
    	catch (Exception e) {
    		Log.d(TAG, "Error:"+e.toString());
    		// The error dialog appears through the main-thread handler while this method still
    		// returns the cached list, so getData renders cached or built-in content behind the
    		// dialog.
    		handler.sendEmptyMessage(3000);
    	}
    	
    	return tmpList;
    }// End of readServerDataList
    
    
    /** 
     * @function	    讀取SharePreferences資料
     * @parameter	NA
     * @return		ArrayList<HashMap<String, String>>	回傳SharePreferences結果
     * 說明 讀取設定檔資料，回傳最後一次儲存結果
     */
    public ArrayList<HashMap<String, String>> readSharedPreferencesData() {
    	// Defaults to empty when nothing was cached; the length check then skips parsing and an
    	// empty list is returned.
    	String result = sharedData.getString(TAG, "");
    	HashMap<String, String> data;
    	ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
    	
    	try {
    		if (result.length() > 1) {
    			JSONObject jObject = new JSONObject(result);
    			// Expects an object with an items array; for example, {"items":[{"name":" 停車資訊
    			// ","content":"<p>x</p>"}]} yields one map with name 停車資訊 (trimmed) and content
    			// <p>x</p>.
    			JSONArray jArray = jObject.getJSONArray("items");
    			
    			for (int i=0; i<jArray.length(); i++) {
	        		data = new HashMap<String, String>();			
	        		// Null array elements are skipped, so the list can be shorter than the array.
	        		if (!jArray.isNull(i)) {
	        			JSONObject json_data = jArray.getJSONObject(i);
		        		for (Iterator<String> iter = json_data.keys(); iter.hasNext();) {
		        			String key = iter.next();
		        			// Every value is stored as a trimmed string, whatever its JSON type.
		        			data.put(key, json_data.getString(key).trim());
		        		}
		        		arrayList.add(data);
	        		}
	        	}
    		}
    	}
    	catch (Exception e) {
    		// A parse error ends the loop early, and the maps collected so far are returned.
    		Log.d(TAG, "Error:"+e.toString());
    	}
    	return arrayList;
    }// End of readSharedPreferencesData
}
