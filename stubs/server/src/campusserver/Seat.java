/*
 * Replacement campus server, seat booking: the /booking/APPAPI/*.aspx calls of the booking service,
 * one store behind all of its host names. The device account, the users with their passwords,
 * locations, zones, seats, time segments, demerits and blacklist come from data/seat.json; the
 * device sessions (sid), user logins (authid) and bookings are kept in memory. A time segment is
 * the hour that it starts.
 */
package campusserver;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.route;

public final class Seat {
    private static final Set<String> sids = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Seats by seatid (zoneid + seat name), each with its location and zone names. */
    private static final Map<String, JSONObject> seats = new LinkedHashMap<>();
    private static final List<JSONObject> bookings = new ArrayList<>();
    private static JSONObject data;
    private static JSONArray timesegs;

    static void register() throws Exception {
        data = data("seat");
        timesegs = data.getJSONArray("timesegs");
        JSONArray locations = data.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONArray zones = locations.getJSONObject(i).getJSONArray("zones");
            for (int j = 0; j < zones.length(); j++) {
                JSONObject zone = zones.getJSONObject(j);
                for (int k = 0; k < zone.getJSONArray("seats").length(); k++) {
                    String name = zone.getJSONArray("seats").getString(k);
                    seats.put(zone.getString("zoneid") + name, new JSONObject().put("seatid", zone.getString("zoneid") + name)
                            .put("seatname", name).put("zoneid", zone.getString("zoneid")).put("zonename", zone.getString("zonename"))
                            .put("locationname", locations.getJSONObject(i).getString("locationname")));
                }
            }
        }
        route("/booking/APPAPI/DeviceAuth.aspx", r -> {
            JSONObject device = data.getJSONObject("device");
            if (!device.getString("account").equals(r.param("account")) || !device.getString("password").equals(r.param("password"))) {
                return res("0", "裝置驗證失敗", new JSONArray());
            }
            String sid = UUID.randomUUID().toString();
            sids.add(sid);
            return res("1", "裝置驗證成功", new JSONArray().put(new JSONObject().put("sid", sid)));
        });
        api("UserAuth", r -> {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("account").equals(r.param("account")) && user.getString("password").equals(r.param("password"))) {
                    String authid = UUID.randomUUID().toString();
                    accounts.put(authid, user.getString("account"));
                    return res("1", "登入成功", new JSONArray().put(new JSONObject().put("authid", authid).put("account", user.getString("account"))));
                }
            }
            return res("0", "帳號或密碼錯誤", new JSONArray());
        });
        api("GetSysParams", r -> {
            JSONObject system = data.getJSONObject("system");
            return res("1", "", new JSONArray().put(new JSONObject().put("bookdatelimit", day(system.getInt("bookdays")))
                    .put("defbookshour", system.getString("defbookshour")).put("defbookehour", system.getString("defbookehour"))));
        });
        api("GetLocationInfo", r -> {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < locations.length(); i++) {
                rows.put(new JSONObject().put("locationid", locations.getJSONObject(i).getString("locationid"))
                        .put("locationname", locations.getJSONObject(i).getString("locationname")));
            }
            return res("1", "", rows);
        });
        api("GetZoneInfo", r -> {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < locations.length(); i++) {
                if (locations.getJSONObject(i).getString("locationid").equals(r.param("locationid"))) {
                    JSONArray zones = locations.getJSONObject(i).getJSONArray("zones");
                    for (int j = 0; j < zones.length(); j++) {
                        rows.put(new JSONObject().put("zoneid", zones.getJSONObject(j).getString("zoneid"))
                                .put("zonename", zones.getJSONObject(j).getString("zonename")));
                    }
                }
            }
            return res("1", "", rows);
        });
        api("GetSeatInfo", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject seat : seats.values()) {
                if (seat.getString("zoneid").equals(r.param("zoneid"))) {
                    Set<String> taken = taken(seat.getString("seatid"), r.param("bookdate"));
                    String state = taken.isEmpty() ? "None" : taken.size() == timesegs.length() ? "Full"
                            : r.param("bookdate").equals(day(0)) && taken.contains(String.valueOf(LocalTime.now().getHour())) ? "InUse" : "Have";
                    rows.put(new JSONObject().put("seatid", seat.getString("seatid")).put("seatname", seat.getString("seatname")).put("state", state));
                }
            }
            return res("1", "", rows);
        });
        api("GetBookTimeSeg", r -> {
            Set<String> taken = taken(r.param("seatid"), r.param("bookdate"));
            JSONArray rows = new JSONArray();
            for (int i = 0; i < timesegs.length(); i++) {
                JSONObject seg = timesegs.getJSONObject(i);
                rows.put(new JSONObject().put("timeseg", seg.getString("timeseg")).put("stateinfo", seg.getString("stateinfo"))
                        .put("state", taken.contains(seg.getString("timeseg")) ? "0" : "1"));
            }
            return res("1", "", rows);
        });
        api("BookSeatQuery", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject seat : seats.values()) {
                Set<String> taken = taken(seat.getString("seatid"), r.param("bookdate"));
                for (int i = 0; i < timesegs.length(); i++) {
                    String seg = timesegs.getJSONObject(i).getString("timeseg");
                    if (!taken.contains(seg) && Integer.parseInt(seg) >= Integer.parseInt(r.param("shour"))
                            && Integer.parseInt(seg) < Integer.parseInt(r.param("ehour"))) {
                        rows.put(new JSONObject().put("locationname", seat.getString("locationname")).put("zonename", seat.getString("zonename"))
                                .put("seatid", seat.getString("seatid")).put("seatname", seat.getString("seatname")));
                        break;
                    }
                }
            }
            return res("1", "", rows);
        });
        api("BookAdd", r -> {
            String account = accounts.get(r.param("authid"));
            String bookdate = r.param("bookdate");
            if (account == null) {
                return res("0", "請重新登入", new JSONArray());
            }
            if (bookdate.compareTo(day(0)) < 0 || bookdate.compareTo(day(data.getJSONObject("system").getInt("bookdays"))) > 0) {
                return res("0", "預約日期超出可預約範圍", new JSONArray());
            }
            JSONArray blacklist = data.getJSONArray("blacklist");
            for (int i = 0; i < blacklist.length(); i++) {
                JSONObject b = blacklist.getJSONObject(i);
                if (b.getString("account").equals(account) && bookdate.compareTo(b.getString("blacksdate").replace("/", "")) >= 0
                        && bookdate.compareTo(b.getString("blackedate").replace("/", "")) <= 0) {
                    return res("0", "黑名單管制期間(" + b.getString("blacksdate") + "~" + b.getString("blackedate") + ")，無法預約", new JSONArray());
                }
            }
            synchronized (bookings) {
                Set<String> taken = taken(r.param("seatid"), bookdate);
                JSONArray booktime = new JSONArray();
                for (String seg : r.param("booktime").split(",")) {
                    if (taken.contains(seg)) {
                        return res("0", "座位" + seats.get(r.param("seatid")).getString("seatname") + " " + label(seg) + " 已被預約", new JSONArray());
                    }
                    booktime.put(seg);
                }
                JSONObject booking = new JSONObject().put("bookid", String.valueOf(bookings.size() + 1)).put("account", account)
                        .put("seatid", r.param("seatid")).put("bookdate", bookdate).put("booktime", booktime).put("status", "booked");
                bookings.add(booking);
                return res("1", "預約成功", new JSONArray());
            }
        });
        api("GetBookInfo", r -> {
            JSONArray rows = new JSONArray();
            synchronized (bookings) {
                for (JSONObject b : bookings) {
                    if (b.getString("account").equals(accounts.get(r.param("authid")))) {
                        JSONObject seat = seats.get(b.getString("seatid"));
                        String[] state = state(b);
                        StringBuilder hours = new StringBuilder();
                        for (String seg : hours(b)) {
                            hours.append(hours.length() == 0 ? "" : ",").append(label(seg));
                        }
                        rows.put(new JSONObject().put("bookid", b.getString("bookid")).put("locationname", seat.getString("locationname"))
                                .put("zonename", seat.getString("zonename")).put("seatname", seat.getString("seatname"))
                                .put("bookdate", b.getString("bookdate")).put("strbookhours", hours.toString())
                                .put("statusname", state[0]).put("editmode", state[1]));
                    }
                }
            }
            return res("1", "", rows);
        });
        api("BookCancel", r -> {
            synchronized (bookings) {
                for (JSONObject b : bookings) {
                    if (b.getString("bookid").equals(r.param("bookid")) && b.getString("account").equals(accounts.get(r.param("authid")))) {
                        if (!state(b)[1].equals(r.param("editmode"))) {
                            return res("0", r.param("editmode").equals("checkout") ? "此預約不在使用中，無法提前簽退" : "此預約已開始或已結束，無法取消", new JSONArray());
                        }
                        if (r.param("editmode").equals("cancel")) {
                            b.put("status", "cancelled");
                            return res("1", "已取消預約", new JSONArray());
                        }
                        // checking out gives back the hours after the current one
                        JSONArray kept = new JSONArray();
                        for (String seg : hours(b)) {
                            if (Integer.parseInt(seg) <= LocalTime.now().getHour()) {
                                kept.put(seg);
                            }
                        }
                        b.put("booktime", kept).put("status", "checkedout");
                        return res("1", "已提前簽退", new JSONArray());
                    }
                }
            }
            return res("0", "查無此預約", new JSONArray());
        });
        api("GetDemeritList", r -> {
            JSONArray rows = new JSONArray();
            JSONArray demerits = data.getJSONArray("demerits");
            for (int i = 0; i < demerits.length(); i++) {
                JSONObject d = demerits.getJSONObject(i);
                if (d.getString("account").equals(accounts.get(r.param("authid")))) {
                    JSONObject seat = seats.get(d.getString("seatid"));
                    rows.put(new JSONObject().put("locationname", seat.getString("locationname")).put("zonename", seat.getString("zonename"))
                            .put("seatname", seat.getString("seatname")).put("mdate", d.getString("mdate")));
                }
            }
            return res("1", "", rows);
        });
        api("GetBlackList", r -> {
            JSONArray rows = new JSONArray();
            JSONArray blacklist = data.getJSONArray("blacklist");
            for (int i = 0; i < blacklist.length(); i++) {
                JSONObject b = blacklist.getJSONObject(i);
                if (b.getString("account").equals(accounts.get(r.param("authid")))) {
                    rows.put(new JSONObject().put("blacksdate", b.getString("blacksdate")).put("blackedate", b.getString("blackedate"))
                            .put("mdate", b.getString("mdate")));
                }
            }
            return res("1", "", rows);
        });
    }

    /** A call of a device that DeviceAuth let in. */
    private static void api(String name, CampusServer.Handler handler) {
        route("/booking/APPAPI/" + name + ".aspx", r -> sids.contains(r.param("sid")) ? handler.handle(r)
                : res("0", "裝置未授權", new JSONArray()));
    }

    private static JSONObject res(String rescode, String resmsg, JSONArray resdata) throws Exception {
        return new JSONObject().put("rescode", rescode).put("resmsg", resmsg).put("resdata", resdata);
    }

    /** yyyyMMdd of today plus some days. */
    private static String day(int plus) {
        return LocalDate.now().plusDays(plus).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static String label(String seg) throws Exception {
        for (int i = 0; i < timesegs.length(); i++) {
            if (timesegs.getJSONObject(i).getString("timeseg").equals(seg)) {
                return timesegs.getJSONObject(i).getString("stateinfo");
            }
        }
        return seg;
    }

    /** The time segments of a booking, in the order of the day. */
    private static List<String> hours(JSONObject booking) throws Exception {
        List<String> hours = new ArrayList<>();
        for (int i = 0; i < booking.getJSONArray("booktime").length(); i++) {
            hours.add(booking.getJSONArray("booktime").getString(i));
        }
        hours.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return hours;
    }

    /** The time segments of a seat on a day that bookings hold. */
    private static Set<String> taken(String seatid, String bookdate) throws Exception {
        Set<String> taken = new HashSet<>();
        synchronized (bookings) {
            for (JSONObject b : bookings) {
                if (b.getString("seatid").equals(seatid) && b.getString("bookdate").equals(bookdate) && !b.getString("status").equals("cancelled")) {
                    taken.addAll(hours(b));
                }
            }
        }
        return taken;
    }

    /** Status name and edit mode of a booking now: booked (cancel), in use (checkout), else none. */
    private static String[] state(JSONObject booking) throws Exception {
        List<String> hours = hours(booking);
        String today = day(0);
        int now = LocalTime.now().getHour();
        if (booking.getString("status").equals("cancelled")) {
            return new String[] {"已取消", "none"};
        } else if (booking.getString("status").equals("checkedout")) {
            return new String[] {"已簽退", "none"};
        } else if (booking.getString("bookdate").compareTo(today) < 0
                || booking.getString("bookdate").equals(today) && Integer.parseInt(hours.get(hours.size() - 1)) < now) {
            return new String[] {"已結束", "none"};
        } else if (booking.getString("bookdate").equals(today) && Integer.parseInt(hours.get(0)) <= now) {
            return new String[] {"使用中", "checkout"};
        }
        return new String[] {"已預約", "cancel"};
    }
}
