/*
 * Shows the traffic menu page: four icon buttons each open another screen, and on a 320×480
 * display the buttons and their captions shrink to 85%. onCreate fills the inherited display field
 * before setLy4HVGA reads it. The page layout comes from getLayoutId, chosen by the inherited
 * isPad flag.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TrafficActivity extends BasicActivity {

	private static final String TAG = TrafficActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// Must be set before setLy4HVGA runs at the end of onCreate, since that method compares
		// this display's width and height.
		display = getWindowManager().getDefaultDisplay();
		setTitle(getResources().getString(R.string.icon_title_traffic));

		// Each button builds a fresh explicit Intent for one screen; only the fourth passes
		// extras.
		Button btnIcon1 = (Button) this.findViewById(R.id.btnIcon1);
		btnIcon1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), TrafficTabActivity.class);
				startActivity(intent);
			}
		});
        Button btnIcon2 = (Button) this.findViewById(R.id.btnIcon2);
        btnIcon2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),
                        BusActivity.class);
                startActivity(intent);
            }
        });
        Button btnIcon3 = (Button) this.findViewById(R.id.btnIcon3);
        btnIcon3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), TrafficBikeMapV2Activity.class);
                startActivity(intent);
            }
        });
        Button btnIcon4 = (Button) this.findViewById(R.id.btnIcon4);
        btnIcon4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // WebActivity gets url, title and fillWidth extras; fillWidth is the string
                // "true", not a boolean.
                intent.setClass(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "http://www.hospital.example/Web/Pages/About/ShowContent.aspx?page=1-10-3.html");
                intent.putExtra("title", getResources().getString(R.string.traffic_icon_title4));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });
		// Runs last, after the buttons are looked up and wired; it only changes sizes, never
		// listeners.
		setLy4HVGA();
		Log.d(TAG, "onCreate End");
	}
	
	/**
	 * 解析度為320480時，縮放按鈕
	 */
	public void setLy4HVGA() {
		// Exact match on the raw size, so a 480×320 landscape display or any other resolution
		// keeps the layout as inflated.
		if(display.getWidth() == 320 && display.getHeight() == 480) {
			Log.d(TAG, "width is 320 and height is 480");
			Button	btn;
	    	String	btnStrId = "";
	    	int		btnId;
			RelativeLayout.LayoutParams params;
			TextView tv;
			String	tvStrId = "";
			int		tvId;
			for(int i=1; i<=4; i++) {
				btnStrId = "btnIcon"+i;
				// IDs are resolved by name (btnIcon1 to btnIcon4, then title1 to title4), so those
				// names must exist in whichever layout getLayoutId chose.
				btnId = getResources().getIdentifier(btnStrId, "id", getPackageName());
				btn = (Button)findViewById(btnId);
				params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
				// Integer math truncates: a 100 px button becomes 85 px, and 101 px also gives
				// 8585/100 = 85.
				params.width = params.width*85/100;
				params.height = params.height*85/100;
				btn.setLayoutParams(params);
			}
			for(int i=1; i<=4; i++) {
				tvStrId = "title"+i;
				tvId = getResources().getIdentifier(tvStrId, "id", getPackageName());
				tv = (TextView)findViewById(tvId);
				// getTextSize returns pixels, so the new size is set in pixels too. The result is
				// 85% at any font scale, where 20 px becomes 17 px.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize()*85/100);
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
        // Tablets get the pad layout and every other device the phone layout; both must hold the
        // four buttons and four titles used above.
        if(isPad) {
		    return R.layout.traffic_page_pad;
        } else {
            return R.layout.traffic_page_phone;
        }
	}

}
