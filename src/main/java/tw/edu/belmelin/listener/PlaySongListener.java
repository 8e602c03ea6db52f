package tw.edu.belmelin.listener;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import tw.edu.belmelin.act.R;

/**
 * Plays one song with MediaPlayer, from a raw resource or from a Uri. A click on the button
 * starts or pauses it and switches the button's image and text; turnOff stops it and frees the
 * player, which the next click builds again.
 * The button is only changed on the UI thread, because GalleryActivity builds this listener on a
 * worker thread.
 */
public class PlaySongListener implements View.OnClickListener {

	private Button button;
	private Context context;
	private int rawId;
	private Uri uri;
	private MediaPlayer mediaPlayer;
	// texts shown while stopped / playing; null keeps the button's own text
	private String playText, pauseText;
	// backgrounds shown while stopped / playing; 0 keeps the button's own background
	private int playImageId, pauseImageId;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public PlaySongListener(Button button, int rawId, int textId) {
		this.button = button;
		this.context = button.getContext().getApplicationContext();
		this.rawId = rawId;
		this.playText = context.getString(textId);
		this.pauseText = context.getString(R.string.pause_song);
		showButton(false);
	}

	/** Prepares the player here (it may read from the network), so call it off the UI thread. */
	public PlaySongListener(Button button, Uri uri) {
		this.button = button;
		this.context = button.getContext().getApplicationContext();
		this.uri = uri;
		this.mediaPlayer = createPlayer();
	}

	public void setButtonPlayImage(int playImageId) {
		this.playImageId = playImageId;
		showButton(isPlaying());
	}

	public void setButtonPauseImage(int pauseImageId) {
		this.pauseImageId = pauseImageId;
		showButton(isPlaying());
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void turnOff() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		showButton(false);
	}

	@Override
	public void onClick(View v) {
		if (mediaPlayer == null) {
			mediaPlayer = createPlayer();
			// nothing that can be played
			if (mediaPlayer == null)
				return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			showButton(false);
		} else {
			mediaPlayer.start();
			showButton(true);
		}
	}

	/** A prepared player, or null when the song can't be opened. */
	private MediaPlayer createPlayer() {
		MediaPlayer player = (uri != null) ? MediaPlayer.create(context, uri)
				: MediaPlayer.create(context, rawId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					showButton(false);
				}
			});
		}
		return player;
	}

	private void showButton(final boolean playing) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				int imageId = playing ? pauseImageId : playImageId;
				if (imageId != 0)
					button.setBackgroundResource(imageId);
				if (playText != null)
					button.setText(playing ? pauseText : playText);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			uiHandler.post(show);
	}
}
