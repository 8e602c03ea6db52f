/*
 * Walks the teaching-evaluation flow end to end: students log in, open their course list, answer
 * the six-question questionnaire and send it, then a teacher logs in and checks that the results
 * changed. Each test drives the real screens through Campus and checks the server's records, the
 * sent forms in Evaluation.filled and the pushes in Evaluation.pushLog. Screens fill
 * asynchronously, so every helper that returns a view first waits for it: page waits for the
 * pager's page, shown for a tab's loaded list, and child for a laid-out row. Answers are given as
 * ranks, one click per question on the matching rank button.
 */
package tw.edu.belmelin.act;

import static tw.edu.belmelin.act.Campus.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import campusserver.Evaluation;

@RunWith(RobolectricTestRunner.class)
public class EvlTest {
    /**
     * Question rows in order; answer clicks inside row c of this array for the c-th rank it is
     * given.
     */
    private static final int[] QUESTIONS = {R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6};
    /**
     * Rank buttons 1 to 6 within a question row; rank r is the button at index r - 1.
     */
    private static final int[] RANKS = {R.id.rank1, R.id.rank2, R.id.rank3, R.id.rank4, R.id.rank5, R.id.rank6};

    @Test
    public void aStudentEvaluatesACourseAndItsTeacherSeesTheCourseResultsChange() throws Exception {
        Activity list = evaluations("s1001", "stu1001");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The first course opens its questionnaire, and btFunctionR1 there opens the course
        // schedule, which lists three dates.
        Activity form = Campus.next(list);
        View page = page(form);
        form.findViewById(R.id.btFunctionR1).performClick();
        Activity prog = Campus.next(form);
        assertEquals(3, ((ListView) prog.findViewById(R.id.listView)).getCount());
        assertEquals("上課日期", text(prog.getWindow().getDecorView(), R.id.title1));
        // Ranks 6, 6, 5, 6, 6 and 5 average 34 / 6 = 5.67, the figure for s1001 in the teacher's
        // results below.
        answer(page, 6, 6, 5, 6, 6, 5);
        ((EditText) page.findViewById(R.id.edit1)).setText("實驗很扎實");
        page.findViewById(R.id.btn2).performClick();
        AlertDialog done = dialog(null);
        assertEquals("上傳成功", title(done));
        // Dismissing the success dialog with its negative button brings up the notice that the
        // course questionnaire is complete.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("課程問卷已經填寫完成", title(dialog(done)));

        Activity semesters = teacher("t2001", "tea2001");
        semesters.findViewById(R.id.btn2).performClick();
        ((ListView) semesters.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity courses = Campus.next(semesters);
        ExpandableListView groups = courses.findViewById(R.id.lvExp);
        View group = child(groups, 0);
        // s1002's 4.83 and s1001's 5.67 are valid; s1004's all-3 questionnaire is not
        assertEquals("5.25", text(group, R.id.title4));
        groups.expandGroup(0);
        // Expanded, the count row holds 3 and 2: three questionnaires sent, two of them counted.
        assertEquals("填卷數 3 2", row(child(groups, 2)));
        // The group's close icon opens the course detail; its second tab lists the comments, where
        // row 3 holds the one typed above.
        group.findViewById(R.id.img_list_close).performClick();
        Activity detail = Campus.next(courses);
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView content = shown(detail, R.id.listView);
        assertEquals("實驗很扎實", text(child(content, 3), R.id.title3));
        content.performItemClick(null, 3, 0);
        // Clicking that row shows the scores dialog; data6 holds the sixth answer, 5, and title7
        // is empty.
        View scores = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("5", text(scores, R.id.data6));
        assertEquals("", text(scores, R.id.title7));
    }

    @Test
    public void aStudentEvaluatesAnInstructorPickedFromTheCourseTeachersAndTheInstructorSeesTheStatsChange() throws Exception {
        Activity list = evaluations("s1003", "stu1003");
        // btn1 is clicked before the first row is opened, and the form that follows asks which
        // instructor is evaluated.
        list.findViewById(R.id.btn1).performClick();
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity form = Campus.next(list);
        // Clicking the title opens the instructor picker; row 1 carries a leading ＊, and picking
        // it rebuilds the page for that instructor.
        page(form).findViewById(R.id.title).performClick();
        ListView picker = dialog(null).findViewById(R.id.lv);
        assertEquals("＊吳老師", text(child(picker, 1), R.id.title));
        picker.performItemClick(null, 1, 1);
        View page = page(form);
        assertEquals("吳老師老師", text(page, R.id.title));
        // answers given to one instructor are not sent for another picked instead
        answer(page, 4, 4, 5, 5, 4, 5);
        // Picking row 0 replaces the page; the wait makes sure the single page now names another
        // instructor, whose blank questionnaire is refused with all six questions listed.
        page.findViewById(R.id.title).performClick();
        ((ListView) dialog(null).findViewById(R.id.lv)).performItemClick(null, 0, 0);
        ViewGroup pages = form.findViewById(R.id.viewpager);
        Campus.waitFor(() -> pages.getChildCount() == 1 && !"吳老師老師".equals(text(pages.getChildAt(0), R.id.title)));
        View other = pages.getChildAt(0);
        other.findViewById(R.id.btn2).performClick();
        assertEquals("第1、2、3、4、5、6題未作答", ShadowToast.getTextOfLatestToast());
        other.findViewById(R.id.title).performClick();
        ((ListView) dialog(null).findViewById(R.id.lv)).performItemClick(null, 1, 1);
        page = page(form);
        // a look at the instructors already evaluated, and back to the questions
        page.findViewById(R.id.btn02).performClick();
        page.findViewById(R.id.btn01).performClick();
        answer(page, 4, 4, 5, 5, 4, 5);
        page.findViewById(R.id.btn2).performClick();
        AlertDialog done = dialog(null);
        assertEquals("上傳成功", title(done));
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ViewGroup pager = form.findViewById(R.id.viewpager);
        // After the send the pager holds one page, for the instructor still left, and the counter
        // reads one of two instructors done.
        Campus.waitFor(() -> pager.getChildCount() == 1 && "陳老師老師".equals(text(pager.getChildAt(0), R.id.title)));
        assertEquals("已填寫教師數: 1 / 2", text(pager.getChildAt(0), R.id.memberTitle2));

        // The ranks 4, 4, 5, 5, 4 and 5 average 27 / 6 = 4.50, the mean in both columns of the
        // table, in the course row and in the single form.
        Activity semesters = teacher("t2002", "tea2002");
        ((ListView) semesters.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity stats = Campus.next(semesters);
        ListView table = shown(stats, R.id.listView);
        assertEquals("填卷數 1 1", row(child(table, 1)));
        assertEquals("平均 4.50 4.50", row(child(table, 2)));
        ((TabLayout) stats.findViewById(R.id.tabs)).getTabAt(1).select();
        ExpandableListView courses = shown(stats, R.id.lvExp);
        View course = child(courses, 0);
        assertEquals("生物化學 1001 4.50", row(course));
        // The second tab lists courses; the close icon of the first opens its forms, and clicking
        // the first form shows its first answer, 4.
        course.findViewById(R.id.img_list_close).performClick();
        Activity detail = Campus.next(stats);
        ListView forms = detail.findViewById(R.id.listView);
        assertEquals("1 4.50 ", row(child(forms, 0)));
        forms.performItemClick(null, 0, 0);
        assertEquals("4", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.data1));
    }

    @Test
    public void aPushOpensItsQuestionnaireAndLeavingTheListRemindsOfTheCoursesLeft() throws Exception {
        // Logs in, then opens the list as a push would, with the course extras and isGCMEvent set;
        // the list goes on to the questionnaire without a click.
        Campus.myCampus("s1003", "stu1003");
        Activity list = Campus.start(new Intent(RuntimeEnvironment.getApplication(), EvlClassActivity.class)
                .putExtra("seqno", "1002").putExtra("year", "113").putExtra("sem", "2").putExtra("teafno", "t2002")
                .putExtra("isGCMEvent", true));
        Activity form = Campus.next(list);
        assertEquals("teacher", form.getIntent().getStringExtra("type"));
        assertEquals("吳老師老師", text(page(form), R.id.title));
        // The wait passes once pushLog holds an entry for this student and seqno 1002.
        Campus.waitFor(() -> Evaluation.pushLog.stream().anyMatch(p -> "s1003".equals(p.get("stuno")) && "1002".equals(p.get("seqno"))));
        // Leaving the list finishes it and toasts how many courses are left, two here.
        list.onBackPressed();
        Campus.waitFor(list::isFinishing);
        assertEquals("您尚有2門課程的教學評量還未填寫", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unansweredQuestionsAndAGenderReportWithoutACommentAreNotSentAndTheEmiAnswerIsStored() throws Exception {
        Activity list = evaluations("s1002", "stu1002");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        View page = page(Campus.next(list));
        // Three ranks leave questions 4 to 6 unanswered, which the toast lists.
        answer(page, 5, 5, 5);
        page.findViewById(R.id.btn2).performClick();
        assertEquals("第4、5、6題未作答", ShadowToast.getTextOfLatestToast());
        answer(page, 5, 5, 5, 4, 4, 4);
        // rb_Content2 is the gender report; sending it without a comment is refused, and nothing
        // is stored for the course.
        page.findViewById(R.id.rb_Content2).performClick();
        page.findViewById(R.id.btn2).performClick();
        assertEquals("勾違反性平選項需填寫意見", ShadowToast.getTextOfLatestToast());
        assertNull(stored("s1002", "1003"));
        // the box for that comment shows
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit9).getVisibility());
        ((EditText) page.findViewById(R.id.edit9)).setText("助教有不當言語");
        // rank1 inside emiView answers the EMI item; the stored answers then hold 2 in t7, the
        // comment in openq0 and 0 in t8.
        page.findViewById(R.id.emiView).findViewById(R.id.rank1).performClick();
        page.findViewById(R.id.btn2).performClick();
        assertEquals("上傳成功", title(dialog(null)));
        JSONObject answers = stored("s1002", "1003").getJSONObject("answers");
        assertEquals("2 助教有不當言語 0", answers.getString("t7") + " " + answers.getString("openq0") + " " + answers.getString("t8"));
    }

    @Test
    public void aQuestionnaireSentTwiceIsRefusedWithTheServersReason() throws Exception {
        Activity list = evaluations("s1004", "stu1004");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        Activity form = Campus.next(list);
        // Starting the same intent again opens a second form for the same course; the second one
        // sends first and succeeds.
        Activity again = Campus.start(form.getIntent());
        View page = page(again);
        View first = page(form);
        answer(page, 3, 4, 5, 6, 5, 4);
        page.findViewById(R.id.btn2).performClick();
        AlertDialog done = dialog(null);
        assertEquals("上傳成功", title(done));
        // the EMI item left as it was is a yes
        assertEquals("1", stored("s1004", "1003").getJSONObject("answers").getString("t8"));
        // The first form is sent after the course is already stored, so it is refused and the
        // dialog shows the server's message.
        answer(first, 6, 6, 6, 6, 6, 5);
        first.findViewById(R.id.btn2).performClick();
        AlertDialog refused = dialog(done);
        assertEquals("上傳失敗", title(refused));
        assertEquals("已經填寫過，請勿重複填寫", shadowOf(refused).getMessage().toString());
    }

    /** The course questionnaire that the server keeps for a student and course. */
    private static JSONObject stored(String stuno, String seqno) throws Exception {
        // Linear scan: the first course questionnaire matching student and seqno is returned, and
        // null means none was stored.
        for (JSONObject form : Evaluation.filled) {
            if ("class".equals(form.getString("type")) && stuno.equals(form.getString("stuno")) && seqno.equals(form.getString("seqno"))) {
                return form;
            }
        }
        return null;
    }

    /** Logs in from the app's start, opens My campus and its evaluation button (btn6), and waits for the courses. */
    private static Activity evaluations(String id, String password) throws Exception {
        Activity hub = Campus.myCampus(id, password);
        hub.findViewById(R.id.btnIcon6).performClick();
        Activity list = Campus.next(hub);
        ListView courses = list.findViewById(R.id.listView);
        // Returns only once the server's courses have filled the list.
        Campus.waitFor(() -> courses.getCount() > 0);
        return list;
    }

    /** The student logs out; the teacher logs in and opens the evaluation results (btn4 of the staff hub). */
    private static Activity teacher(String id, String password) throws Exception {
        // commit writes at once, so the teacher's login that follows starts without the student's
        // token.
        RuntimeEnvironment.getApplication().getSharedPreferences("Data", 0).edit().remove("token").commit();
        Activity hub = Campus.myCampus(id, password);
        hub.findViewById(R.id.btnIcon4).performClick();
        Activity semesters = Campus.next(hub);
        ListView list = semesters.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getCount() > 0);
        return semesters;
    }

    /** The questionnaire page once it is built. */
    private static View page(Activity form) throws Exception {
        ViewGroup pager = form.findViewById(R.id.viewpager);
        Campus.waitFor(() -> pager.getChildCount() > 0);
        // The last child of the pager is taken as the current page.
        return pager.getChildAt(pager.getChildCount() - 1);
    }

    private static void answer(View page, int... ranks) {
        for (int c = 0; c < ranks.length; c++) {
            // Questions are filled in order from the first; more than six ranks, or a rank outside
            // 1 to 6, indexes past the arrays and throws.
            page.findViewById(QUESTIONS[c]).findViewById(RANKS[ranks[c] - 1]).performClick();
        }
    }

    /** The list of this id that a tab shows (the other tab's page holds one too). */
    @SuppressWarnings("unchecked")
    private static <T extends AdapterView<?>> T shown(Activity activity, int id) throws Exception {
        ViewGroup pager = activity.findViewById(R.id.pager);
        // A one-slot array lets the lambda record the match, since a local it captures cannot be
        // reassigned.
        Object[] found = new Object[1];
        Campus.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                AdapterView<?> v = pager.getChildAt(i).findViewById(id);
                // Only a visible list with an adapter counts; when several pages match, the last
                // one checked wins.
                if (v.getVisibility() == View.VISIBLE && v.getAdapter() != null) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** Row i of a list, once the list shows it. */
    private static View child(AdapterView<?> list, int i) throws Exception {
        // getChildAt counts laid-out rows only, so row i must be on screen before it is read.
        Campus.waitFor(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String row(View row) {
        // Joins title1, title2 and title3 with single spaces; an empty title3 leaves a trailing
        // space, as in "1 4.50 ".
        return ((TextView) row.findViewById(R.id.title1)).getText() + " " + ((TextView) row.findViewById(R.id.title2)).getText()
                + " " + ((TextView) row.findViewById(R.id.title3)).getText();
    }

    private static String title(AlertDialog dialog) {
        // The dialog's title is read through its Robolectric shadow.
        return shadowOf(dialog).getTitle().toString();
    }
}
