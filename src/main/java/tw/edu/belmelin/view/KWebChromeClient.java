/*
 * A chrome client that prints each JavaScript alert message to standard output, then passes the
 * alert to the default WebChromeClient handling.
 */
package tw.edu.belmelin.view;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class KWebChromeClient extends WebChromeClient {

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		System.out.println("從javascript傳來的alert訊息:" + message);
		return super.onJsAlert(view, url, message, result);
	}
}
