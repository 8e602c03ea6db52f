/*
 * Robolectric tests of the seat-booking screens, driven through the launcher entry of
 * AuthorizationSeatActivity. They cover logging in, booking by seat map or by today's free seats,
 * listing and cancelling bookings, demerits and the blacklist, taken slots, offline handling, the
 * booking date limit and the older seat-list screens. seatScreen() logs in, and timeSlots() then
 * walks from location to day to zone to seat map, through pick(), day() and seat(). Along the way
 * it stores view2 and seatMap, so a test can return to them later. After every test,
 * noSeatCallWentOverPlainHttp() scans the "ServerResource" log for booking calls.
 */
package tw.edu.belmelin.act;

import static tw.edu.belmelin.act.Campus.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tw.edu.belmelin.adapter.CalendarAdapter;

@RunWith(RobolectricTestRunner.class)
public class SeatTest {
    /**
     * Set only by timeSlots(); tests that reach the seat map another way must not read them.
     */
    private Activity view2, seatMap;

    /** The seat server's calls carry the password and the session id: none of them goes in the clear. */
    @After
    public void noSeatCallWentOverPlainHttp() {
        for (ShadowLog.LogItem call : ShadowLog.getLogsForTag("ServerResource")) {
            assertFalse(call.msg, call.msg.contains("http://") && call.msg.contains("/booking/APPAPI/"));
        }
    }

    @Test
    public void logInBookBySeatMapSeeItInMyBookingsAndCancelIt() throws Exception {
        // Tomorrow, so the first slot has not already passed.
        Activity time = timeSlots(seatScreen("s1001", "elearn1001"), "A區", "A01", LocalDate.now().plusDays(1));
        assertEquals("A01", ((TextView) time.findViewById(R.id.title_txt)).getText().toString());
        slot(time, 0).performClick();
        time.findViewById(R.id.btFunction).performClick();
        // Each dialog() call is given the previous dialog (null at first), and the result is
        // passed to the next call in the chain.
        AlertDialog booked = dialog(null);
        assertEquals("預約成功", message(booked));

        // view2 was kept by timeSlots(); its btn1 opens my bookings.
        view2.findViewById(R.id.btn1).performClick();
        Activity mine = Campus.next(view2);
        ListView list = mine.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getCount() == 1);
        // Slot 0 is the first box of the first row, which is the 08:00~09:00 slot.
        assertTrue(row(list).contains("座位:A01") && row(list).contains("08:00~09:00") && row(list).contains("可取消預約"));
        list.performItemClick(null, 0, 0);
        AlertDialog choice = dialog(booked);
        // The neutral button is the one that cancels the booking.
        choice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog result = dialog(choice);
        assertEquals("已取消預約", message(result));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The status text changes only after the result dialog is confirmed and the list reloads.
        Campus.waitFor(() -> row(list).contains("狀態:已取消"));
    }

    @Test
    public void bookFromTheFreeSeatsOfToday() throws Exception {
        Activity view1 = seatScreen("t2001", "elearn2001");
        view1.findViewById(R.id.btn5).performClick();
        Activity free = Campus.next(view1);
        Activity zones = Campus.next(pick(free.findViewById(R.id.listView), "圖書館4樓自習室"));
        Activity map = Campus.next(pick(zones.findViewById(R.id.listView), "B區"));
        // offline, the time slots say so and leave no progress showing
        ConnectivityManager net = map.getSystemService(ConnectivityManager.class);
        // The current network is saved so that it can be restored once the offline check is done.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // The seat tap opens a BasicActivity, whose progressDialog must be closed by the offline
        // message.
        BasicActivity offline = (BasicActivity) Campus.next(seat(map, "B01"));
        assertEquals("目前無法連上網路", message(dialog(null)));
        assertFalse(offline.progressDialog.isShowing());
        shadowOf(net).setActiveNetworkInfo(online);
        // With the network back, the same seat opens its time slots normally.
        Activity time = Campus.next(seat(map, "B01"));
        slot(time, 1).performClick();
        time.findViewById(R.id.btFunction).performClick();
        assertEquals("預約成功", message(dialog(null)));
    }

    @Test
    public void demeritsAndBlacklistOfTheUser() throws Exception {
        Activity view1 = seatScreen("s1002", "elearn1002");
        view1.findViewById(R.id.btn3).performClick();
        Activity demerits = Campus.next(view1);
        ListView list = demerits.findViewById(R.id.listView);
        Campus.waitFor(() -> list.getCount() == 3);
        // row() reads only the first of the three rows.
        assertTrue(row(list).contains("地點:圖書館4樓自習室") && row(list).contains("座位:A03") && row(list).contains("計點時間:2024/03/12 10:20"));
        demerits.findViewById(R.id.btn4).performClick();
        Activity black = Campus.next(demerits);
        ListView blackList = black.findViewById(R.id.listView);
        Campus.waitFor(() -> blackList.getCount() == 1);
        assertTrue(row(blackList).contains("黑名單管制到期時間:2024/05/18"));
    }

    @Test
    public void aTakenSlotIsShownTakenAndRefused() throws Exception {
        Activity time = timeSlots(seatScreen("s1002", "elearn1002"), "A區", "A02", LocalDate.now().plusDays(2));
        slot(time, 0).performClick();
        time.findViewById(R.id.btFunction).performClick();
        AlertDialog booked = dialog(null);
        assertEquals("預約成功", message(booked));
        // Booking the same selection again is refused, and the message names the seat and the
        // time.
        time.findViewById(R.id.btFunction).performClick();
        assertEquals("座位A02 08:00~09:00 已被預約", message(dialog(booked)));
        // Reopened from the kept seat map, slot 0 is disabled as taken, while slot 1 stays free.
        Activity again = Campus.next(seat(seatMap, "A02"));
        assertFalse(slot(again, 0).isEnabled());
        assertTrue(slot(again, 1).isEnabled());
    }

    @Test
    public void aBlacklistedUserIsRefusedWithTheReasonAndTheSeatStaysFree() throws Exception {
        Activity time = timeSlots(seatScreen("s1003", "elearn1003"), "A區", "A04", LocalDate.now().plusDays(1));
        slot(time, 0).performClick();
        time.findViewById(R.id.btFunction).performClick();
        assertEquals("黑名單管制期間(2026/12/01~2099/12/31)，無法預約", message(dialog(null)));
        // The refused booking leaves slot 0 enabled when the seat is opened again.
        assertTrue(slot(Campus.next(seat(seatMap, "A04")), 0).isEnabled());
    }

    @Test
    public void aWrongPasswordDoesNotLogIn() throws Exception {
        // Account s1001 is paired with another account's password.
        Activity auth = Campus.launcher("AuthorizationSeatActivity");
        ((EditText) auth.findViewById(R.id.edit1)).setText("s1001");
        ((EditText) auth.findViewById(R.id.edit2)).setText("elearn1002");
        auth.findViewById(R.id.btn).performClick();
        Campus.waitFor(() -> "帳號或密碼有誤,無法登入".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves isSeatLogin false and starts no screen.
        assertFalse(((MyApplication) auth.getApplication()).isSeatLogin);
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void zonesShowForDaysUpToTheBookingDateLimitOnly() throws Exception {
        Activity view1 = seatScreen("s1001", "elearn1001");
        view1.findViewById(R.id.btn2).performClick();
        Activity zone = Campus.next(pick(Campus.next(view1).findViewById(R.id.listView), "圖書館4樓自習室"));
        // bookdatelimit is stored as eight digits in year-month-day order, which BASIC_ISO_DATE
        // parses.
        LocalDate limit = LocalDate.parse(((MyApplication) zone.getApplication()).systemInfo.get("bookdatelimit"), DateTimeFormatter.BASIC_ISO_DATE);
        // One day past the limit hides the zone list; the limit day itself shows it.
        day(zone, limit.plusDays(1));
        assertEquals(View.INVISIBLE, zone.findViewById(R.id.listView).getVisibility());
        day(zone, limit);
        assertEquals(View.VISIBLE, zone.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void theOlderSeatListsStartFromAnIntentAndOpenTheTimeSlots() throws Exception {
        Activity view1 = seatScreen("s1001", "elearn1001");
        // Eight-digit form, matching the date part of seatInfo.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Activity old2 = Campus.start(new Intent(view1, SeatBookingView2L3SeatActivity.class)
                .putExtra("title", "校友會館2樓閱覽室").putExtra("zoneid", "ALUA").putExtra("bookdate", today));
        ListView list2 = old2.findViewById(R.id.listView);
        // Rows appear as child views only once loaded, so the wait counts children rather than
        // items.
        Campus.waitFor(() -> list2.getChildCount() == 2);
        Button a01 = list2.getChildAt(0).findViewById(R.id.btn1);
        assertEquals("A01\n全天可預約", a01.getText().toString());
        a01.performClick();
        // For zoneid ALUA and seat A01, seatInfo is "ALUAA01-A01-None-" followed by the date.
        assertEquals("ALUAA01-A01-None-" + today, shadowOf(old2).getNextStartedActivity().getStringExtra("seatInfo"));

        // This screen takes its seats from the serverDataList extra, not from a load.
        ArrayList<HashMap<String, String>> free = new ArrayList<>();
        free.add(new HashMap<>(Map.of("locationname", "校友會館2樓閱覽室", "zonename", "C區", "seatid", "ALUCC03", "seatname", "C03")));
        Activity old5 = Campus.start(new Intent(view1, SeatBookingView5L3SeatActivity.class).putExtra("serverDataList", free)
                .putExtra("locationname", "校友會館2樓閱覽室").putExtra("zonename", "C區").putExtra("bookdate", today));
        ListView list5 = old5.findViewById(R.id.listView);
        Campus.waitFor(() -> list5.getChildCount() == 1);
        list5.getChildAt(0).findViewById(R.id.btn1).performClick();
        // Built from seatid, seatname and date: "ALUCC03-C03-" followed by the date.
        assertEquals("ALUCC03-C03-" + today, shadowOf(old5).getNextStartedActivity().getStringExtra("seatInfo"));
    }

    /** Logs in on the seat module's own launcher entry; returns the seat screen (my bookings). */
    private static Activity seatScreen(String account, String password) throws Exception {
        Activity auth = Campus.launcher("AuthorizationSeatActivity");
        ((EditText) auth.findViewById(R.id.edit1)).setText(account);
        ((EditText) auth.findViewById(R.id.edit2)).setText(password);
        auth.findViewById(R.id.btn).performClick();
        Activity view1 = Campus.next(auth);
        assertTrue(view1 instanceof SeatBookingView1Activity);
        return view1;
    }

    /** Book a seat: the library, a day, a zone, a seat; returns the time slots of the seat. */
    private Activity timeSlots(Activity view1, String zone, String seat, LocalDate date) throws Exception {
        view1.findViewById(R.id.btn2).performClick();
        view2 = Campus.next(view1);
        Activity zones = Campus.next(pick(view2.findViewById(R.id.listView), "圖書館4樓自習室"));
        day(zones, date);
        seatMap = Campus.next(pick(zones.findViewById(R.id.listView), zone));
        return Campus.next(seat(seatMap, seat));
    }

    /** Taps a day in the calendar, moving on a month until it shows. */
    private static void day(Activity activity, LocalDate date) {
        GridView grid = activity.findViewById(R.id.gridview);
        // dayString holds the month shown, as LocalDate.toString text (year-month-day with
        // dashes), so a later date pages forward.
        while (!CalendarAdapter.dayString.contains(date.toString())) {
            activity.findViewById(R.id.next).performClick();
        }
        int position = CalendarAdapter.dayString.indexOf(date.toString());
        // The click gets the cell's own view from the adapter, matching what a real tap would
        // pass.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Taps the row of a list that shows this text, once the list has loaded; returns its screen. */
    private static Activity pick(ListView list, String text) throws Exception {
        // Only the first row whose text contains the given text is tapped. If none matches,
        // nothing is tapped, yet the list's screen is still returned.
        Campus.waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(text)) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        return (Activity) list.getContext();
    }

    /** Taps a seat of the seat map; returns the map. */
    private static Activity seat(Activity map, String name) throws Exception {
        // Seats are matched by exact text, and every button that matches is clicked.
        ViewGroup seats = map.findViewById(R.id.seatBtnRy);
        Campus.waitFor(() -> seats.getChildCount() > 0);
        for (int i = 0; i < seats.getChildCount(); i++) {
            if (((Button) seats.getChildAt(i)).getText().toString().equals(name)) {
                seats.getChildAt(i).performClick();
            }
        }
        return map;
    }

    /** The time slot box at this index (two a row on a phone). */
    private static CheckBox slot(Activity time, int index) throws Exception {
        ListView list = time.findViewById(R.id.listView);
        // Two boxes per row, so index 3 is row 1, btn2; the wait needs row index/2 to exist.
        Campus.waitFor(() -> list.getChildCount() > index / 2);
        return list.getChildAt(index / 2).findViewById(index % 2 == 0 ? R.id.btn1 : R.id.btn2);
    }

    private static String row(ListView list) {
        // Only the first item; its toString holds every field of the row.
        return list.getItemAtPosition(0).toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
