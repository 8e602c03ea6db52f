/*
 * Covers the campus photo galleries and the picture zoom screen. Gallery tests open the list from
 * the main page, pick a gallery, and follow a picture through the pager and grid screens, checking
 * titles, the reflected picture and background music played through ShadowMediaPlayer. Zoom tests
 * start ZoomImageActivity for a file name, wait for its ZoomImageView, and read the x scale of its
 * image matrix while synthetic pinch and double-tap events drive it. Image bytes come from
 * CampusServer.DATA, so a test can compare the copy the app kept against the source.
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import campusserver.CampusServer;
import tw.edu.belmelin.tool.ImageDownloaderTask;
import tw.edu.belmelin.view.ReflectionImage;
import tw.edu.belmelin.view.ZoomImageBox;
import tw.edu.belmelin.view.ZoomImageView;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void galleryListToPicturesToPagerToGridAndBack() throws Exception {
        Activity main = Campus.launch();
        Activity list = galleryList(main);
        ListView galleries = list.findViewById(R.id.viewAllGalleryView);
        View row = galleries.getAdapter().getView(0, null, galleries);
        assertEquals("校園風景", ((TextView) row.findViewById(R.id.gallery_type)).getText().toString());
        // The first gallery row shows its type and a count of three pictures.
        assertEquals("展覽圖片數量:3", ((TextView) row.findViewById(R.id.desc)).getText().toString());

        // the device can play the first picture's music from URL_IMAGE
        String song = main.getString(R.string.URL_IMAGE) + "gallery_song.wav";
        // The song is registered with a duration of 500 ms and no preparation delay, so a player
        // can prepare it; the create listener collects every player made.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        galleries.performItemClick(row, 0, 0);
        Activity gallery = Campus.next(list);
        Gallery pictures = gallery.findViewById(R.id.gallery);
        View music = gallery.findViewById(R.id.btMusic);
        // Waits until the selected picture is a reflected bitmap and the music button has its
        // listener.
        Campus.waitFor(() -> pictures.getSelectedView() instanceof ReflectionImage
                && ((ImageView) pictures.getSelectedView()).getDrawable() instanceof BitmapDrawable && music.hasOnClickListeners()
                // the picture, not the square placeholder shown while it loads
                && ((ImageView) pictures.getSelectedView()).getDrawable().getIntrinsicHeight()
                        != ((ImageView) pictures.getSelectedView()).getDrawable().getIntrinsicWidth());
        // the 160x120 picture with its reflection below: a tenth taller
        Bitmap shown = ((BitmapDrawable) ((ImageView) pictures.getSelectedView()).getDrawable()).getBitmap();
        // 120 plus a tenth is 132 high at 160 wide; scaling the height to a width of 160 keeps the
        // check true at any display size.
        assertEquals(132, shown.getHeight() * 160 / shown.getWidth());
        assertEquals("圖書館", ((TextView) gallery.findViewById(R.id.galleryTitle)).getText().toString());
        assertEquals("圖書館正門,週一至週六開放。", ((TextView) gallery.findViewById(R.id.galleryDesc)).getText().toString());
        music.performClick();
        // The last player created is the one the music button started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        // Clicking the selected picture opens the pager at "1 of 3"; btFunction there shows the
        // grid, and cell 2 opens the pager at the third picture.
        pictures.performItemClick(pictures.getSelectedView(), pictures.getSelectedItemPosition(), 0);
        Activity pager = Campus.next(gallery);
        Campus.waitFor(() -> "1 of 3".equals(title(pager)));
        assertEquals("圖書館正門,週一至週六開放。", ((TextView) pager.findViewById(R.id.title)).getText().toString());
        pager.findViewById(R.id.btFunction).performClick();
        Activity grid = Campus.next(pager);
        GridView cells = grid.findViewById(R.id.gridView);
        assertEquals(3, cells.getAdapter().getCount());
        cells.performItemClick(null, 2, 2);
        Activity back = Campus.next(grid);
        Campus.waitFor(() -> "3 of 3".equals(title(back)));
        assertEquals("可容納八百人的禮堂。", ((TextView) back.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void offlineTheListShowsTheCachedGalleries() throws Exception {
        Activity main = Campus.launch();
        galleryList(main);
        // After one visit online the network is removed, and the second visit still lists two
        // galleries.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView offline = galleryList(main).findViewById(R.id.viewAllGalleryView);
        assertEquals(2, offline.getAdapter().getCount());
    }

    @Test
    public void aSongReadyOnlyAfterItsPictureWasLeftIsLetGo() throws Exception {
        Activity main = Campus.launch();
        Activity list = galleryList(main);
        ListView galleries = list.findViewById(R.id.viewAllGalleryView);
        String song = main.getString(R.string.URL_IMAGE) + "gallery_song.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(500, 0));
        // the library's song opens slowly
        CountDownLatch slow = new CountDownLatch(1);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Blocking on the latch inside the create listener holds the player back until countDown
        // below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        galleries.performItemClick(galleries.getAdapter().getView(0, null, galleries), 0, 0);
        Activity gallery = Campus.next(list);
        Gallery pictures = gallery.findViewById(R.id.gallery);
        Campus.waitFor(() -> players.size() == 1);
        // Moves on to the next picture while the first song is still held; once released, the bar
        // hides and the first player ends in END.
        pictures.setSelection(pictures.getSelectedItemPosition() + 1);
        Campus.waitFor(() -> "大草坪".equals(((TextView) gallery.findViewById(R.id.galleryTitle)).getText().toString()));
        slow.countDown();
        Campus.waitFor(() -> gallery.findViewById(R.id.progressbarMusic).getVisibility() == View.GONE);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void aGalleryWithoutPicturesOpensEmpty() throws Exception {
        Activity list = galleryList(Campus.launch());
        ListView galleries = list.findViewById(R.id.viewAllGalleryView);
        galleries.performItemClick(galleries.getAdapter().getView(1, null, galleries), 1, 1);
        // the gallery as the server sends it before its pictures are up
        Intent empty = shadowOf(list).getNextStartedActivity().putExtra("picList", "[]");
        // An empty picList leaves the gallery with no items.
        Gallery pictures = Campus.start(empty).findViewById(R.id.gallery);
        assertEquals(0, pictures.getCount());
    }

    @Test
    public void zoomDownloadsThePictureKeepsItAndZooms() throws Exception {
        Activity zoom = zoom("gallery_lawn.png");
        ZoomImageView view = shown(zoom);
        assertEquals(View.INVISIBLE, zoom.findViewById(R.id.pw_spinner).getVisibility());
        File kept = new File(zoom.getFilesDir(), "gallery_lawn.png");
        // The file kept in the app's files is byte for byte the server's image.
        assertTrue(Arrays.equals(Files.readAllBytes(CampusServer.DATA.resolve("image/gallery_lawn.png")), Files.readAllBytes(kept.toPath())));
        // 640x480 read at half size fits the 320-wide screen at 1; pinching stops at 2 * 470 / 240 = 3
        Campus.waitFor(() -> scale(view) == 1F);
        ZoomImageBox box = zoom.findViewById(R.id.gallery);
        // Spreading from 50 to 500 pixels asks for ten times the scale, which stops at the limit
        // of 3.
        pinch(box, 50, 500);
        assertEquals(3F, scale(view), 0.001F);
        long t = 1000;
        // Two taps 60 ms apart at one point form a double tap, which returns the scale to 1.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            box.dispatchTouchEvent(event(t += 60, action, 160, 200));
        }
        Campus.waitFor(() -> scale(view) == 1F);
    }

    @Test
    public void zoomTakesADrawableThenTheAppsFileThenTheServer() throws Exception {
        Campus.server();
        // no_image is only a drawable
        assertEquals(64, shown(zoom("no_image.png")).getImageWidth());
        // a 160x120 copy in the app's files wins over the server's 640x480 of that name
        Context app = RuntimeEnvironment.getApplication();
        Files.copy(CampusServer.DATA.resolve("image/gallery_library.png"), new File(app.getFilesDir(), "gallery_lawn.png").toPath());
        assertEquals(160, shown(zoom("gallery_lawn.png")).getImageWidth());
        // none holds it: the transfer-broken dialog, whose button closes the screen
        Activity missing = zoom("missing.png");
        Campus.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Campus.waitFor(missing::isFinishing);
    }

    @Test
    public void zoomLimitsAreTwiceTheScreenAtLeastTwoAndTheScreenWidth() throws Exception {
        // 320x520 on 320x470: fit would be 0.9, but zoom stays within 1 (width) and 2
        Activity zoom = zoom("gallery_poster.png");
        ZoomImageView view = shown(zoom);
        Campus.waitFor(() -> scale(view) == 1F);
        // Pinching in from 500 to 50 stops at the width fit of 1, and pinching out again stops at
        // 2.
        pinch(zoom.findViewById(R.id.gallery), 500, 50);
        assertEquals(1F, scale(view), 0.001F);
        pinch(zoom.findViewById(R.id.gallery), 50, 500);
        assertEquals(2F, scale(view), 0.001F);
    }

    @Test
    public void aPictureTheTblScreenDownloadedOpensInTheZoomFromTheAppsFiles() throws Exception {
        Campus.server();
        Context app = RuntimeEnvironment.getApplication();
        ImageView question = new ImageView(app);
        // The picture is fetched and kept under the name tbl_q1.png, the name the zoom screen is
        // then given.
        new ImageDownloaderTask(question, null, app).execute("https://tbl-server.example/tblapi/tbl/download?file=gallery_hall.png", "tbl_q1.png");
        Campus.waitFor(() -> question.getDrawable() != null);
        // URL_IMAGE has no tbl_q1.png: only the kept copy can show
        assertEquals(320, shown(zoom("tbl_q1.png")).getImageWidth());
    }

    private static String title(Activity activity) {
        // On the pager this reads like "1 of 3".
        return ((TextView) activity.findViewById(R.id.title_txt)).getText().toString();
    }

    private static Activity zoom(String imgFileName) throws Exception {
        Campus.server();
        // The header extra is left empty.
        return Campus.start(new Intent(RuntimeEnvironment.getApplication(), ZoomImageActivity.class)
                .putExtra("imgFileName", imgFileName).putExtra("header", ""));
    }

    private static ZoomImageView shown(Activity zoom) throws Exception {
        ZoomImageBox box = zoom.findViewById(R.id.gallery);
        // The zoom view shows up as the box's selected view once the picture is loaded.
        Campus.waitFor(() -> box.getSelectedView() instanceof ZoomImageView);
        return (ZoomImageView) box.getSelectedView();
    }

    private static float scale(ZoomImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // values[0] is the matrix's x scale, read here as the zoom level.
        return values[0];
    }

    /** Two fingers on the picture, moved from one spread to another. */
    private static void pinch(View box, float from, float to) {
        // The first finger stays at (10, 200); the second joins in the moves at 10 + from and then
        // 10 + to, so the spread goes from from to to.
        box.dispatchTouchEvent(event(0, MotionEvent.ACTION_DOWN, 10, 200));
        box.dispatchTouchEvent(event(10, MotionEvent.ACTION_MOVE, 10, 200, 10 + from, 200));
        box.dispatchTouchEvent(event(20, MotionEvent.ACTION_MOVE, 10, 200, 10 + to, 200));
        box.dispatchTouchEvent(event(30, MotionEvent.ACTION_UP, 10, 200));
    }

    private static MotionEvent event(long time, int action, float... xy) {
        // Two floats per pointer; an odd trailing value is dropped by the integer division.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Pointer ids run from 0 in order; down time 0, precision 1, and meta state, buttons,
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, time, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** From the main page, the gallery list (btn7) once its galleries have come. */
    private static Activity galleryList(Activity main) throws Exception {
        main.findViewById(R.id.btn7).performClick();
        Activity list = Campus.next(main);
        // The list counts as ready once its adapter is set.
        Campus.waitFor(() -> ((ListView) list.findViewById(R.id.viewAllGalleryView)).getAdapter() != null);
        return list;
    }
}
