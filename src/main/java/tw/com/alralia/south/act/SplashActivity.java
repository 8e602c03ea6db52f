/*
 * Base splash screen that shows a subclass layout full screen without a title bar, then after one
 * second opens the subclass's main activity and finishes itself; if getMainActivity returns null,
 * the splash stays on screen.
 */
package tw.com.alralia.south.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public abstract class SplashActivity extends Activity {
	protected abstract int getLayout();

	/**
	 * subClass must override it.
	 */
	protected abstract Class<?> getMainActivity();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		// The Handler is created on the main thread in onCreate, so the delayed Runnable runs on
		// the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Class<?> intentCls = getMainActivity();
				if (intentCls != null) {
					Intent intent = new Intent();
					intent = intent.setClass(getApplicationContext(), intentCls);
					startActivity(intent);
					finish();
				}
			}
		}, 1000);
	}
}
