/*
 * Robolectric tests of the My campus hub for each user type: which buttons show, and which screen,
 * URL or menu each button opens. They also cover the beacon check that locks a room's course, and
 * the score, timetable and classroom query screens with their lists. Each test starts from
 * Campus.myCampus with a user's id and password and waits through Campus.waitFor; row and text
 * come from Campus. `click` returns the intent a button started, `shownDialog` waits for a new
 * showing AlertDialog that is not a ProgressDialog, and `item` taps a list row with the adapter's
 * item id.
 */
package tw.edu.belmelin.act;

import static tw.edu.belmelin.act.Campus.row;
import static tw.edu.belmelin.act.Campus.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My campus: the hub per user type, current courses with the beacon room check, scores, timetable, classrooms. */
@RunWith(RobolectricTestRunner.class)
public class MyCampusTest {

    @Test
    public void studentHubOpensScoresTimetableClassroomsWebPagesAndEvaluation() throws Exception {
        Activity hub = Campus.myCampus("s1001", "stu1001");
        assertEquals(View.GONE, hub.findViewById(R.id.tableRow4).getVisibility());
        assertEquals(MyScoreActivity.class.getName(), click(hub, R.id.btnIcon1).getComponent().getClassName());
        assertEquals(MyScheduledClassActivity.class.getName(), click(hub, R.id.btnIcon2).getComponent().getClassName());
        assertEquals(ClassRoomQueryNewActivity.class.getName(), click(hub, R.id.btnIcon3).getComponent().getClassName());
        assertEquals(EvlClassActivity.class.getName(), click(hub, R.id.btnIcon6).getComponent().getClassName());
        // These two web screens are really started, so the check is on the URL their WebView
        // loaded; the teacher test reads the url extra instead.
        hub.findViewById(R.id.btnIcon4).performClick();
        assertEquals("https://cc.belmelin.edu.tw/", loaded(Campus.next(hub)));
        hub.findViewById(R.id.btnIcon5).performClick();
        assertEquals("https://owncloud.belmelin.edu.tw/", loaded(Campus.next(hub)));
    }

    @Test
    public void teacherHubOpensTeacherFunctionsAndCurrentCoursesMenu() throws Exception {
        Activity hub = Campus.myCampus("t2001", "tea2001");
        assertEquals(View.VISIBLE, hub.findViewById(R.id.btnIcon9).getVisibility());
        assertEquals(ClassRoomQueryNewActivity.class.getName(), click(hub, R.id.btnIcon1).getComponent().getClassName());
        assertEquals("https://cc.belmelin.edu.tw/", click(hub, R.id.btnIcon2).getStringExtra("url"));
        assertEquals("https://owncloud.belmelin.edu.tw/", click(hub, R.id.btnIcon3).getStringExtra("url"));
        assertEquals(EvlTAClassActivity.class.getName(), click(hub, R.id.btnIcon4).getComponent().getClassName());
        assertEquals(WacTeaFun1Activity.class.getName(), click(hub, R.id.btnIcon6).getComponent().getClassName());
        // btnIcon9 passes idx 3 to the screen it starts.
        assertEquals(3, click(hub, R.id.btnIcon9).getIntExtra("idx", 0));
        assertEquals(WacTeaFun5Activity.class.getName(), click(hub, R.id.btnIcon10).getComponent().getClassName());
        assertTrue(click(hub, R.id.btnIcon11).getStringExtra("url").startsWith("https://wac.belmelin.edu.tw/"));

        // IRS: the courses the teacher gives now, one row each; a row opens the teacher's menu
        hub.findViewById(R.id.btnIcon5).performClick();
        // shownDialog(null) takes any showing dialog, here the list of the teacher's current
        // courses.
        ListView courses = listIn(shownDialog(null));
        assertEquals(2, courses.getCount());
        assertEquals("醫學倫理 [C103]", text(courses, 1, R.id.contentText));
        // Row 0 is 生物化學; its menu's entry 1 starts IRS4TAActivity for class C101, while row 1 is
        // C103.
        row(courses, 0).performClick();
        AlertDialog menu = shownDialog(null);
        assertEquals("IRS課程(生物化學)", shadowOf(menu).getTitle());
        item((ListView) menu.findViewById(R.id.lv), 1);
        Intent quiz = shadowOf(hub).getNextStartedActivity();
        assertEquals(IRS4TAActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("C101", quiz.getStringExtra("classId"));
    }

    @Test
    public void staffWithoutTeachingGetTheNoPermissionAlert() throws Exception {
        Activity hub = Campus.myCampus("a3001", "adm3001");
        for (int id : new int[] {R.id.btnIcon4, R.id.btnIcon5}) {
            hub.findViewById(id).performClick();
            assertEquals("您無權限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The alert is dismissed so that the next button's alert is a new one; neither tap
            // starts a screen.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertNull(shadowOf(hub).getNextStartedActivity());
        }
    }

    @Test
    public void activityAreaHubShowsOnlyTheTblButton() throws Exception {
        Activity hub = Campus.myCampus("e4001", "act4001");
        for (int id : new int[] {R.id.tableRow1, R.id.tableRow2, R.id.tableRow4, R.id.ry7, R.id.btnIcon9}) {
            assertEquals(View.GONE, hub.findViewById(id).getVisibility());
        }
        hub.findViewById(R.id.btnIcon8).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("活動專區", shadowOf(menu).getTitle());
        item((ListView) menu.findViewById(R.id.lv), 1);
        Intent group = shadowOf(hub).getNextStartedActivity();
        assertEquals(TBLMyGroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("act", group.getStringExtra("type"));
    }

    @Test
    public void aRoomCourseOpensOnlyWhileItsBeaconIsSeen() throws Exception {
        // Bluetooth reads as on before the hub opens; the wait below then needs the hub to add a
        // monitor notifier.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the library keeps one manager a process: drop the notifiers of earlier tests' hubs
        BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        beacons.removeAllMonitorNotifiers();
        Activity hub = Campus.myCampus("s1001", "stu1001");
        Campus.waitFor(() -> !beacons.getMonitoringNotifiers().isEmpty());
        // s1001 has one course in a room with a beacon: R101 (major 10001, minor 1)
        assertEquals(1, beacons.getMonitoredRegions().size());
        Region r101 = beacons.getMonitoredRegions().iterator().next();
        assertEquals("1", r101.getId3().toString());

        ListView courses = currentCourses(hub);
        // While the room is locked, row 0 shows the hint in contentText2, and opening row 1 gives
        // the toast and starts nothing.
        assertEquals("(R101教室專屬課程，請開啟藍芽解鎖)", text(courses, 0, R.id.contentText2));
        row(courses, 0).performClick();
        assertEquals("陳老師", text(courses, 1, R.id.contentText));
        row(courses, 1).performClick();
        assertEquals("沒掃到教室,請重新掃瞄", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());

        // the device enters the room: the course held there now is offered, and the room is unlocked
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            // Every registered notifier is told directly that the monitored region was entered.
            notifier.didEnterRegion(r101);
        }
        // Entering the room shows a dialog titled with the course scheduled there.
        AlertDialog byRoom = shownDialog(null);
        assertEquals("表定課程：生物化學", shadowOf(byRoom).getTitle());
        byRoom.dismiss();
        courses = currentCourses(hub);
        assertEquals(View.GONE, row(courses, 0).findViewById(R.id.contentText2).getVisibility());
        row(courses, 0).performClick();
        row(courses, 1).performClick();
        Intent irs = shadowOf(hub).getNextStartedActivity();
        assertEquals(IRSActivity.class.getName(), irs.getComponent().getClassName());
        // The course opens IRSActivity with seqno 1001, and the list of rooms passed holds R101.
        assertEquals("1001", irs.getStringExtra("seqno"));
        assertEquals(new ArrayList<>(java.util.List.of("R101")), irs.getSerializableExtra("classRoomList"));

        // and leaves it: the room is locked again
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didExitRegion(r101);
        }
        courses = currentCourses(hub);
        row(courses, 0).performClick();
        row(courses, 1).performClick();
        assertEquals("沒掃到教室,請重新掃瞄", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void myScoresListSemestersThenTheCoursesOfOne() throws Exception {
        Activity hub = Campus.myCampus("s1001", "stu1001");
        hub.findViewById(R.id.btnIcon1).performClick();
        Activity semesters = Campus.next(hub);
        ListView list = semesters.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getAdapter() != null);
        // Three semesters, listed newest first: 113 before 112.
        assertEquals(3, list.getCount());
        assertEquals("113年度第1學期", text(list, 0, R.id.title));
        assertEquals("112年度第2學期", text(list, 1, R.id.title));
        // Row 1, 112年度第2學期, holds two courses.
        item(list, 1);
        Activity detail = Campus.next(semesters);
        ListView scores = detail.findViewById(R.id.listView);
        Campus.waitFor(() -> scores.getAdapter() != null);
        assertEquals(2, scores.getCount());
        assertEquals("課程名稱:有機化學\n成績:90", text(scores, 0, R.id.title));
        // a score not yet handed in shows its state instead
        assertEquals("課程名稱:體育\n成績:成績未送出", text(scores, 1, R.id.title));
    }

    @Test
    public void aSemesterWithoutScoresShowsTheServersReason() throws Exception {
        Activity hub = Campus.myCampus("s1003", "stu1003");
        hub.findViewById(R.id.btnIcon1).performClick();
        Activity semesters = Campus.next(hub);
        ListView list = semesters.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        item(list, 0);
        Activity detail = Campus.next(semesters);
        AlertDialog reason = shownDialog(null);
        // With no scores, the server's message shows in a dialog and the list gets no adapter.
        assertEquals("本學期尚無成績", shadowOf(reason).getMessage());
        assertNull(((ListView) detail.findViewById(R.id.listView)).getAdapter());
    }

    @Test
    public void myTimetableListsTheCoursesThenOnesDetail() throws Exception {
        Activity hub = Campus.myCampus("s1001", "stu1001");
        hub.findViewById(R.id.btnIcon2).performClick();
        Activity timetable = Campus.next(hub);
        ListView list = timetable.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getCount());
        assertEquals("解剖學", text(list, 1, R.id.title2));
        assertEquals("吳老師", text(list, 1, R.id.title5));
        // Holding /app/myclass_detail with true and releasing it at once makes the next detail
        // load fail.
        Campus.hold("/app/myclass_detail", true).countDown();
        // The latest alert before the tap is kept, so Campus.dialog can wait for a different one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        item(list, 0);
        Activity detail = Campus.next(timetable);
        // a failed load offers only the retry, which loads the course
        AlertDialog failed = Campus.dialog(before);
        assertEquals("目前連線錯誤", shadowOf(failed).getTitle());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView students = detail.findViewById(R.id.text32);
        // The retry has reloaded the course once text32 is no longer empty.
        Campus.waitFor(() -> students.getText().length() > 0);
        assertEquals("生物化學", ((TextView) detail.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("選課人數:4", students.getText().toString());
        assertEquals("醣類、脂質與蛋白質的代謝", ((TextView) detail.findViewById(R.id.desc2)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.desc7)).getText().toString().contains("書名:Principles of Biochemistry"));

        // the timetable left before its load fails shows no dialog
        CountDownLatch down = Campus.hold("/app/myclass", true);
        hub.findViewById(R.id.btnIcon2).performClick();
        Activity left = Campus.next(hub);
        Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        left.finish();
        down.countDown();
        // The load still completes on the finished screen and sets its adapter, yet the latest
        // alert stays the one from before.
        Campus.waitFor(() -> ((ListView) left.findViewById(R.id.listView)).getAdapter() != null);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void classroomQueryShowsARoomsPeriodsOnTheChosenDay() throws Exception {
        Activity hub = Campus.myCampus("s1001", "stu1001");
        hub.findViewById(R.id.btnIcon3).performClick();
        Activity query = Campus.next(hub);
        ViewGroup types = query.findViewById(R.id.linearLayout1);
        Campus.waitFor(() -> types.getChildCount() > 0);
        assertEquals("實驗室", ((Button) types.getChildAt(1)).getText().toString());
        // R101, the first room of the first type, on a Monday: 生物化學 meets there in periods 1 and 2
        ViewGroup dates = query.findViewById(R.id.linearLayout2);
        // Date buttons are tagged with ISO dates; the loop has no bound, so it needs a Monday
        // among them (java.time numbers Monday 1).
        for (int i = 0; ; i++) {
            if (LocalDate.parse((String) dates.getChildAt(i).getTag()).getDayOfWeek().getValue() == 1) {
                dates.getChildAt(i).performClick();
                break;
            }
        }
        ListView periods = query.findViewById(R.id.listView);
        Campus.waitFor(() -> periods.getAdapter() != null);
        // Fourteen periods, from 08:10 to 22:00; index i is period i + 1, so index 1 is period 2
        // (class) and index 2 is period 3 (free).
        assertEquals(14, periods.getCount());
        assertEquals("08:10~09:00", text(periods, 0, R.id.title1));
        assertEquals("21:10~22:00", text(periods, 13, R.id.title1));
        assertEquals("上課 生物化學", text(periods, 1, R.id.title2));
        assertEquals("可借", text(periods, 2, R.id.title2));
    }

    @Test
    public void oldClassroomQueryListsTheWeekdaysThenOnesPeriods() throws Exception {
        Campus.server();
        // Campus.server() is called first because this screen is started directly, not through the
        // hub.
        Activity query = Campus.start(new Intent(RuntimeEnvironment.getApplication(), ClassRoomQueryActivity.class));
        Spinner rooms = query.findViewById(R.id.dep);
        Campus.waitFor(() -> rooms.getAdapter() != null);
        rooms.setSelection(1);
        ((Spinner) query.findViewById(R.id.week)).setSelection(2);
        query.findViewById(R.id.query).performClick();
        Activity result = Campus.next(query);
        ListView days = result.findViewById(R.id.listView);
        Campus.waitFor(() -> days.getAdapter() != null);
        // the Tuesdays of the four weeks from today, in R102 where 醫學倫理 meets in periods 5 and 6
        assertEquals(4, days.getCount());
        assertEquals("No:R102", text(days, 0, R.id.unit));
        item(days, 0);
        Activity detail = Campus.next(result);
        ListView periods = detail.findViewById(R.id.listView);
        assertEquals(14, periods.getCount());
        // Index 4 is period 5, 12:10 to 13:00.
        assertEquals("12:10~13:00", text(periods, 4, R.id.title1));
        assertEquals("上課 醫學倫理", text(periods, 4, R.id.title2));
    }

    /** Clicks a button and returns the intent of the screen it started, or null. */
    private static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees only what its
        // own click started.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The URL that a WebActivity loaded. */
    private static String loaded(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Waits for a dialog other than `other` to show and returns it. */
    private static AlertDialog shownDialog(AlertDialog other) throws InterruptedException {
        AlertDialog[] dialog = new AlertDialog[1];
        // A ProgressDialog is an AlertDialog too, so it is excluded to skip loading spinners;
        // `other` lets a caller skip the dialog it already holds.
        Campus.waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0] != other
                && dialog[0].isShowing() && !(dialog[0] instanceof ProgressDialog));
        return dialog[0];
    }

    /** Student's IRS button, "課中答題": the dialog of the current courses. */
    private static ListView currentCourses(Activity hub) throws InterruptedException {
        hub.findViewById(R.id.btnIcon7).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 0 of the IRS menu opens the current courses dialog, which replaces the menu as the
        // latest dialog.
        item((ListView) menu.findViewById(R.id.lv), 0);
        return listIn(shownDialog(menu));
    }

    private static ListView listIn(AlertDialog dialog) {
        // Gives null when the dialog holds no listView.
        return dialog.findViewById(R.id.listView);
    }

    private static void item(ListView list, int position) {
        // Unlike IrsTest.pick, the list click gets the adapter's item id, not the position.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }
}
