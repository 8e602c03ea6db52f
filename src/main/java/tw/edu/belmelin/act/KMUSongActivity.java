/*
 * Shows the school song screen: it loads a picture resource, scaled to the display width, into an
 * ImageView, sizes that view, and wires two buttons to PlaySongListener instances. Each listener
 * gets a raw audio resource id looked up by file name and a label string id. The listeners are
 * kept in fields so that onPause can call turnOff on both whenever the activity leaves the
 * foreground.
 */
package tw.edu.belmelin.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tw.edu.belmelin.listener.PlaySongListener;
import tw.edu.belmelin.resource.ImageResource;
import tw.com.alralia.resource.RawResource;

public class KMUSongActivity extends BasicActivity {

    private PlaySongListener playOldSongListener;
    private PlaySongListener playNewSongListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("校歌");

        RelativeLayout aboutKmuRLayout = (RelativeLayout) findViewById(R.id.aboutKmuRLayout);
        ImageView aboutKMUImgView = (ImageView) aboutKmuRLayout.findViewById(R.id.aboutKMUImgView);
        String imgFileName = "school_songs.jpg";
        // Resource lookup by name uses names without extensions, so any .jpg, .png or .gif suffix
        // is removed; "school_songs.jpg" becomes "school_songs".
        imgFileName = imgFileName.replaceAll("(\\.jpg)|(\\.png)|(\\.gif)", "");
        if (imgFileName!=null && imgFileName.trim().length() > 0)
            Log.d("圖檔名稱", imgFileName);
        Bitmap abtKmubm1 = ImageResource.getInstance(this).getLimitedBitmap(imgFileName,
                getResources(), getPackageName(), display.getWidth(), 0);
        LayoutParams layoutParams =aboutKMUImgView.getLayoutParams();
        String abtKmuImgHgt = "";
        // A non-empty height string is read as a fraction of the display height, e.g. "0.4" on a
        // 1920-pixel display gives 768. Otherwise only a fixed pixel height from the layout is
        // replaced by the bitmap's own height, while MATCH_PARENT and WRAP_CONTENT are left as
        // they are.
        if (!isEmpty(abtKmuImgHgt))
            layoutParams.height = (int) (display.getHeight() * Double.parseDouble(abtKmuImgHgt));
        else if (layoutParams.height!=LayoutParams.MATCH_PARENT&&layoutParams.height!=LayoutParams.WRAP_CONTENT)
            layoutParams.height = abtKmubm1.getHeight();
        aboutKMUImgView.setLayoutParams(layoutParams);
        aboutKMUImgView.setImageBitmap(abtKmubm1);

        String musicFileName = "anthem1.mp3,anthem2.mp3";
        int oldMusicId;
        Button btPlaySongOld;
        int newMusicId;
        String[] musicFileNames = musicFileName.split(",");

        // The second name in the comma list feeds btPlaySongOld and the first feeds btPlaySong.
        // Trimming after dropping .mp3 tolerates spaces around the commas.
        musicFileName = musicFileNames[1];
        musicFileName = musicFileName.replaceAll("\\.mp3", "").trim();
        oldMusicId = RawResource.getInstance().getMusic(musicFileName, getResources(), getPackageName());
        btPlaySongOld = (Button) findViewById(R.id.btPlaySongOld);
        btPlaySongOld.setVisibility(View.VISIBLE);
        btPlaySongOld.setOnClickListener(playOldSongListener = new PlaySongListener(btPlaySongOld, oldMusicId, R.string.play_song_old));

        musicFileName = musicFileNames[0];
        musicFileName = musicFileName.replaceAll("\\.mp3", "").trim();
        newMusicId = RawResource.getInstance().getMusic(musicFileName, getResources(), getPackageName());
        Button btPlaySong = (Button) findViewById(R.id.btPlaySong);
        btPlaySong.setVisibility(View.VISIBLE);
        btPlaySong.setOnClickListener(playNewSongListener = new PlaySongListener(btPlaySong, newMusicId, R.string.play_song));

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(playOldSongListener!=null){
            playOldSongListener.turnOff();
        }
        if(playNewSongListener!=null){
            playNewSongListener.turnOff();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_list_info_school_song;
    }
}
