/*
 * Drives the team-based learning screens through their views against the replacement server.
 * courses logs in and opens the course list, and choose picks the first course and one of its
 * functions. paper opens one paper and waits out its loading, while click, wait and find locate
 * views by the start of their text. Each test uses its own student id or a different paper row, so
 * a paper answered, blocked or scored in one test is not the one another test opens. Most steps
 * wait for a BasicActivity's progressDialog to close before looking at the redrawn screen.
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Team-based learning from My campus (btn8), against the replacement server; each test has its own student or paper. */
@RunWith(RobolectricTestRunner.class)
public class TblTest {

    @Test
    public void aStudentTakesTheIratToTheFinalSendAndSeesItInTheHistory() throws Exception {
        // Student s1001 answers paper 0: C on question 1, A and B on question 2, and text typed
        // into the answer box of question 3.
        Activity courses = courses("s1001", "stu1001");
        BasicActivity test = paper(Campus.start(choose(courses, 0)), 0);
        click(test, "C.");
        click(test, "下一題");
        click(test, "A.");
        click(test, "B.");
        click(test, "下一題");
        ((EditText) wait(test, "")).setText("澱粉酶");
        // The countdown must be running, not at its zeroed value, before the preview is opened.
        assertNotEquals("00:00:00", ((TextView) test.findViewById(R.id.countDownTime)).getText().toString());
        click(test, "預覽");
        // The preview dialog lists the picks joined by an underscore, so A then B on question 2
        // must read A_B.
        Campus.waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "我的答案:A_B") != null);
        click(test, "送出作答");
        Campus.waitFor(() -> !test.progressDialog.isShowing());
        leave(test);
        Activity history = Campus.start(choose(courses, 2));
        ListView rows = rows(history);
        // The history's first row is expected to show a score of 100 after this send.
        assertEquals("得分100", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.title22)).getText().toString());
        rows.performItemClick(null, 0, 0);
        // The detail dialog of that row must show, as the standard answer, the same text that was
        // typed into the answer box.
        Campus.waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "標準答案:澱粉酶") != null);
    }

    @Test
    public void aGroupMemberConfirmsOneWrongAndOneRightOptionAndSends() throws Exception {
        Activity courses = courses("s1002", "stu1002");
        BasicActivity test = paper(Campus.start(choose(courses, 0)), 1);
        // Paper row 1 is the group paper, and it opens with the prompt to pick an option and then
        // confirm.
        wait(test, "選擇選項後按下確定");
        click(test, "A.");
        click(test, "確定");
        // After a confirmed wrong pick, A is disabled and no send button exists yet, so a second
        // option must be confirmed before sending is possible.
        Campus.waitFor(() -> !find(test.getWindow().getDecorView(), "A.").isEnabled());
        assertNull(find(test.getWindow().getDecorView(), "送出作答"));
        click(test, "B.");
        click(test, "確定");
        click(test, "送出作答");
        // B is disabled right after the send click, before the progress dialog has closed.
        assertFalse(find(test.getWindow().getDecorView(), "B.").isEnabled());
        Campus.waitFor(() -> !test.progressDialog.isShowing());
        leave(test);
        // the group's paper is now read-only, with its key, and scored half for the wrong option tried first
        Activity list = Campus.start(choose(courses, 0));
        rows(list).performItemClick(null, 1, 1);
        Activity readOnly = Campus.next(list);
        // The read-only screen comes back with B checked, the option the group sent.
        assertTrue(((CompoundButton) wait(readOnly, "B.")).isChecked());
        // with the question's score and the group's answer, and a close button that ends it
        wait(readOnly, "  得分:");
        wait(readOnly, "我的答案:");
        // The screen's layout is the first child of the content frame, and the button is reached
        // as that layout's last child because no id is used for it here.
        ViewGroup layout = (ViewGroup) ((ViewGroup) readOnly.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertTrue(readOnly.isFinishing());
        // the paper not loaded: the dialog names the network error, and its button ends the screen
        Campus.hold("/app/tbl_stu_grat_ro_preview_qu", true).countDown();
        // The latest alert dialog from before the click is kept and handed to Campus.dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        rows(list).performItemClick(null, 1, 1);
        Activity failed = Campus.next(list);
        AlertDialog error = Campus.dialog(before);
        assertEquals("目前連線錯誤", shadowOf(error).getTitle());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Campus.waitFor(failed::isFinishing);
        // A fresh history screen is started through choose with function 2, and its first row must
        // read 50.
        ListView history = rows(Campus.start(choose(courses, 2)));
        assertEquals("得分50", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.title22)).getText().toString());
    }

    @Test
    public void theActivityUserSeesTheirGroup() throws Exception {
        Activity hub = Campus.myCampus("e4001", "act4001");
        hub.findViewById(R.id.btnIcon8).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv)).performItemClick(null, 1, 1);
        Activity group = Campus.next(hub);
        ListView rows = rows(group);
        assertEquals("分組1", ((TextView) group.findViewById(R.id.title1)).getText().toString());
        // The first member row shows the id and the name joined by one space.
        assertEquals("e4001 活動學員", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void leavingBlocksThePaperAndItCannotBeOpenedAgain() throws Exception {
        Activity courses = courses("s1004", "stu1004");
        // Student s1004 opens paper 0 and leaves at once, which blocks that paper.
        leave(paper(Campus.start(choose(courses, 0)), 0));
        Activity list = Campus.start(choose(courses, 0));
        ListView rows = rows(list);
        // The blocked row shows ly04. Clicking it only raises a toast, and getNextStartedActivity
        // returning null shows that no screen was started.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.ly04).getVisibility());
        rows.performItemClick(null, 0, 0);
        assertEquals("已被封鎖無法作答", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aPaperPastItsEndShowsTimeUpAndTheServerRefusesIt() throws Exception {
        BasicActivity test = paper(Campus.start(choose(courses("s1003", "stu1003"), 0)), 2);
        // Both dialogs are on screen at once, so dialog scans every shown dialog instead of taking
        // only the latest.
        Campus.waitFor(() -> dialog("時間到了") != null && dialog("作答時間已過") != null);
        dialog("作答時間已過").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Campus.waitFor(test::isFinishing);
    }

    @Test
    public void aMultipleChoiceAnswerComesBackAsChecked() throws Exception {
        BasicActivity test = paper(Campus.start(choose(courses("s1003", "stu1003"), 0)), 0);
        // Question 2 accepts several options: A and C are checked, and moving next and back
        // redraws the question from the saved answer, with B left unchecked.
        click(test, "下一題");
        click(test, "A.");
        click(test, "C.");
        click(test, "下一題");
        click(test, "上一題");
        assertTrue(((CompoundButton) wait(test, "A.")).isChecked());
        assertFalse(((CompoundButton) wait(test, "B.")).isChecked());
        assertTrue(((CompoundButton) wait(test, "C.")).isChecked());
    }

    /** My campus as this student, btn8: the TBL course list. */
    private static Activity courses(String id, String password) throws Exception {
        Activity hub = Campus.myCampus(id, password);
        hub.findViewById(R.id.btnIcon8).performClick();
        return Campus.next(hub);
    }

    /** The first course, then 0 answering, 1 my group or 2 answer history: the screen it starts. */
    private static Intent choose(Activity courses, int which) {
        ((ListView) courses.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv)).performItemClick(null, which, which);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call to
        // choose returns the screen started by its own click.
        return shadowOf(courses).getNextStartedActivity();
    }

    /** Opens a paper of the list past the warning, once its first question shows. */
    private static BasicActivity paper(Activity list, int row) throws Exception {
        rows(list).performItemClick(null, row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button on the warning starts the answering screen, which is cast to
        // BasicActivity so its progressDialog can be read.
        BasicActivity test = (BasicActivity) Campus.next(list);
        Campus.waitFor(() -> !test.progressDialog.isShowing());
        return test;
    }

    /** Back, and yes to leaving: the block call, then the screen closes. */
    private static void leave(BasicActivity test) throws Exception {
        test.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Campus.waitFor(test::isFinishing);
    }

    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title into the text null, which matches none of the
            // titles looked up here, so dialogs without a title are passed over.
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static ListView rows(Activity activity) throws Exception {
        ListView rows = activity.findViewById(R.id.listView);
        // The wait is for a non-empty adapter, not just any adapter, so callers can click row 0 or
        // build its view right away.
        Campus.waitFor(() -> rows.getAdapter() != null && !rows.getAdapter().isEmpty());
        return rows;
    }

    /** Clicks the view showing this text, once it shows (the answer screens redraw after each call). */
    private static void click(Activity activity, String text) throws Exception {
        wait(activity, text).performClick();
        // Because of this cast, click works only on BasicActivity screens.
        Campus.waitFor(() -> !((BasicActivity) activity).progressDialog.isShowing());
    }

    private static View wait(Activity activity, String text) throws Exception {
        // A one-element array lets the lambda store the view it finds, since a captured local must
        // be effectively final.
        View[] view = new View[1];
        Campus.waitFor(() -> (view[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return view[0];
    }

    /** The first text view under root whose text starts with this (an answer box for ""). */
    private static View find(View root, String text) {
        // Every text starts with the empty string, so for "" the extra check keeps only EditText:
        // find(root, "") skips labels and returns the first answer box, while find(root, "A.")
        // returns the first TextView of any kind, buttons included, whose text begins with A.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)
                && (!text.isEmpty() || root instanceof EditText)) {
            return root;
        }
        // The search is depth-first in child order: a match deep in an earlier child is returned
        // before any later sibling is looked at.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View view = find(((ViewGroup) root).getChildAt(i), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
