/*
 * Shows a fixed HTML page of travel directions in a WebView inside the shared web layout. onCreate
 * fills the progressbar field, attaches a KWebViewClient that receives this activity as its
 * HandleProgressbarInterface, and then loads the page from an inline string. showProgress and
 * hideProgress switch the bar's visibility through that interface.
 */
package tw.edu.belmelin.act;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import tw.edu.belmelin.view.KWebViewClient;

public class TrafficInfoActivity extends Activity implements HandleProgressbarInterface {

	/**
	 * Set in onCreate before the page load starts; showProgress and hideProgress dereference it
	 * without a null check.
	 */
	private ProgressBar progressbar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        this.progressbar = (ProgressBar) findViewById(R.id.progressbar);
        getIntent();
        WebView browser = (WebView) findViewById(R.id.webView);
        // Passing this activity gives the client access to showProgress and hideProgress.
        browser.setWebViewClient(new KWebViewClient(this));
        browser.getSettings().setJavaScriptEnabled(true);
        // The value is a percentage, so the page first appears at 80 percent zoom.
        browser.setInitialScale(80);
        // With a null base URL only absolute addresses, such as the links and the embedded frame
        // source, can resolve; the UTF-8 encoding argument keeps the non-ASCII text intact.
        browser.loadDataWithBaseURL(null, "<html>" + "<body>"
                + "<font size=\"14\"><font size=\"14\"><font color=\"#ff0000\" size=\"14\"><strong>交通資訊</strong><br /></font>●火車高雄站後站出口距本校約兩公里，車程約5分鐘<br />●小港機場轉搭計程車約30分鐘<br />●開車沿中山高速公路南下 -下「鼎金交流道」於民族路左轉，再於同盟路右轉，即達本校 -下「九如交流道」沿九如路往火車站方向，於自由路右轉，遇同盟路右轉，即達本校<br />●高鐵車站轉搭計程車約17分鐘，沿大中路於自由路右轉，再於同盟路左轉即達本校 。<br />●高捷車站轉搭捷運接駁公車，由<font color=\"#000080\"><a href=\"http://www.krtco.com.tw/b-map/R12.html\" target=\"_blank\"><font color=\"#000080\">後驛站出入口2</font></a></font><font color=\"#dc143c\"><font color=\"#000000\">搭乘</font><a href=\"http://www.krtco2.com/b-map/Red29.jpg\" target=\"_blank\"><font color=\"#dc143c\">紅29</font></a></font><font color=\"#000000\">接駁車，即達本校。</font></font><br><iframe width=\"100%\" height=\"60%\" frameborder=\"0\" scrolling=\"no\" marginheight=\"0\" marginwidth=\"0\" src=\"http://maps.google.com.tw/maps?f=q&amp;source=s_q&amp;hl=zh-TW&amp;geocode=&amp;q=%E9%AB%98%E9%9B%84%E5%B8%82%E4%B8%89%E6%B0%91%E5%8D%80%E5%8D%81%E5%85%A8%E4%B8%80%E8%B7%AF100%E8%99%9F&amp;sll=22.645482,120.309799&amp;sspn=0.014833,0.019248&amp;brcurrent=3,0x346e051e1f1d35d7:0xe6d0eb950fb496a3,0,0x346e04bf6cb74463:0xd266fce264dae085&amp;ie=UTF8&amp;hq=&amp;hnear=807%E9%AB%98%E9%9B%84%E5%B8%82%E4%B8%89%E6%B0%91%E5%8D%80%E5%8D%81%E5%85%A8%E4%B8%80%E8%B7%AF100%E8%99%9F&amp;ll=22.645581,120.309799&amp;spn=0.014832,0.019248&amp;z=14&amp;output=embed\"></iframe>"
                + "</body>" + "</html>", "text/html", "utf-8", null);
        return;
    }
	
	@Override
    public void showProgress() {
        progressbar.setVisibility(ProgressBar.VISIBLE);
    }
	
	@Override
    public void hideProgress() {
		// GONE, unlike INVISIBLE, also releases the layout space the bar held.
		progressbar.setVisibility(ProgressBar.GONE);
    }

}
