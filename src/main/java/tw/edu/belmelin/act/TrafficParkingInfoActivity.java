/*
 * Works like the travel page but for parking information: a fixed HTML page with numbered notes
 * and a linked image is loaded into the shared web layout. The attached KWebViewClient reaches the
 * progress bar through this activity's HandleProgressbarInterface methods.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import tw.edu.belmelin.view.KWebViewClient;

public class TrafficParkingInfoActivity extends Activity implements
		HandleProgressbarInterface {

	private ProgressBar progressbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		// Assigned before the client is attached and loading begins, so the progress methods find
		// it set.
		this.progressbar = (ProgressBar) findViewById(R.id.progressbar);
		getIntent();
		WebView browser = (WebView) findViewById(R.id.webView);
		browser.setWebViewClient(new KWebViewClient(this));
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setInitialScale(80);
		// The image and its link use absolute addresses, which still resolve with the null base
		// URL.
		browser.loadDataWithBaseURL(null, "<html>"
						+ "<body>"
						+ "<font color=\"#ff0000\" size=\"14\"><strong><br />停車資訊<br /></strong></font><font size=\"20\">1.本校第一、第二來賓停車場:在附設醫院內， 由自由路進入，費用每小時30元計(30分鐘內以15 元計,超過30分鐘以30元計)，第一來賓停車場地面有機車停車場，費用每次20元計。 <br />2.運動場地下停車場:在校園內，由同盟路進入，限本校教職員工生停放汽、機車。<br />3.和川停車場:由十全一路 94巷進入，限本校教職員工生停放汽、機車。<br />4.同盟路上路邊收費停車格。 5.有關學術活動申請車輛停放，請洽本校停車場管理委員會辦理(電話:5550100-1000或1001)。</font></p><p><font size=\"2\"><font color=\"#ff0000\" size=\"20\"><strong><a href=\"http://www2.campus.example/ezcatfiles/a001/img/img/470/schoolmap.jpg\"><img alt=\"image\" width=\"100%\" src=\"http://www2.campus.example/ezcatfiles/a001/img/img/470/schoolmap001.jpg\" border=\"0\" /></a></strong></font></font></p>"
								+ "</body></html>",
				"text/html", "utf-8", null);
		return;
	}

	@Override
	public void showProgress() {
		progressbar.setVisibility(ProgressBar.VISIBLE);
	}

	@Override
	public void hideProgress() {
		// GONE, not INVISIBLE, frees the space the bar occupied.
		progressbar.setVisibility(ProgressBar.GONE);
	}

}
