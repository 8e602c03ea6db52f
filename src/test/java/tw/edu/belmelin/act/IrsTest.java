/*
 * Robolectric tests that drive the IRS screens of teachers and students end to end, with their
 * MQTT clients on a broker, through the Campus helpers and the server-side lists in Irs
 * (questions, asks, papers, reports). Each test opens its screens through `open`, which records
 * them in `screens` and waits until the screen's private `client` field holds a connected
 * MqttClient; `closeScreens` then destroys each one after the test. Dialog content is reached by
 * polling every shown dialog for a view that matches a predicate (`inDialog`, `list`, `find`,
 * `tag`, `text`), and rows are tapped through `pick`. Results are checked twice: on the server
 * through `last`, `answer` and `reported`, and on screen through `counts`, which reads the
 * teacher's column chart.
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import campusserver.Irs;
import tw.edu.belmelin.tool.ImageTool;

@RunWith(RobolectricTestRunner.class)
public class IrsTest {
    /** The IRS screens of a test, closed after it so that their MQTT clients go too. */
    private final List<Activity> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (Activity screen : screens) {
            // Every recorded screen gets the destroy callback, including one the test only paused
            // through its controller, as the student in the answer-sheet test.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        }
    }

    @Test
    public void aQuickQuestionGoesFromTheTeacherToTheStudentAndIntoTheChart() throws Exception {
        // The student comes first and is ready once its status image shows, so it can receive what
        // the teacher sends later.
        Activity student = student("s1001", "stu1001");
        Activity auth = Campus.start(new Intent(student, AuthorizationActivity.class));
        auth.findViewById(R.id.btn).performClick();
        // The application's isLoginV2 flag must read false before the teacher logs in on the same
        // application.
        Campus.waitFor(() -> !((MyApplication) auth.getApplication()).isLoginV2);
        Activity hub = Campus.myCampus("t2002", "tea2002");
        // btnIcon5 is the teacher's IRS button: row 0 of the current-courses dialog, then entry 1
        // of the course menu, starts the teacher's screen.
        hub.findViewById(R.id.btnIcon5).performClick();
        pick(list(R.id.listView), 0);
        pick(list(R.id.lv), 1);
        Activity teacher = open(Campus.next(hub));
        // title1 opens the teacher's course list; btn2 on row 1 switches to 解剖學 1002, the course
        // the student joined.
        teacher.findViewById(R.id.title1).performClick();
        list(R.id.lv).getAdapter().getView(1, null, null).findViewById(R.id.btn2).performClick();
        assertEquals("解剖學 1002", ((TextView) teacher.findViewById(R.id.title1)).getText().toString());
        send(teacher);
        Campus.waitFor(() -> student.findViewById(R.id.root11).getVisibility() == View.VISIBLE);
        // btn3 answers 3, so only the third chart column counts one answer.
        student.findViewById(R.id.btn3).performClick();
        inDialog(text("作答完成，教師已收到您的答案！"));
        Campus.waitFor(() -> teacher.findViewById(R.id.chart).getVisibility() == View.VISIBLE);
        assertEquals("1=0 2=0 3=1 4=0 5=0", counts(teacher));
        teacher.findViewById(R.id.btnDeatil).performClick();
        // btnDeatil opens the replies screen, whose list is filled asynchronously and must reach
        // exactly one row, the student's.
        Activity replies = Campus.next(teacher);
        ListView rows = replies.findViewById(R.id.listView);
        Campus.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("王小明(s1001)", ((TextView) row.findViewById(R.id.title1)).getText().toString());
        assertEquals("Ans:3", ((TextView) row.findViewById(R.id.title3)).getText().toString());
    }

    @Test
    public void theExamPapersTappedBeforeTheirListHasComeOpenNothing() throws Exception {
        Campus.server();
        // The no-op executor drops every AsyncTask, so none of the screen's loads ever completes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the screen's requests have not come back
        Activity teacher = open(Campus.start(intent(IRS4TAActivity.class, "C102", "t2002", "", "t2002", "教職員", "吳老師")));
        // With no papers loaded, tapping button3 leaves form1 headed by its "試卷" label and opens
        // no paper.
        teacher.findViewById(R.id.button3).performClick();
        assertEquals("試卷", ((TextView) ((LinearLayout) teacher.findViewById(R.id.form1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void poolAndExamQuestionsAreAnsweredInTheFormOfTheirTypeAndShowInTheHistory() throws Exception {
        Activity student = student("s1003", "stu1003");
        Activity teacher = open(Campus.start(intent(IRS4TAActivity.class, "C102", "t2002", "", "t2002", "教職員", "吳老師")));
        // exPoolKey is set once the teacher's pool question data has loaded, which the pool menu
        // needs.
        Campus.waitFor(() -> field(teacher, "exPoolKey") != null);
        View sent = pool(teacher, "1.細胞主要的能量貨幣是?", 0, 1);
        // an answer that does not reach the server leaves the question open: fetched again, it is answered
        BasicActivity screen = (BasicActivity) student;
        // The progress dialog must be gone first, so the failed send below is the only request in
        // flight.
        Campus.waitFor(() -> !screen.progressDialog.isShowing());
        // Holding /app/irs_mqttsend with true and releasing it at once makes the next send fail,
        // as the timetable load fails in MyCampusTest.
        Campus.hold("/app/irs_mqttsend", true).countDown();
        find(sent.getRootView(), tag("radioButton2")).performClick();
        sent.performClick();
        Campus.waitFor(() -> !screen.progressDialog.isShowing());
        // btnGet fetches the still-open question again, and its answer dialog shows anew.
        student.findViewById(R.id.btnGet).performClick();
        sent = inDialog(v -> v.getId() == R.id.btn2);
        find(sent.getRootView(), tag("radioButton2")).performClick();
        sent.performClick();
        // The second radio button is stored as "B".
        assertEquals("B", answer("s1003").getString("answer"));
        sent = pool(teacher, "2.下列哪些是胺基酸?", 0, 1);
        find(sent.getRootView(), tag("checkBox1")).performClick();
        find(sent.getRootView(), tag("checkBox3")).performClick();
        sent.performClick();
        // The chosen boxes are joined in order with "_": checkBox1 and checkBox3 give "A_C".
        assertEquals("A_C", answer("s1003").getString("answer"));
        // Type rows 0 and 2 lead to a text-answer question, answered in edit1.
        sent = pool(teacher, "1.人體最大的器官是?", 0, 2);
        ((EditText) find(sent.getRootView(), tag("edit1"))).setText("皮膚");
        sent.performClick();
        assertEquals("皮膚", answer("s1003").getString("answer"));
        teacher.findViewById(R.id.button3).performClick();
        pick(list(R.id.lv), 0);
        // The paper's form is ready once form1 holds four children.
        Campus.waitFor(() -> ((LinearLayout) teacher.findViewById(R.id.form1)).getChildCount() == 4);
        send(teacher);
        // The tag suffixes tell the paper's questions apart: radioButton1 answers order 1,
        // checkBox1_1 and checkBox1_3 answer order 2 (A_C), and edit2 answers order 3.
        sent = inDialog(v -> v.getId() == R.id.btn2);
        find(sent.getRootView(), tag("radioButton1")).performClick();
        find(sent.getRootView(), tag("checkBox1_1")).performClick();
        find(sent.getRootView(), tag("checkBox1_3")).performClick();
        ((EditText) find(sent.getRootView(), tag("edit2"))).setText("骨骼");
        sent.performClick();
        // The positive button confirms handing in the paper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[{\"order\":1,\"ans\":\"A\"},{\"order\":2,\"ans\":\"A_C\"},{\"order\":3,\"ans\":\"骨骼\"}]",
                answer("s1003").getJSONArray("ansList").toString());
        // The teacher's count reaches 1 only once the paper from s1003 has arrived.
        Campus.waitFor(() -> "答題人數:1".contentEquals(((TextView) teacher.findViewById(R.id.titleCount)).getText()));
        // button1 switches the teacher back to quick questions.
        teacher.findViewById(R.id.button1).performClick();
        send(teacher);
        Campus.waitFor(() -> student.findViewById(R.id.root11).getVisibility() == View.VISIBLE);
        ((EditText) student.findViewById(R.id.quickEdit)).setText("細胞膜");
        student.findViewById(R.id.quickbtn).performClick();
        assertEquals("細胞膜", answer("s1003").getString("answer"));

        student.findViewById(R.id.btFunction).performClick();
        Activity history = Campus.next(student);
        // The history holds five answers here: three pool questions, the paper and the quick
        // question; row 0 is the quick question just answered.
        ListView answers = listIn(history, l -> l.getAdapter().getCount() == 5);
        assertTrue(find(answers.getAdapter().getView(0, null, answers), text("Q:快問快答(細胞膜)")) != null);
        answers.getAdapter().getView(1, null, answers).findViewById(R.id.btn).performClick();
        // Row 1's button shows the paper's score in a dialog.
        inDialog(text("得分:30/40"));
    }

    @Test
    public void aStudentsQuestionIsRepliedWithAPhotoAndTheReplyShowsInTheHistory() throws Exception {
        Activity student = student("s1001", "stu1001");
        student.findViewById(R.id.btn22).performClick();
        student.findViewById(R.id.btn23).performClick();
        // btn22 and then btn23 send the student's question; it counts as arrived once the newest
        // entry of Irs.asks belongs to s1001.
        Campus.waitFor(() -> !Irs.asks.isEmpty() && Irs.asks.get(Irs.asks.size() - 1).optString("userId").equals("s1001"));
        Activity list = Campus.start(intent(IRSTAReplyListActivity.class, "C102", "t2002", "", "t2002", "教職員", "吳老師"));
        ListView asks = list.findViewById(R.id.listView);
        Campus.waitFor(() -> asks.getAdapter() != null && asks.getAdapter().getCount() > 0);
        pick(asks, 0);
        Activity detail = Campus.next(list);
        assertEquals("Q:老師,我不懂這部份的內容!!", ((TextView) detail.findViewById(R.id.title3)).getText().toString());
        ((EditText) detail.findViewById(R.id.edit1)).setText("請看課本第三章");
        // With the camera feature reported, the photo dialog's entry 0 takes a photo;
        // pickFromGallery then needs entry 1.
        shadowOf(detail.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        detail.findViewById(R.id.imgRoot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The directory is created so that FileOutputStream can create the photo file in it.
        Environment.getExternalStorageDirectory().mkdirs();
        // The photo is written before the camera result arrives, at the path the screen reads it
        // from; its width of 40 is what the preview shows.
        try (FileOutputStream photo = new FileOutputStream(Environment.getExternalStorageDirectory() + "/app_report_upload.jpg")) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        // The camera's result carries no data intent, so the screen must read the photo from the
        // file.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(40, preview(detail).getWidth());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(detail.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The gallery picture (20×10) replaces the camera photo, so the preview's width drops from
        // 40 to 20.
        pickFromGallery(detail, 1, picked);
        assertEquals(20, preview(detail).getWidth());
        detail.findViewById(R.id.send).performClick();
        inDialog(text("回覆成功"));
        JSONObject ask = Irs.asks.get(Irs.asks.size() - 1);
        assertEquals("true", ask.getString("replied"));
        // The stored image path ends in .png: the reply sends the picture as a PNG.
        assertTrue(ask.getString("imgPath").endsWith(".png"));

        student.findViewById(R.id.btFunction).performClick();
        Activity history = Campus.next(student);
        // The first list must be filled before the second tab is chosen.
        listIn(history, l -> true);
        ((TabLayout) history.findViewById(R.id.tabs)).getTabAt(1).select();
        // The list of the student's own questions is told apart from the answers list by its first
        // item, whose text contains "pid=".
        ListView mine = listIn(history, l -> !l.getAdapter().isEmpty() && l.getAdapter().getItem(0).toString().contains("pid="));
        assertTrue(find(mine.getAdapter().getView(0, null, mine), text("A:請看課本第三章")) != null);
    }

    /** Question pictures and the reply photo are shown from their files; the start runs in the native graphics mode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureIsDecodedFromItsFileInTheStartsGraphicsMode() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "question.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 40×30 picture already fits in 320×240, so it is decoded at its full width of 40.
        assertEquals(40, ImageTool.getBitmapByViewSize(file.getPath(), 320, 240).getWidth());
    }

    /** A picked picture whose content can't be read, decoded as on a device, leaves the reply as it was. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureThatCannotBeReadIsNotAttached() throws Exception {
        Activity detail = Campus.start(new Intent(RuntimeEnvironment.getApplication(), IRSTAReplyDetailActivity.class)
                .putExtra("publicFlag", "false").putExtra("replied", "false"));
        int shown = ((ViewGroup) detail.findViewById(R.id.imgRoot)).getChildCount();
        Uri broken = Uri.parse("content://media/external/images/media/8");
        shadowOf(detail.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("the picture is gone");
            }
        });
        // Without the camera feature, the gallery entry of the photo dialog is entry 0.
        pickFromGallery(detail, 0, broken);
        // Reading the picture throws an IOException, and the photo area keeps the number of
        // children it had.
        assertEquals(shown, ((ViewGroup) detail.findViewById(R.id.imgRoot)).getChildCount());
    }

    @Test
    public void theAnswerSheetIsSentAndATimeOutOrLeavingIsReported() throws Exception {
        Campus.server();
        Activity teacher = open(Campus.start(intent(IRS4TAActivity.class, "C101", "t2001", "", "t2001", "教職員", "陳老師")));
        send(teacher);
        // The id of the question sent first is kept to check its time-out report later.
        String missed = last().getString("questionId");
        // The student is built through a controller so the test can pause it at the end.
        ActivityController<IRSActivity> controller = Robolectric.buildActivity(IRSActivity.class,
                intent(IRSActivity.class, "C101", "t2001", "1001", "s1002", "學生", "李小華")).setup();
        Activity student = open(controller.get());
        TextView countdown = student.findViewById(R.id.countTime);
        // The answer-sheet countdown has started once its text is no longer "00:00:00".
        Campus.waitFor(() -> !"00:00:00".contentEquals(countdown.getText()));
        LinearLayout sheet = student.findViewById(R.id.form1);
        ((EditText) sheet.getChildAt(0).findViewById(R.id.edit)).setText("A");
        ((EditText) sheet.getChildAt(2).findViewById(R.id.edit)).setText("C");
        student.findViewById(R.id.btn41).performClick();
        // The sheet's last child is its submit button; the dialog that follows is confirmed.
        sheet.getChildAt(sheet.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Campus.waitFor(() -> !Irs.papers.isEmpty() && "s1002".equals(Irs.papers.get(Irs.papers.size() - 1).get("stuno")));
        // Each of the six sheet rows is sent in order, and an empty row as "": rows 0 and 2 carry
        // A and C.
        assertEquals("[\"A\",\"\",\"C\",\"\",\"\",\"\"]", Irs.papers.get(Irs.papers.size() - 1).get("answers"));
        assertEquals("3", Irs.papers.get(Irs.papers.size() - 1).get("secno"));

        student.findViewById(R.id.btnGet).performClick();
        Campus.waitFor(() -> student.findViewById(R.id.root11).getVisibility() == View.VISIBLE);
        // Advancing the main looper by 61 seconds runs the quick question's timer out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Status "1" is reported for the question that timed out, and the panel closes with a
        // time-up dialog.
        Campus.waitFor(() -> reported(missed, "1"));
        assertEquals(View.GONE, student.findViewById(R.id.root11).getVisibility());
        inDialog(text("快問快答時間到了"));
        Campus.waitFor(() -> student.findViewById(R.id.img_status).getVisibility() == View.VISIBLE);
        teacher.findViewById(R.id.send).performClick();
        Campus.waitFor(() -> student.findViewById(R.id.root11).getVisibility() == View.VISIBLE);
        String left = last().getString("questionId");
        controller.pause();
        // Pausing the student while the question is open reports status "2" for that question.
        Campus.waitFor(() -> reported(left, "2"));
    }

    @Test
    public void aDroppedConnectionComesBackWithItsSubscriptions() throws Exception {
        Campus.server();
        Activity teacher = open(Campus.start(intent(IRS4TAActivity.class, "C103", "t2001", "", "t2001", "教職員", "陳老師")));
        Activity student = open(Campus.start(intent(IRSActivity.class, "C103", "t2001", "1003", "s1004", "學生", "黃美玲")));
        Campus.waitFor(() -> student.findViewById(R.id.img_status).getVisibility() == View.VISIBLE);
        send(teacher);
        Campus.waitFor(() -> student.findViewById(R.id.root11).getVisibility() == View.VISIBLE);
        // The screens' own MqttClient objects are kept, so the wait below passes only when those
        // same clients connect again.
        MqttClient teachers = drop(teacher), students = drop(student);
        Campus.waitFor(() -> teachers.isConnected() && students.isConnected());
        Thread.sleep(300);
        Campus.waitFor(() -> true);
        // btn1 answers 1; it reaches the chart only if both clients subscribed again after
        // reconnecting.
        student.findViewById(R.id.btn1).performClick();
        inDialog(text("作答完成，教師已收到您的答案！"));
        Campus.waitFor(() -> teacher.findViewById(R.id.chart).getVisibility() == View.VISIBLE);
        assertEquals("1=1 2=0 3=0 4=0 5=0", counts(teacher));
    }

    /** Logs in, opens IRS from My campus (btn7) and answers in the course 解剖學 with its teacher. */
    private Activity student(String id, String password) throws Exception {
        Activity hub = Campus.myCampus(id, password);
        // btnIcon7 is the student's IRS button; entry 0 of its menu lists the current courses.
        hub.findViewById(R.id.btnIcon7).performClick();
        pick(list(R.id.lv), 0);
        ListView courses = list(R.id.listView);
        pick(courses, 1);
        pick(courses, 2);
        Activity student = open(Campus.next(hub));
        // The screen is ready once its status image shows.
        Campus.waitFor(() -> student.findViewById(R.id.img_status).getVisibility() == View.VISIBLE);
        return student;
    }

    private Activity open(Activity screen) throws Exception {
        // The screen is recorded before the wait, so it is destroyed after the test even when it
        // never connects.
        screens.add(screen);
        // connected to the broker, as a user who waits for the screen sees it
        Campus.waitFor(() -> field(screen, "client") != null && ((MqttClient) field(screen, "client")).isConnected());
        return screen;
    }

    /**
     * Builds the extras that the IRS screens read; className is always empty, and teachers pass an
     * empty seqno.
     */
    private static Intent intent(Class<?> screen, String classId, String teacherNo, String seqno, String user, String type, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("classId", classId).putExtra("teacherNo", teacherNo)
                .putExtra("className", "").putExtra("seqno", seqno).putExtra("userID", user).putExtra("userType", type)
                .putExtra("userName", name);
    }

    /** The teacher picks a pool question from the type tree rows and sends it; returns the student's OK button. */
    private static View pool(Activity teacher, String question, int... rows) throws Exception {
        teacher.findViewById(R.id.button2).performClick();
        ListView types = list(R.id.listView);
        for (int row : rows) {
            pick(types, row);
        }
        // The question's text sits in a row with its "選擇題目" button, so the search starts at the
        // text's parent.
        find((View) inDialog(text(question)).getParent(), text("選擇題目")).performClick();
        send(teacher);
        // btn2 is the OK button of the student's answer dialog, which the question just sent
        // brings up.
        return inDialog(v -> v.getId() == R.id.btn2);
    }

    /** The teacher sends the question and, once it is created, listens for its answers. */
    private static void send(Activity teacher) throws Exception {
        teacher.findViewById(R.id.send).performClick();
        // btnDeatil shows once the question has been created.
        Campus.waitFor(() -> teacher.findViewById(R.id.btnDeatil).getVisibility() == View.VISIBLE);
    }

    /** Takes the screen's MQTT client id over on the broker, which drops the screen's connection. */
    private static MqttClient drop(Activity screen) throws Exception {
        MqttClient client = (MqttClient) field(screen, "client");
        // An MQTT broker closes an open connection when another client connects with the same
        // client id.
        MqttClient other = new MqttClient(client.getServerURI(), client.getClientId(), new MemoryPersistence());
        other.connect();
        // The taking client leaves at once, so the id is free for the screen's client to
        // reconnect.
        other.disconnect();
        other.close();
        // The wait makes sure the screen's client has seen the drop before the caller waits for it
        // to return.
        Campus.waitFor(() -> !client.isConnected());
        return client;
    }

    private static JSONObject last() {
        // The newest entry of Irs.questions is the question sent last.
        return Irs.questions.get(Irs.questions.size() - 1);
    }

    /** The stored answer of a user to the last question, once the server has it. */
    private static JSONObject answer(String user) throws Exception {
        // Polls until the last question's answers object has an entry for the user.
        Campus.waitFor(() -> last().optJSONObject("answers").has(user));
        return last().getJSONObject("answers").getJSONObject(user);
    }

    private static boolean reported(String quid, String status) {
        // Reports match when both their quid and their status strings are equal; status "1" marks
        // a time-out and "2" marks leaving.
        for (Map<String, String> report : Irs.reports) {
            if (quid.equals(report.get("quid")) && status.equals(report.get("status"))) {
                return true;
            }
        }
        return false;
    }

    /** The teacher's chart as "answer=count" pairs. */
    private static String counts(Activity teacher) {
        ColumnChartData data = ((ColumnChartView) teacher.findViewById(R.id.chart)).getColumnChartData();
        StringBuilder counts = new StringBuilder();
        for (int i = 0; i < data.getColumns().size(); i++) {
            // Each column's label is paired with its first value, cast to an int; with labels 1 to
            // 5 and one answer in column 3 the result is "1=0 2=0 3=1 4=0 5=0".
            counts.append(i == 0 ? "" : " ").append(data.getAxisXBottom().getValues().get(i).getLabelAsChars())
                    .append('=').append((int) data.getColumns().get(i).getValues().get(0).getValue());
        }
        return counts.toString();
    }

    /** Waits until the screen shows a list, filled by its adapter, that matches. */
    private static ListView listIn(Activity screen, Predicate<ListView> match) throws Exception {
        // The one-element array carries the match out of the lambda, which cannot assign a local.
        View[] found = new View[1];
        Campus.waitFor(() -> (found[0] = find(screen.getWindow().getDecorView(), v -> v instanceof ListView
                && ((ListView) v).getAdapter() != null && match.test((ListView) v))) != null);
        return (ListView) found[0];
    }

    /** Taps the photo area, chooses "從相簿選取" (entry `item` of the dialog), and the device's gallery app hands back `picture`. */
    private static void pickFromGallery(Activity detail, int item, Uri picture) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        // The pick intent for images must resolve to an app, so an entry is registered in the
        // shadow package manager.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        detail.findViewById(R.id.imgRoot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The gallery's result hands the picture back as the data of the result intent.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static Bitmap preview(Activity detail) {
        // The photo area's first child is the preview ImageView; the cast requires its drawable to
        // be a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) ((ViewGroup) detail.findViewById(R.id.imgRoot)).getChildAt(0)).getDrawable()).getBitmap();
    }

    private static ListView list(int id) throws Exception {
        // The list is looked up by id in whichever shown dialog holds it.
        return (ListView) inDialog(v -> v.getId() == id);
    }

    /** Taps a row of a list: the row's own click handler where it has one, else the list's. */
    private static void pick(ListView list, int position) {
        // getView with no view to reuse builds a fresh row, tied to no list on screen.
        View row = list.getAdapter().getView(position, null, list);
        // performClick returns false when the row has no click listener; the list's item click
        // then gets the position as the id as well.
        if (!row.performClick()) {
            list.performItemClick(row, position, position);
        }
    }

    /** Waits until a showing dialog holds a matching view, and returns the view. */
    private static View inDialog(Predicate<View> match) throws Exception {
        View[] found = new View[1];
        Campus.waitFor(() -> {
            // Dialogs that were shown but are no longer showing are skipped; the first match in
            // the first showing dialog wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && (found[0] = find(dialog.getWindow().getDecorView(), match)) != null) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static View find(View view, Predicate<View> match) {
        // Depth-first search that tests a view before its children; for a view that is not a
        // ViewGroup the loop never runs.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Predicate<View> tag(String tag) {
        // Views without a tag never match.
        return v -> tag.equals(v.getTag());
    }

    private static Predicate<View> text(String text) {
        // contentEquals compares the characters, so styled text matches as well.
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not on its
            // superclasses; any reflection failure fails the test as an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
