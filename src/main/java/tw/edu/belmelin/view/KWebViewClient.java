package tw.edu.belmelin.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.edu.belmelin.act.HandleProgressbarInterface;

/**
 * WebViewClient of the web screens: while a page loads, the screen's progress is shown, when the
 * screen has one (implements HandleProgressbarInterface).
 */
public class KWebViewClient extends WebViewClient {

	private HandleProgressbarInterface progressHandler;

	public KWebViewClient(Activity activity) {
		if (activity instanceof HandleProgressbarInterface) {
			progressHandler = (HandleProgressbarInterface) activity;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (progressHandler != null) {
			progressHandler.showProgress();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (progressHandler != null) {
			progressHandler.hideProgress();
		}
	}
}
