/*
 * Drives the app's core screens under Robolectric against the replacement campus server. Each test
 * launches the app or a single activity through Campus, runs the main looper until the server's
 * answers fill a list, then taps rows and buttons and checks the screens, intents, web views,
 * dialogs and media players they produce. Tests that append rows to the server's shared Services
 * data remove them again in finally blocks, so later tests see only the seeded data. Offline
 * behaviour is reached by clearing the active network in the shadow ConnectivityManager.
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import campusserver.Services;

/** News, about the school and the song, calendar, questionnaires, recommended apps and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    /**
     * The application under test, used for system services, intents and the push token regId; the
     * cast to MyApplication makes that field reachable.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** From the main page, presses a button and returns the screen it opens. */
    private static Activity open(int button) throws Exception {
        // Going through Campus.launch means the server is started and the splash screen has run
        // before the button is pressed.
        Activity main = Campus.launch();
        main.findViewById(button).performClick();
        return Campus.next(main);
    }

    /** Taps row i of a list and returns the screen it opens. */
    private static Activity tap(Activity screen, ListView lv, int i) throws Exception {
        // With a null view the list's item click listener still receives position i and id 0,
        // which is all a position-based listener needs.
        lv.performItemClick(null, i, 0);
        return Campus.next(screen);
    }

    @SuppressWarnings("unchecked")
    private static String row(ListView lv, int i, String key) {
        // The rows are backed by maps from field name to string, so a key such as "title" reads
        // the bound value without building a row view; any other item type fails the cast with
        // ClassCastException.
        return ((Map<String, String>) lv.getItemAtPosition(i)).get(key);
    }

    /**
     * Reads from a row view already built, so one getView call can be checked for several fields.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newsTabsPageFavouritesAndCache() throws Exception {
        Activity news = open(R.id.btn1);
        ListView lv = news.findViewById(R.id.newsListView);
        // A count above 1 means the first page has arrived, since the footer alone already counts
        // as one row.
        Campus.waitFor(() -> lv.getCount() > 1);
        assertEquals("圖書館期末考週延長開館", row(lv, 0, "title"));
        assertEquals(5 + 1, lv.getCount()); // the campus news and the footer
        // btn2 switches tabs; the wait is on the first title changing, because the count alone
        // would not show that the new tab has loaded.
        news.findViewById(R.id.btn2).performClick();
        Campus.waitFor(() -> "115學年度第二學期獎助學金申請".equals(row(lv, 0, "title")));

        Activity content = tap(news, lv, 0);
        assertEquals("學務公告", ((TextView) content.findViewById(R.id.title2)).getText().toString());
        assertEquals("2026-12-14", ((TextView) content.findViewById(R.id.title3)).getText().toString());
        assertEquals("https://mbms.campus.example/newspage/N2611",
                shadowOf((WebView) content.findViewById(R.id.webView)).getLastLoadedUrl());
        // Pressing favourite flips the button label to its cancel form, showing the item is now
        // stored.
        Button favourite = content.findViewById(R.id.btFunction);
        favourite.performClick();
        assertEquals("取消", favourite.getText().toString());

        // btn4 shows the stored favourites without a server round trip, so the count is checked at
        // once: exactly the one item just marked.
        news.findViewById(R.id.btn4).performClick();
        assertEquals(1, lv.getCount());
        View item = lv.getAdapter().getView(0, null, lv);
        assertEquals("115學年度第二學期獎助學金申請", text(item, R.id.title));
        assertEquals("2026-12-14", text(item, R.id.datetime));

        // offline, the pages read before come from the cache
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, a fresh news screen must fill from the pages cached by the
        // earlier online visit.
        Activity offline = open(R.id.btn1);
        ListView cached = offline.findViewById(R.id.newsListView);
        Campus.waitFor(() -> cached.getCount() > 1);
        assertEquals("圖書館期末考週延長開館", row(cached, 0, "title"));
    }

    @Test
    public void removingAFavouriteKeepsTheOthers() throws Exception {
        Campus.server();
        // Starts the news screen directly, skipping the splash; the server is started first
        // because Campus.start does not do it.
        NewsActivity news = (NewsActivity) Campus.start(new Intent(app, NewsActivity.class));
        ListView lv = news.findViewById(R.id.newsListView);
        Campus.waitFor(() -> lv.getCount() > 1);
        // Marks the first two rows as favourites, each tap opening its own content screen.
        for (int i = 0; i < 2; i++) {
            tap(news, lv, i).findViewById(R.id.btFunction).performClick();
        }
        news.findViewById(R.id.btn4).performClick();
        assertEquals(2, lv.getCount());
        // Row 0 of the favourites list is already stored, so its button shows the cancel label;
        // unmarking it must leave only the second item.
        Button favourite = tap(news, lv, 0).findViewById(R.id.btFunction);
        assertEquals("取消", favourite.getText().toString());
        favourite.performClick();
        assertEquals("收藏", favourite.getText().toString());
        news.findViewById(R.id.btn4).performClick();
        assertEquals(1, lv.getCount());
        assertEquals("校園停電維修通知", row(lv, 0, "title"));
    }

    @Test
    public void newsStopsPagingAtItsCap() throws Exception {
        Campus.server();
        // The seeded size is remembered so the finally block can cut the list back to exactly that
        // length.
        int seeded = Services.news.length();
        for (int i = 0; i < 250; i++) {
            Services.news.put(new JSONObject().put("serialNo", "P" + i).put("category", "1")
                    .put("dateTime", "2025-01-01").put("title", "舊公告 " + i));
        }
        try {
            NewsActivity news = (NewsActivity) Campus.start(new Intent(app, NewsActivity.class));
            ListView lv = news.findViewById(R.id.newsListView);
            Campus.waitFor(() -> lv.getCount() > 1);
            // The scroll listener is read from AbsListView's private mOnScrollListener field so
            // the test can report reaching the bottom without laying out and scrolling real rows.
            AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
            int pages = 1;
            while (true) {
                int rows = lv.getCount();
                // Reports the last five of rows visible and then the idle state, the combination
                // that asks for another page; if isLoadingData is still false afterwards, no page
                // was requested and paging has stopped.
                scroll.onScroll(lv, rows - 5, 5, rows);
                scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                if (!news.isLoadingData) {
                    break;
                }
                pages++;
                Campus.waitFor(() -> !news.isLoadingData);
            }
            // 5 seeded items plus 250 added give 255, which at 15 per page is exactly 17 pages,
            // the first loaded on start.
            assertEquals(17, pages);
            assertEquals(255, lv.getCount()); // 17 pages of 15, the footer gone
            assertEquals(0, lv.getFooterViewsCount());
        } finally {
            // Removing at index seeded repeatedly deletes the appended items, because
            // JSONArray.remove shifts later elements down.
            while (Services.news.length() > seeded) {
                Services.news.remove(seeded);
            }
        }
    }

    @Test
    public void aboutTheSchoolListsLevelTwoPagesAndTheVideo() throws Exception {
        Activity about = open(R.id.btn2);
        ListView lv = about.findViewById(R.id.listView);
        // Four rows: the intro page, the video page, the school song and the level-two office
        // list, in that order as the taps below use them.
        Campus.waitFor(() -> lv.getCount() == 4);
        Activity page = tap(about, lv, 0);
        // The page receives HTML in the loadData extra and shows it with loadData rather than
        // loading a URL.
        assertTrue(page.getIntent().getStringExtra("loadData").contains("<h3>學校簡介</h3>"));
        assertNotNull(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadData());
        assertTrue(tap(about, lv, 1).getIntent().getStringExtra("loadData").contains("media/data/intro.mp4"));

        Activity level2 = tap(about, lv, 3);
        assertEquals("行政單位", ((TextView) level2.findViewById(R.id.title_txt)).getText().toString());
        ListView offices = level2.findViewById(R.id.listView);
        assertTrue(tap(level2, offices, 1).getIntent().getStringExtra("loadData").contains("分機 2201"));
    }

    @Test
    public void schoolSongShowsThePictureAndPlaysAndPausesBothSongs() throws Exception {
        // Every source reports a 500 ms duration and no preparation delay, so a player can start
        // as soon as it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Players are recorded in creation order, so index 0 is the first song's player and index
        // 1 exists only once the second button has created another.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity about = open(R.id.btn2);
        ListView lv = about.findViewById(R.id.listView);
        Campus.waitFor(() -> lv.getCount() == 4);
        Activity song = tap(about, lv, 2);
        assertTrue(song instanceof KMUSongActivity);
        assertNotNull(((ImageView) song.findViewById(R.id.aboutKMUImgView)).getDrawable());

        Button play = song.findViewById(R.id.btPlaySong);
        play.performClick();
        assertTrue(players.get(0).isPlaying());
        assertEquals("暫停播放", play.getText().toString());
        play.performClick();
        assertFalse(players.get(0).isPlaying());
        // After pausing, the label goes back to the play_song string resource.
        assertEquals(song.getString(R.string.play_song), play.getText().toString());
        song.findViewById(R.id.btPlaySongOld).performClick();
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void calendarByDateAndByKeyword() throws Exception {
        Activity calendar = open(R.id.btn15);
        LinearLayout dates = calendar.findViewById(R.id.linearLayout2);
        // Each date cell's tag holds its date string; the seeded event starts and ends on the
        // third cell's day.
        String day = (String) dates.getChildAt(2).getTag();
        Services.calendar.put(new JSONObject().put("start", day).put("end", day).put("time", day).put("status", "活動")
                .put("atypeName", "學務").put("title", "社團博覽會").put("etitle", "Club fair").put("info", "活動中心").put("einfo", ""));
        ListView lv = calendar.findViewById(R.id.listView);
        try {
            dates.getChildAt(2).performClick();
            // Waits for the seeded event in the last row, since other events of that day may come
            // before it.
            Campus.waitFor(() -> lv.getCount() > 0 && "社團博覽會".equals(row(lv, lv.getCount() - 1, "title")));
            View item = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
            // The row prefixes the title with atypeName in square brackets.
            assertEquals("[學務]社團博覽會", text(item, R.id.title1));
        } finally {
            Services.calendar.remove(Services.calendar.length() - 1);
        }

        EditText search = calendar.findViewById(R.id.edit_text);
        search.setText("考試");
        // The Enter key, not a button, runs the keyword search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Campus.waitFor(() -> lv.getCount() > 0 && "期中考試週".equals(row(lv, 0, "title")));
        // Two events match; tapping the second shows its info text as the latest alert's message.
        assertEquals(2, lv.getCount());
        lv.performItemClick(null, 1, 0);
        assertEquals("依各科安排。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void calendarWithNoResultClearsTheListAndSaysSo() throws Exception {
        Campus.server();
        Activity calendar = Campus.start(new Intent(app, CalendarQueryActivity.class));
        ListView lv = calendar.findViewById(R.id.listView);
        EditText search = calendar.findViewById(R.id.edit_text);
        search.setText("寒假");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The first search must find something so an adapter is set; otherwise the null check
        // below would already hold before the second search.
        Campus.waitFor(() -> lv.getAdapter() != null);
        search.setText("沒有這個活動");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A search with no match removes the adapter and shows the no-data dialog with that title.
        Campus.waitFor(() -> lv.getAdapter() == null);
        assertEquals("查無資料", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void questionnairesOpenTheirPageAndANamedOneAsksForLogin() throws Exception {
        Activity list = open(R.id.btn11);
        ListView lv = list.findViewById(R.id.listView);
        // The anonymous questionnaire's URL carries regId as the answerer, so the test also waits
        // for the push token.
        Campus.waitFor(() -> lv.getCount() == 2 && !app.regId.isEmpty()); // the push token that answers for the user
        Activity page = tap(list, lv, 0);
        assertEquals("http://ws.campus.example:8080/AppQ/readQuestion.action?qid=Q101&answerer=" + app.regId,
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // The second questionnaire needs a known user, so tapping it opens the login screen
        // instead of the page.
        Activity auth = tap(list, lv, 1);
        assertTrue(auth instanceof AuthorizationActivity);
        ((EditText) auth.findViewById(R.id.edit1)).setText("s1001");
        ((EditText) auth.findViewById(R.id.edit2)).setText("stu1001");
        auth.findViewById(R.id.btn).performClick();
        // Once the login screen finishes, tapping the row again opens the page with the student id
        // as answerer.
        Campus.waitFor(auth::isFinishing);
        assertEquals("http://ws.campus.example:8080/AppQ/readQuestion.action?qid=Q102&answerer=s1001",
                tap(list, lv, 1).getIntent().getStringExtra("url"));
    }

    @Test
    public void recommendedAppsShowIconsAndLaunchOrOpenTheStore() throws Exception {
        // Registers an installed app with a launcher filter, so the first recommended app can be
        // launched rather than looked up in the store.
        ComponentName bus = new ComponentName("tw.example.campusbus", "tw.example.campusbus.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(bus);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(bus, launcher);

        Activity apps = open(R.id.btn14);
        ListView lv = apps.findViewById(R.id.videosListView);
        // Waits for both rows to be laid out, then for the second icon, which loads in the
        // background.
        Campus.waitFor(() -> lv.getCount() == 2 && lv.getChildCount() == 2);
        Campus.waitFor(() -> ((ImageView) lv.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals("行動圖書館", text(lv.getChildAt(1), R.id.title));

        // The installed app is started by its component; the one not installed opens a market
        // details intent.
        lv.performItemClick(null, 0, 0);
        assertEquals(bus, shadowOf(apps).getNextStartedActivity().getComponent());
        lv.performItemClick(null, 1, 0);
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals("market://details?id=tw.example.library", store.getDataString());
        // a device without a store app: the tap starts nothing and the list stays
        shadowOf(app).checkActivities(true);
        lv.performItemClick(null, 1, 0);
        assertNull(shadowOf(apps).getNextStartedActivity());
    }

    @Test
    public void browserLoadsTheMessagePageNavigatesAndFillsTheLoginForm() throws Exception {
        // Logging in through My campus first stores the credentials the browser later fills in.
        Campus.myCampus("s1001", "stu1001");
        Activity web = open(R.id.btn5);
        WebView webView = web.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://wapp.school.example/sms/sms.php", url);
        // The client answers the finished load by loading a javascript: URL that sets the username
        // and password fields.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url); // the page has loaded
        String fill = shadowOf(webView).getLastLoadedUrl();
        assertTrue(fill, fill.startsWith("javascript:") && fill.contains("username.value=\"s1001\"")
                && fill.contains("password.value=\"stu1001\""));

        // Two history entries give the back and forward buttons somewhere to go.
        shadowOf(webView).pushEntryToHistory(url); // the engine has been to two pages
        shadowOf(webView).pushEntryToHistory(url + "?page=2");
        web.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        web.findViewById(R.id.btn_forward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        web.findViewById(R.id.btn_reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        web.findViewById(R.id.btn_close).performClick();
        // The close button finishes the browser screen.
        assertTrue(web.isFinishing());
    }
}
