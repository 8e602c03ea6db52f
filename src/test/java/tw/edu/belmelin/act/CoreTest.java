/*
 * Drives the app's login, logout, settings and push handling under Robolectric, checking each step
 * both on screen and in the server-side state held by campusserver.Core. All tests share the
 * application object and its "Data" preferences, and read the token, user type and push switch
 * from them. Screens are reached by clicking buttons and taking the next started activity through
 * Campus. Anything answered over the network is awaited with Campus.waitFor rather than asserted
 * right after the click. Push tests build a RemoteMessage from key-value pairs, hand it to the
 * messaging service, and read back the saved intent of the notification it shows.
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import campusserver.Core;
import tw.edu.belmelin.fcm.MyFirebaseInstanceIDService;
import tw.edu.belmelin.fcm.MyFirebaseMessagingService;

/** Login and logout, settings, push and token registration. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * The same application instance the activities run in, so fields the app sets on it, such as
     * isLoginV2 and regId, can be read here.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode, and these are the preferences the app writes the login token, user
     * type and push switch into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Data", 0);

    /** Types id and password into the login screen and presses its button. */
    private static void login(Activity auth, String id, String password) {
        ((EditText) auth.findViewById(R.id.edit1)).setText(id);
        ((EditText) auth.findViewById(R.id.edit2)).setText(password);
        // Only the click itself is synchronous; a server answer arrives later, so callers wait for
        // its effect instead of asserting at once.
        auth.findViewById(R.id.btn).performClick();
    }

    @Test
    public void loginOpensTheScreenThatAskedAndLogoutFromSettingsEndsTheToken() throws Exception {
        // A teacher account lands on MyKMUActivity, and the token stored on the device must map
        // back to the same user on the server.
        assertTrue(Campus.myCampus("t2001", "tea2001") instanceof MyKMUActivity);
        String token = prefs.getString("token", "");
        assertEquals("t2001", Core.userOfToken(token));
        assertEquals("教職員", prefs.getString("userType", ""));
        assertTrue(app.isLoginV2);

        Activity main = Campus.launch();
        // btn16 on the main page opens settings, and btn2 there opens the login screen in its
        // logged-in state, whose button reads as logout.
        main.findViewById(R.id.btn16).performClick();
        Activity settings = Campus.next(main);
        settings.findViewById(R.id.btn2).performClick();
        Activity auth = Campus.next(settings);
        Button btn = auth.findViewById(R.id.btn);
        assertEquals("登出", btn.getText().toString());
        btn.performClick();
        // The token is cleared asynchronously; after that the server no longer resolves the old
        // token, and the same button reads as login again.
        Campus.waitFor(() -> !prefs.contains("token"));
        assertFalse(app.isLoginV2);
        assertNull(Core.userOfToken(token));
        assertEquals("登入", btn.getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        Campus.server();
        Activity auth = Campus.start(new Intent(app, AuthorizationActivity.class));
        // An empty password is refused before any request, so its toast is checked at once; the
        // wrong password needs the server's answer, so that toast is waited for.
        login(auth, "s1001", "");
        assertEquals("帳號或密碼不能空白", ShadowToast.getTextOfLatestToast());
        login(auth, "s1001", "stu1002");
        Campus.waitFor(() -> "帳號或密碼有誤,無法登入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.isLoginV2);
        assertFalse(prefs.contains("token"));
        // A refused login leaves the fields editable and the screen open.
        assertTrue(auth.findViewById(R.id.edit1).isEnabled());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void settingsTurnPushOffAndClearTheCache() throws Exception {
        Activity main = Campus.launch();
        main.findViewById(R.id.btn16).performClick();
        Activity settings = Campus.next(main);
        settings.findViewById(R.id.btn).performClick();
        // A default of true makes a missing key fail the check, so only an explicit false passes;
        // with push off, a message shows no notification.
        assertFalse(prefs.getBoolean("isEnableGCM", true));
        assertTrue(push("func", "1", "android", "新公告").isEmpty());

        File cached = new File(app.getFilesDir(), "photo.jpg");
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.btn3).performClick();
        // In this dialog it is the negative button that clears the cache, deleting the file
        // created above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Campus.waitFor(() -> !cached.exists());
        assertEquals("已清除快取", ShadowToast.getTextOfLatestToast());
    }

    /** Hands the push service a message with these data pairs; returns the notifications it shows. */
    private List<Notification> push(String... pairs) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clearing first means the returned list holds only the notifications of this one message.
        manager.cancelAll();
        Bundle data = new Bundle();
        // Pairs are key then value; an odd count reads past the end of the array and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // The service is created and its handler called directly, so any notification already
        // exists when the call returns.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Exactly one notification must be shown; the intent saved in its PendingIntent is the screen
     * a tap would open.
     */
    private Intent opens(List<Notification> notifications) {
        assertEquals(1, notifications.size());
        return shadowOf(notifications.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensTheScreenOfItsFunctionAndTheTokenIsRegistered() throws Exception {
        Campus.server();
        login(Campus.start(new Intent(app, AuthorizationActivity.class)), "t2001", "tea2001");
        Campus.waitFor(() -> app.isLoginV2);

        // func 59 opens the questionnaire list, carrying the course extras and the isGCMEvent
        // flag.
        Intent evl = opens(push("func", "59", "android", "請填寫教學評量", "seqno", "12", "year", "115", "sem", "1", "teafno", "T01"));
        assertEquals(EvlClassActivity.class.getName(), evl.getComponent().getClassName());
        assertEquals("12", evl.getStringExtra("seqno"));
        assertTrue(evl.getBooleanExtra("isGCMEvent", false));
        // func 195 passes classid on as classId and adds the logged-in user as userID.
        Intent irs = opens(push("func", "195", "android", "學生提問", "classid", "C9", "teafno", "T01", "className", "藥理學"));
        assertEquals(IRSTAReplyListActivity.class.getName(), irs.getComponent().getClassName());
        assertEquals("C9", irs.getStringExtra("classId"));
        assertEquals("t2001", irs.getStringExtra("userID"));
        // A func number not handled here falls back to the main page with that number as
        // functionIndex, and a message without func opens the news screen with its text.
        Intent main = opens(push("func", "999", "android", "系統公告"));
        assertEquals(MainPageActivityV2.class.getName(), main.getComponent().getClassName());
        assertEquals("999", main.getStringExtra("functionIndex"));
        Intent news = opens(push("android", "新公告"));
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("新公告", news.getStringExtra("android"));

        String token = FirebaseInstanceId.getInstance().getToken();
        // Removing the device first means the wait below can pass only once the instance-ID
        // service has registered the token again under the logged-in user.
        Core.devices.remove(token);
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        Campus.waitFor(() -> Core.devices.containsKey(token));
        assertEquals("t2001", Core.devices.get(token).get("u"));
        assertEquals(token, app.regId);
    }
}
