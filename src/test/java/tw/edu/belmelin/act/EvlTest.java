package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import campusserver.Evaluation;

@RunWith(RobolectricTestRunner.class)
public class EvlTest {
    private static final int[] QUESTIONS = {R.id.v1, R.id.v2, R.id.v3, R.id.v4, R.id.v5, R.id.v6};
    private static final int[] RANKS = {R.id.rank1, R.id.rank2, R.id.rank3, R.id.rank4, R.id.rank5, R.id.rank6};

    @Test
    public void aStudentEvaluatesACourseAndItsTeacherSeesTheCourseResultsChange() throws Exception {
        Activity list = evaluations("s1001", "stu1001");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity form = Campus.next(list);
        View page = page(form);
        form.findViewById(R.id.btFunctionR1).performClick();
        Activity prog = Campus.next(form);
        assertEquals(3, ((ListView) prog.findViewById(R.id.listView)).getCount());
        assertEquals("上課日期", ((TextView) prog.findViewById(R.id.title1)).getText().toString());
        answer(page, 6, 6, 5, 6, 6, 5);
        ((EditText) page.findViewById(R.id.edit1)).setText("實驗很扎實");
        page.findViewById(R.id.btn2).performClick();
        AlertDialog done = dialog(null);
        assertEquals("上傳成功", title(done));
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("課程問卷已經填寫完成", title(dialog(done)));

        Activity semesters = teacher("t2001", "tea2001");
        semesters.findViewById(R.id.btn2).performClick();
        ((ListView) semesters.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity courses = Campus.next(semesters);
        ExpandableListView groups = courses.findViewById(R.id.lvExp);
        Campus.waitFor(() -> groups.getChildCount() == 2);
        View group = groups.getChildAt(0);
        // s1002's 4.83 and s1001's 5.67 are valid; s1004's all-3 questionnaire is not
        assertEquals("5.25", ((TextView) group.findViewById(R.id.title4)).getText().toString());
        groups.expandGroup(0);
        Campus.waitFor(() -> groups.getChildCount() > 2);
        assertEquals("填卷數 3 2", row(groups.getChildAt(2)));
        group.findViewById(R.id.img_list_close).performClick();
        Activity detail = Campus.next(courses);
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView content = shown(detail, R.id.listView);
        Campus.waitFor(() -> content.getCount() == 4);
        assertEquals("實驗很扎實", ((TextView) content.getChildAt(3).findViewById(R.id.title3)).getText().toString());
        content.performItemClick(null, 3, 0);
        Dialog scores = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) scores.findViewById(R.id.data6)).getText().toString());
        assertEquals("", ((TextView) scores.findViewById(R.id.title7)).getText().toString());
    }

    /** Logs in from the app's start, opens My campus and its evaluation button (btn6), and waits for the courses. */
    private static Activity evaluations(String id, String password) throws Exception {
        Activity hub = Campus.myCampus(id, password);
        hub.findViewById(R.id.btnIcon6).performClick();
        Activity list = Campus.next(hub);
        ListView courses = list.findViewById(R.id.listView);
        Campus.waitFor(() -> courses.getCount() > 0);
        return list;
    }

    /** The student logs out; the teacher logs in and opens the evaluation results (btn4 of the staff hub). */
    private static Activity teacher(String id, String password) throws Exception {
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
        return pager.getChildAt(pager.getChildCount() - 1);
    }

    private static void answer(View page, int... ranks) {
        for (int c = 0; c < ranks.length; c++) {
            page.findViewById(QUESTIONS[c]).findViewById(RANKS[ranks[c] - 1]).performClick();
        }
    }

    /** The list of this id that a tab shows (the other tab's page holds one too). */
    @SuppressWarnings("unchecked")
    private static <T extends AdapterView<?>> T shown(Activity activity, int id) throws Exception {
        ViewGroup pager = activity.findViewById(R.id.pager);
        Object[] found = new Object[1];
        Campus.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                AdapterView<?> v = pager.getChildAt(i).findViewById(id);
                if (v.getVisibility() == View.VISIBLE && v.getAdapter() != null) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.title1)).getText() + " " + ((TextView) row.findViewById(R.id.title2)).getText()
                + " " + ((TextView) row.findViewById(R.id.title3)).getText();
    }

    private static AlertDialog dialog(Dialog old) throws Exception {
        AlertDialog[] shown = new AlertDialog[1];
        Campus.waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0] != old
                && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing());
        return shown[0];
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
