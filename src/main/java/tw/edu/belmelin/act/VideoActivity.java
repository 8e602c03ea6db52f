/*
 * Plays a video from a URL passed in the launching intent, in either a normal layout or a
 * landscape full-screen layout chosen by the "fullscreen" extra. Each onResume starts playback and
 * a watcher thread that waits until the VideoView reports playing, then asks the main-thread
 * handler to hide the progress bar; onPause interrupts that thread. The full-screen button opens a
 * new instance of this activity with the same URL and fullscreen set to "true".
 */
package tw.edu.belmelin.act;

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
	/*** DATA ***/
	private String url;
	
    /**
     * Message code the watcher thread sends to the handler to hide the progress bar.
     */
    private final int CLOSE_PROGRESSBAR = 10;
    // 等待播放的執行緒, onPause 時結束
    private Thread thread;

	/*** UI ***/
	// handler機制
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_PROGRESSBAR:
				((ProgressBar)findViewById(R.id.progressbar)).setVisibility(ProgressBar.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //取得傳遞的值
        url = getIntent().getExtras().getString("url");
        // Only the exact string "true" selects full screen; an absent or any other value uses the
        // normal layout.
        String fullScreen = getIntent().getExtras().getString("fullscreen");
        
        if (fullScreen!=null && "true".equals(fullScreen)) {
        	// Window features and flags must be set before setContentView.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);								// 隱藏標題列
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);		// 全螢幕
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	// 螢幕方向
        	setContentView(R.layout.video_fullscreen);
        }
        else {
        	setContentView(R.layout.video);
        }
        
        Button btFullscreen = (Button)findViewById(R.id.btFullscreen);
        // Each button is wired only if the chosen layout contains it, since the two layouts need
        // not hold the same buttons.
        if (btFullscreen!=null) {
        	// 全螢幕按鈕
        	btFullscreen.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putString("fullscreen", "true");
					intent.putExtras(bundle);
					// This instance is not finished, so it stays beneath the full-screen one.
					startActivity(intent);
				}
			});
        }
        
        Button btClose = (Button)findViewById(R.id.btClose);
        if (btClose!=null) {
        	// 關閉按鈕
        	btClose.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        final VideoView vv = (VideoView)findViewById(R.id.videoView);
        
        ((ProgressBar)findViewById(R.id.progressbar)).setVisibility(ProgressBar.VISIBLE);
        
        // 撥放啟動執行緒
        thread = new Thread() {		
			@Override
			public void run() {
				// 等待至開始播放, 或至 onPause 中斷
				while (!vv.isPlaying() && !isInterrupted()) {
				}
				
				// 關閉ProgressBar
				Message message = new Message();
				// Also sent when the loop ends by interruption, so the bar is hidden after onPause
				// too.
				message.what = CLOSE_PROGRESSBAR;
				handler.sendMessage(message);
			}
		};
		// Started before the URI is set; isPlaying stays false until playback begins, so the loop
		// keeps waiting.
		thread.start();
		
        vv.setVideoURI(Uri.parse(url));
        vv.setMediaController(new MediaController(this));
        vv.start();
    }

    @Override
    protected void onPause() {
        // Ends the wait loop; the next onResume creates a fresh thread.
        thread.interrupt();
        super.onPause();
    }
}
