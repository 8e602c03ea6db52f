/*
 * Plays the video named by the 'url' extra in a VideoView with media controls, using either a
 * windowed layout or a landscape full-screen layout chosen by the 'fullscreen' extra. Each
 * onResume shows the progress bar and starts a background thread that watches for playback to
 * begin, then posts CLOSE_PROGRESSBAR to the handler, which hides the bar on the UI thread;
 * onPause interrupts that thread. The full-screen button relaunches this activity with the same
 * url and 'fullscreen' set to "true".
 */
package tw.com.alralia.south.act;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoActivity extends Activity {
	private String url;
	private final int CLOSE_PROGRESSBAR = 10;
	// waits for playback to start; onPause ends it
	private Thread thread;
	/**
	 * The handler is built during construction on the main thread, so handleMessage can touch
	 * views safely from messages sent by the watcher thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
				progressBar.setVisibility(ProgressBar.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch intent must carry extras; getExtras() returning null would throw here, before
		// any layout is set.
		url = getIntent().getExtras().getString("url");

		String fullscreen = getIntent().getExtras().getString("fullscreen");
		// The window feature and flags are applied before setContentView, because
		// requestWindowFeature has to be called before content is added.
		if (fullscreen != null && "true".equals(fullscreen)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.video_fullscreen);
		} else {
			setContentView(R.layout.video);

		}
		// 全螢幕
		Button btFullscreen = (Button) findViewById(R.id.btFullscreen);
		// Either button may be absent from the chosen layout, so each is wired only when
		// findViewById finds it.
		if (btFullscreen != null) {
			btFullscreen
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									VideoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("url", url);
							bundle.putString("fullscreen", "true");
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
		}

		// 關閉video畫面
		Button btClose = (Button) findViewById(R.id.btClose);
		if (btClose != null) {
			btClose.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final VideoView vv = (VideoView) findViewById(R.id.videoView);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		thread = new Thread() {
			@Override
			public void run() {
				// Busy-waits without sleeping until playback starts or onPause interrupts it.
				while (!isInterrupted()) {
					if (vv.isPlaying())
						break;
				}
				// The message is sent whether the loop ended because playback started or because
				// of an interrupt, so the bar is hidden in both cases.
				Message message = new Message();
				message.what = CLOSE_PROGRESSBAR;
				handler.sendMessage(message);
			}
		};
		thread.start();

		// The watcher is started before the URI is set and start is called, so isPlaying is false
		// at first and the loop keeps checking until playback takes effect.
		vv.setVideoURI(Uri.parse(url));
		vv.setMediaController(new MediaController(this));
		vv.start();
	}

	@Override
	protected void onPause() {
		thread.interrupt();
		super.onPause();
	}
}
