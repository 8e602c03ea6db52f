/*
 * Shows the newer traffic menu. initBtn wires four icon buttons to their screens, then setBtnLy
 * sizes six buttons to a square a quarter of the display width. onCreate must fill the inherited
 * display field first, because setBtnLy reads it. getLayoutId picks the English or Chinese layout
 * from the inherited currentLocale, and two overrides give fixed answers to the base class.
 */
package tw.edu.belmelin.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TrafficActivityV2 extends BasicActivity {

	private static final String TAG = TrafficActivityV2.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Start");
		super.onCreate(savedInstanceState);
		// setBtnLy reads this two calls later, so the assignment has to come first.
		display = getWindowManager().getDefaultDisplay();
		setTitle(getResources().getString(R.string.icon_title_traffic));
		// Listeners are attached before sizing. setLy4HVGA is not called on this path, so the 85%
		// shrink does not happen here.
		initBtn();
		setBtnLy();
		Log.d(TAG, "onCreate End");
	}
	
	public void initBtn() {
		// Only btnIcon1 to btnIcon4 get click handlers; btnIcon5 and btnIcon6 are only resized by
		// setBtnLy.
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
                // The fourth button opens WebActivity with url, title and the string "true" as
                // fillWidth.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", "https://www.hospital.example/InterWeb/InnerPage/1001124047");
                intent.putExtra("title", getResources().getString(R.string.traffic_icon_title4));
                intent.putExtra("fillWidth", "true");
                startActivity(intent);
            }
        });
	}
	
	/**
	 * 按鈕的排版
	 */
	public void setBtnLy() {
    	String	btnStrId = "";
    	int		btnId;
    	
    	// Looks up six buttons by name, so btnIcon1 to btnIcon6 must exist in both traffic_page_en
    	// and traffic_page_tw, since either may be inflated.
    	for(int i=1; i<=6; i++) {
        	btnStrId = "btnIcon"+i;
        	btnId = getResources().getIdentifier(btnStrId, "id", getPackageName());
        	Button	btn = (Button)findViewById(btnId);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
			// Integer division, so a 480 px wide display gives 120 px buttons, and 481 px also
			// gives 120.
			params.width = display.getWidth()/4;
			// The *10/10 leaves the quarter width unchanged (120*10/10 = 120), so height equals
			// width and each button is square.
			params.height = display.getWidth()/4*10/10;
			btn.setLayoutParams(params);
        }
	}
	
	/**
	 * 解析度為320480時，縮放按鈕
	 */
	public void setLy4HVGA() {
		// Same 85% shrink as in TrafficActivity, applied only to a display of exactly 320×480.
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
				btnId = getResources().getIdentifier(btnStrId, "id", getPackageName());
				btn = (Button)findViewById(btnId);
				params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
				params.width = params.width*85/100;
				params.height = params.height*85/100;
				btn.setLayoutParams(params);
			}
			for(int i=1; i<=4; i++) {
				tvStrId = "title"+i;
				tvId = getResources().getIdentifier(tvStrId, "id", getPackageName());
				tv = (TextView)findViewById(tvId);
				tv.setTextSize(tv.getTextSize()*85/100);
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		// Only the exact string "en" selects the English layout; any other locale value falls to
		// the Chinese one.
		if (currentLocale.equals("en")){
			return R.layout.traffic_page_en;
		} else {
			return R.layout.traffic_page_tw;
		}
	}
	
	/**
	 * Both overrides return constants to the base class: this page reports no custom title bar and
	 * reports that a function button exists.
	 */
	@Override
	protected boolean isUseCustomTitleBar() {
		return false;
	}
	
	@Override
	public boolean isFunctionButtonExist() {
		return true;
	}

}
