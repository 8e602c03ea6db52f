/*
 * Displays a web page or a given HTML string in a WebView with back, forward, reload and close
 * buttons. onCreate reads the "url", "title", "scale", "fillWidth" and "loadData" extras, sets up
 * the WebView and installs a client that keeps link navigation inside it. After each page
 * finishes, the client updates the arrow buttons. Depending on the finished URL, it then either
 * fills and submits a login form with the user ID and password stored in MyApplication (only when
 * isLoginV2 is set) or passes media and tel: links to other apps. The hardware back key steps
 * through page history before the screen closes.
 */
package tw.edu.belmelin.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import org.json.JSONObject;

public class WebActivity extends BasicActivity implements HandleProgressbarInterface {
	private static final String TAG = WebActivity.class.getSimpleName();
	
	private MyApplication globalVariable;
	
	private String url;
	private String title;
	/**
	 * Initial scale as text. Integer.parseInt converts it; a non-numeric value is printed and
	 * ignored.
	 */
	private String scale;
	private ProgressBar progressbar;
	private WebView webView;
	
	private WebViewClient myClient;

	Button btnBack,btnClose,btnForward, btnReload;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		globalVariable = (MyApplication) this.getApplication();
		Intent intent = getIntent();
		// getExtras must not be null. "url" is needed unless "loadData" is given.
		url = intent.getExtras().getString("url");
		title = intent.getExtras().getString("title");
		scale = intent.getExtras().getString("scale");

		if (title != null) {
			setTitle(title);
		}

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		
		webView = (WebView) findViewById(R.id.webView);
		
		initViews();
		
		myClient = new WebViewClient() {
			// Loads each link in this same WebView and returns true, so no other browser is
			// opened.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading url is "+ url);
				view.loadUrl(url);
				return true;
			}
			
			// Asks the user about each certificate error: Continue calls proceed, and Cancel calls
			// cancel.
			public void onReceivedSslError(WebView view, final SslErrorHandler handler,
					SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
				builder.setMessage("Server SSL Certificate seems invalid. Do you want to continue");
				builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel the pages load
						handler.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished url is "+ url);
				// Runs after every page finishes, so the arrows match the new history.
				setBtnStatus();
				// Each login branch builds a javascript: URL that sets the form fields and submits
				// the form. JSONObject.quote wraps the value in double quotes and escapes it, so a
				// password containing a quote, such as a"b, becomes the valid literal "a\"b".
				if(globalVariable.isLoginV2&& url.startsWith("http://203.0.113.10/toread/opac.m/login")){
					StringBuffer sb = new StringBuffer();
					sb.append("javascript:");
					sb.append("document.forms[0].userName.value="+JSONObject.quote(globalVariable.UserID)+";");
					sb.append("document.forms[0].password.value="+JSONObject.quote(globalVariable.UserPassWord)+";");
					sb.append("document.forms[0].submit();");					
					view.loadUrl(sb.toString());	
				} else if(globalVariable.isLoginV2 && url.equals("https://wapp.school.example/sms/sms.php")){
					StringBuffer sb = new StringBuffer();
					sb.append("javascript:");
					sb.append("document.forms[0].username.value="+JSONObject.quote(globalVariable.UserID)+";");
					sb.append("document.forms[0].password.value="+JSONObject.quote(globalVariable.UserPassWord)+";");
					sb.append("document.forms[0].submit();");					
					view.loadUrl(sb.toString());					
				} else if (url.endsWith(".mp3")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "audio/*");
					view.getContext().startActivity(intent);
				} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/*");
					view.getContext().startActivity(intent);
				} else if(url.startsWith("tel:")) {
					// ACTION_CALL dials straight away, which Android allows only with the
					// CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
					view.getContext().startActivity(intent);					
				} else if(globalVariable.isLoginV2&& url.startsWith("https://wac.school.example/loginnew.php?PNO=indexteav2.php&usertype=per")) {
					StringBuffer sb = new StringBuffer();
					sb.append("javascript:");
					sb.append("document.getElementById('userid').value="+JSONObject.quote(globalVariable.UserID)+";");
					sb.append("document.getElementById('password').value="+JSONObject.quote(globalVariable.UserPassWord)+";");
					sb.append("document.forms[0].submit();");	
					view.loadUrl(sb.toString());					
				} else {
					// Only URLs that match none of the cases above reach the default handling.
					super.onPageFinished(view, url);
				}
			}
		};
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setPluginState(WebSettings.PluginState.ON); 
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webView.setWebViewClient(myClient);
		
		// 是否滿版顯示
		String fillWidth = intent.getExtras().getString("fillWidth");
		// Any non-empty value turns on overview mode and a wide viewport, so the page is fitted to
		// the screen width.
		if (fillWidth != null && !fillWidth.equals("")) {
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		}
		
        try {
            if (scale != null) {
                webView.setInitialScale(Integer.parseInt(scale));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// 同步Cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		String loadData = intent.getExtras().getString("loadData");
		// loadData takes priority over url. The HTML is sent Base64-encoded, so characters such as
		// # and % reach the WebView unchanged.
		if (loadData != null && !loadData.equals("")) {
			String encoded = Base64.encodeToString(loadData.getBytes(), Base64.DEFAULT); 
			webView.loadData(encoded, "text/html; charset=UTF-8", "base64"); 
		} else {
			// The cookies for url are only logged; loading does not depend on them.
			String myCookies = cookieManager.getCookie(url);
			if(myCookies!=null)
				Log.d("Cookies 1", myCookies);
			webView.loadUrl(url);
		}

	}
	
	private void initViews() {
		btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		btnForward = (Button) findViewById(R.id.btn_forward);
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();				
				}
			}
		});
		
		btnReload = (Button) findViewById(R.id.btn_reload);
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}
	
	/**
	 * Switches between normal and gray arrows to show whether back or forward is possible. The
	 * buttons stay clickable, and their listeners check again.
	 */
	private void setBtnStatus() {
		if (webView.canGoBack()) {
			btnBack.setBackgroundResource(R.drawable.web_arrow_left);
		} else {
			btnBack.setBackgroundResource(R.drawable.web_arrow_left_gray);
		}
		
		if (webView.canGoForward()) {
			btnForward.setBackgroundResource(R.drawable.web_arrow_right);
		} else {
			btnForward.setBackgroundResource(R.drawable.web_arrow_right_gray);
		}
	}

	@Override
	protected int getLayoutId() {
		// isPad picks the tablet or phone layout.
		return isPad ? R.layout.web_pad : R.layout.web_phone;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
	    // Only the first press is handled here; repeated presses go to super.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	boolean ret = false;
	    	// While there is history, one press goes back one page and returns false; with no
	    	// history, it returns true.
	    	if (webView.canGoBack()) {
	    		webView.goBack();
	    	} else {
	    		ret = true;
	    	}
            event.startTracking();
            return ret;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void showProgress() {
		progressbar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		progressbar.setVisibility(View.GONE);
	}

	@Override
	protected int getFunctionButtonId() {
		return R.id.btFunction;
	}

	@Override
	protected int getTitleId() {
		return R.id.title_txt;
	}
}
