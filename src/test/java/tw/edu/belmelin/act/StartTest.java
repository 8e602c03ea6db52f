/*
 * Checks start-up against the replacement server that Campus runs. The launcher must open
 * MainPageActivityV2, whose buttons and rows show or hide by the server's layout, and whose
 * application ends up registered under its regId in Core.devices. ServerResource must parse the
 * beacon list and also put the raw body under result in the map it is passed. A stored token the
 * server rejects must be cleared from preferences and from the application state.
 */
package tw.edu.belmelin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import campusserver.Core;
import tw.edu.belmelin.resource.ServerResource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainPageBuiltFromTheServer() throws Exception {
        Activity main = Campus.launch();
        assertTrue(main instanceof MainPageActivityV2);
        // btn19 turning GONE is the condition waited on before the visibility checks below are
        // made.
        Campus.waitFor(() -> main.findViewById(R.id.btn19).getVisibility() == View.GONE);
        // three layout items: btn12, btn17 and btn18 show them, btn19..btn24 and the last row hide
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn12).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn18).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tableRow5).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tableRow6).getVisibility());
        // Device entries are keyed by the application's regId, so the test waits for that key
        // before it reads the entry's os field.
        Campus.waitFor(() -> Core.devices.containsKey(((MyApplication) main.getApplication()).regId));
        assertEquals("android", Core.devices.get(((MyApplication) main.getApplication()).regId).get("os"));
    }

    @Test
    public void readServerDataGivesItemsAsTextAndTheRawBody() throws Exception {
        Campus.server();
        Context app = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = new HashMap<>();
        ArrayList<HashMap<String, String>> items = ServerResource.getInstance(app)
                .readServerData(app.getString(R.string.URL_BEACON_INFO), params);
        assertEquals("R101", items.get(0).get("pushID"));
        assertEquals("10001", items.get(0).get("major"));
        assertTrue(params.get("result").startsWith("{\"result\":\"true\""));
    }

    @Test
    public void aTokenTheServerDoesNotKnowLogsOut() throws Exception {
        Campus.server();
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit, which is synchronous, before launch, so the app finds the forged
        // token when it starts; mode 0 is MODE_PRIVATE.
        app.getSharedPreferences("Data", 0).edit().putString("token", "forged").commit();
        Activity main = Campus.launch();
        MyApplication state = (MyApplication) main.getApplication();
        Campus.waitFor(() -> !app.getSharedPreferences("Data", 0).contains("token"));
        assertFalse(state.isLoginV2);
        assertEquals("", state.token);
    }
}
