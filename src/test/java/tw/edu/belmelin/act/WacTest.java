/*
 * Tests the teacher and staff screens opened from the My campus hub against the replacement
 * server: growth records, mid-term alerts, timetable, teaching hours, remittances and the teacher
 * menu. The helpers chain the navigation: semesters logs in and taps a hub button, semester taps
 * the row whose item names a semester code, and type reruns the alert search. loaded waits out a
 * loading dialog, and day selects a weekday tab and a list button in the timetable. Most checks
 * wait for an expected row or child count before reading texts, because the lists are filled after
 * server calls.
 */
package tw.edu.belmelin.act;

import static tw.edu.belmelin.act.Campus.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WacTest {
    @Test
    public void growthRecordListsTheYearsThenOnesScoresAndCourses() throws Exception {
        Activity hub = Campus.myCampus("t2001", "tea2001");
        hub.findViewById(R.id.btnIcon6).performClick();
        Activity years = Campus.next(hub);
        ListView list = years.findViewById(R.id.listView);
        // The years list must hold two rows; row 1 opens a year whose header reads 112.
        Campus.waitFor(() -> list.getCount() == 2);
        assertEquals("113學年度", text(list, 0, R.id.title));
        list.performItemClick(null, 1, 1);
        Activity year = Campus.next(years);
        ViewGroup courses = year.findViewById(R.id.root1);
        // Four children in root1 are the sign that the year has loaded, so the score fields are
        // read only after that.
        Campus.waitFor(() -> courses.getChildCount() == 4);
        assertEquals("112年", text(year, R.id.title_txt));
        assertEquals("教學成長:2", text(year, R.id.title21));
        assertEquals("研究成長:3", text(year, R.id.title22));
        assertEquals("自我成長:2.5", text(year, R.id.title41));
        assertEquals("1.5", text(year, R.id.title61));
        // The total 7.5 equals 2 + 3 + 2.5 from the three growth fields asserted above.
        assertEquals("總計:7.5", text(year, R.id.title71));
        // Child 2 of root1 is a course view with its own title11 and title21 ids.
        assertEquals("導師輔導知能研習", ((TextView) courses.getChildAt(2).findViewById(R.id.title11)).getText().toString());
        assertEquals("輔導知能", ((TextView) courses.getChildAt(2).findViewById(R.id.title21)).getText().toString());
    }

    @Test
    public void midTermAlertsListTheAdviseesOfASemesterThenOnesCourses() throws Exception {
        Activity alerts = semester(semesters(R.id.btnIcon7, "t2001", "tea2001"), "1131");
        ListView list = alerts.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getCount() == 3);
        assertEquals("113學年度第1學期", text(alerts, R.id.title_txt));
        assertEquals("s1001 王小明", text(list, 0, R.id.title11));
        // Row 0 shows the advisee's id and name, a percentage and a count.
        assertEquals("100%", text(list, 0, R.id.title12));
        assertEquals("7", text(list, 0, R.id.title31));
        list.performItemClick(null, 0, 0);
        Activity student = Campus.next(alerts);
        ListView courses = student.findViewById(R.id.listView);
        assertEquals("s1001 王小明", text(student, R.id.title_txt));
        assertEquals("1", text(student, R.id.title33));
        assertEquals(2, courses.getCount());
        assertEquals("C101 生物化學", text(courses, 0, R.id.title11));
        assertEquals("陳老師", text(courses, 0, R.id.title22));
        View light = courses.getAdapter().getView(1, null, courses).findViewById(R.id.view1);
        // The second course's light is checked through the drawable shadow, by the resource its
        // background was created from.
        assertEquals(R.drawable.alert_yellow, shadowOf(light.getBackground()).getCreatedFromResId());
    }

    @Test
    public void alertTypesKeepTheRiskyOrLitAdviseesAndNoneGivesTheReason() throws Exception {
        Activity semesters = semesters(R.id.btnIcon7, "t2001", "tea2001");
        Activity alerts = semester(semesters, "1131");
        ListView list = alerts.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getCount() == 3);
        // Type 0 narrows the three advisees to one and type 1 to two; each call waits for a new
        // adapter, so the counts read right after it are the filtered list.
        type(alerts, 0);
        assertEquals(1, list.getCount());
        assertEquals("s1001 王小明", text(list, 0, R.id.title11));
        type(alerts, 1);
        assertEquals(2, list.getCount());
        assertEquals("s1003 張大同", text(list, 1, R.id.title11));
        assertEquals("22%", text(list, 1, R.id.title12));
        // Semester 1132 has no alert data, so the test looks for a dialog that gives the reason in
        // its message instead of a list.
        semester(semesters, "1132");
        AlertDialog[] reason = new AlertDialog[1];
        // The latest alert dialog is fetched again on every check, and String.valueOf keeps a null
        // message from throwing.
        Campus.waitFor(() -> (reason[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && "本學期無期中預警資料".equals(String.valueOf(shadowOf(reason[0]).getMessage())));
    }

    @Test
    public void timetableShowsADaysCourses() throws Exception {
        Activity timetable = loaded(semester(semesters(R.id.btnIcon8, "t2001", "tea2001"), "1131"));
        assertEquals("113學年度第1學期", text(timetable, R.id.title_txt));
        ListView monday = day(timetable, 0, R.id.btn1);
        assertEquals(2, monday.getCount());
        // Row 1 holds period 2, with its start and end times on separate lines.
        assertEquals("第2節\n09:10\n~\n10:00", text(monday, 1, R.id.title1));
        assertEquals("生物化學", text(monday, 1, R.id.title2));
        assertEquals("C101 R101", text(monday, 1, R.id.title3));
    }

    @Test
    public void timetableTabsShowTheChosenCourseListOnly() throws Exception {
        Activity timetable = loaded(semester(semesters(R.id.btnIcon8, "t2001", "tea2001"), "1131"));
        ListView monday = day(timetable, 0, R.id.btn2);
        // With no courses for the chosen list, the ListView gets no adapter and the msg view under
        // its parent shows instead.
        assertNull(monday.getAdapter());
        assertEquals(View.VISIBLE, ((View) monday.getParent()).findViewById(R.id.msg).getVisibility());
        ListView thursday = day(timetable, 3, R.id.btn2);
        assertEquals(2, thursday.getCount());
        assertEquals("解剖學", text(thursday, 0, R.id.title2));
        ListView saturday = day(timetable, 5, R.id.btn3);
        // Saturday's btn3 list has six rows, while its btn1 list has no adapter at all.
        assertEquals(6, saturday.getCount());
        assertEquals("臨床技能集中課程", text(saturday, 5, R.id.title2));
        assertNull(day(timetable, 5, R.id.btn1).getAdapter());
    }

    @Test
    public void teachingHoursAreComputedFromTheSemestersCourses() throws Exception {
        Activity hours = loaded(semester(semesters(R.id.btnIcon9, "t2001", "tea2001"), "1131"));
        assertEquals("9.5", text(hours, R.id.title121));
        assertEquals("171", text(hours, R.id.title122));
        assertEquals("144", text(hours, R.id.title123));
        assertEquals("11.5", text(hours, R.id.title141));
        assertEquals("6.5", text(hours, R.id.title221));
        assertEquals("1", text(hours, R.id.title223));
        assertEquals("2", text(hours, R.id.title323));
        assertEquals("1", text(hours, R.id.title424));
        ListView courses = hours.findViewById(R.id.listView);
        assertEquals(4, courses.getCount());
        // Each course row shows the name above its codes, then the two per-course figures.
        assertEquals("生物化學\nC101 R101", text(courses, 0, R.id.title1));
        assertEquals("3/", text(courses, 0, R.id.title2));
        assertEquals("4.5", text(courses, 0, R.id.title3));
    }

    @Test
    public void remittancesListAllOfTheTeachersPayments() throws Exception {
        Activity hub = Campus.myCampus("t2001", "tea2001");
        hub.findViewById(R.id.btnIcon10).performClick();
        Activity remit = Campus.next(hub);
        ListView list = remit.findViewById(R.id.listView);
        // For t2001 three remittance rows are expected: date and amount are read from row 0 and an
        // item name from row 2.
        Campus.waitFor(() -> list.getCount() == 3);
        assertEquals("匯款明細", text(remit, R.id.title_txt));
        assertEquals("2024/11/05", text(list, 0, R.id.title11));
        assertEquals("12000", text(list, 0, R.id.title12));
        assertEquals("研究計畫主持費", text(list, 2, R.id.title21));
    }

    @Test
    public void staffWithoutRemittancesGetAnEmptyList() throws Exception {
        Activity hub = Campus.myCampus("a3001", "adm3001");
        hub.findViewById(R.id.btnIcon10).performClick();
        // Staff member a3001 has no remittances, so once the loading dialog closes the list still
        // has no adapter.
        ListView list = loaded(Campus.next(hub)).findViewById(R.id.listView);
        assertNull(list.getAdapter());
    }

    @Test
    public void teacherMenuOpensWhatItsRowsName() throws Exception {
        Campus.server();
        Activity menu = Campus.start(new Intent(RuntimeEnvironment.getApplication(), WacTeaMainActivity.class));
        ListView list = menu.findViewById(R.id.listView);
        // The expected screen for each menu row, in order. Rows 1 to 3 share WacTeaYearActivity
        // and are told apart by the idx extra, which must equal the row number.
        Class<?>[] opens = {WacTeaFun1Activity.class, WacTeaYearActivity.class, WacTeaYearActivity.class,
                WacTeaYearActivity.class, WacTeaFun5Activity.class, WebActivity.class};
        for (int i = 0; i < opens.length; i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes each intent, so every pass reads the screen started
            // by its own click.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(opens[i].getName(), intent.getComponent().getClassName());
            if (i >= 1 && i <= 3) {
                assertEquals(i, intent.getIntExtra("idx", 0));
            }
        }
        // Row 5 is clicked again because the loop already consumed its intent; the new intent is
        // read for its url extra.
        list.performItemClick(null, 5, 5);
        assertEquals("https://wac.school.example/loginnew.php?PNO=indexteav2.php&usertype=per&source=schoolapp",
                shadowOf(menu).getNextStartedActivity().getStringExtra("url"));
    }

    /** Logs in, opens a semester list from a hub button. */
    private static Activity semesters(int button, String id, String password) throws Exception {
        Activity hub = Campus.myCampus(id, password);
        hub.findViewById(button).performClick();
        return Campus.next(hub);
    }

    /** Taps the semester with this code; returns the screen it opens. */
    private static Activity semester(Activity semesters, String code) throws Exception {
        ListView list = semesters.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            // Matching is by substring of the item's toString, so every row whose item contains
            // semCode=1131, for example, is clicked; with no match, nothing is clicked.
            if (list.getItemAtPosition(i).toString().contains("semCode=" + code)) {
                list.performItemClick(null, i, i);
            }
        }
        return Campus.next(semesters);
    }

    /** Chooses an alert type in the search dialog and waits for the new list. */
    private static void type(Activity alerts, int position) throws Exception {
        ListView list = alerts.findViewById(R.id.listView);
        // The old adapter is kept before the search, so the wait ends on the replacement adapter
        // even when its rows equal the old ones.
        ListAdapter before = list.getAdapter();
        alerts.findViewById(R.id.btFunction).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).performItemClick(null, position, position);
        Campus.waitFor(() -> list.getAdapter() != before);
    }

    /** Waits for a screen's loading dialog to close. */
    private static Activity loaded(Activity activity) throws Exception {
        // The latest dialog is taken as the loading one, so this must be called right after the
        // screen opens and before any other dialog shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        Campus.waitFor(() -> !progress.isShowing());
        return activity;
    }

    /** Selects a weekday tab (0 = Monday) and a course list button; returns the day's list. */
    private static ListView day(Activity timetable, int weekday, int button) throws Exception {
        ((TabLayout) timetable.findViewById(R.id.tabs)).getTabAt(weekday).select();
        timetable.findViewById(button).performClick();
        ViewPager pager = timetable.findViewById(R.id.pager);
        View[] page = new View[1];
        // ViewPager lays its pages side by side, so with no page margin a page's left edge is its
        // position times the pager width: weekday 3 at width 1080 is the page at left 3240.
        Campus.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Before layout the width is 0, every page's left is 0 and all would match weekday
                // 0, so width > 0 is required; when several children match, the last one is kept.
                if (pager.getWidth() > 0 && pager.getChildAt(i).getLeft() == weekday * pager.getWidth()) {
                    page[0] = pager.getChildAt(i);
                }
            }
            return page[0] != null;
        });
        return page[0].findViewById(R.id.listView);
    }

}
