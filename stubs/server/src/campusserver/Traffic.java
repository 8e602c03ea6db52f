/*
 * Replacement campus server, traffic, bus, bike and safety: the traffic and parking pages, the bus
 * routes and, from each direction's timetable and the server's clock, when the next bus reaches
 * each stop; the bike stations, the safety list and the hospital pages.
 */
package campusserver;

import java.time.Clock;
import java.time.LocalTime;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.route;

public final class Traffic {
    /** The clock that the arrival times are computed from. */
    public static Clock clock = Clock.systemDefaultZone();

    static void register() throws Exception {
        JSONObject traffic = data("traffic");
        JSONArray bus = traffic.getJSONArray("bus");
        route("/app/traffic_data", r -> items(traffic.getJSONArray("traffic")));
        route("/app/bike_data", r -> items(traffic.getJSONArray("bike")));
        route("/app/security_data", r -> items(traffic.getJSONArray("safety")));
        route("/app/active_bus", r -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < bus.length(); i++) {
                for (String goBack : new String[] {"go", "bk"}) {
                    JSONObject line = bus.getJSONObject(i), way = line.getJSONObject(goBack);
                    list.put(new JSONObject().put("name", line.getString("name")).put("goBack", goBack)
                            .put("nickname", line.getString("nickname")).put("enickname", line.getString("enickname"))
                            .put("fromTo", way.getString("fromTo")).put("efromTo", way.getString("efromTo")));
                }
            }
            return items(list);
        });
        route("/app/bus_stop", r -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < bus.length(); i++) {
                JSONObject way = bus.getJSONObject(i).optJSONObject(r.param("goBack"));
                if (bus.getJSONObject(i).getString("name").equals(r.param("id")) && way != null) {
                    JSONArray stops = way.getJSONArray("stops");
                    for (int j = 0; j < stops.length(); j++) {
                        JSONArray stop = stops.getJSONArray(j);
                        list.put(new JSONObject().put("name", stop.getString(0)).put("latitude", stop.getString(1))
                                .put("longitude", stop.getString(2)).put("voiceNo", r.param("id") + "-" + r.param("goBack") + "-" + j)
                                .put("time", arrival(way, stop.getInt(3))));
                    }
                }
            }
            return items(list);
        });
        JSONObject pages = traffic.getJSONObject("pages");
        for (Iterator<String> paths = pages.keys(); paths.hasNext();) {
            String path = paths.next();
            route(path, r -> pages.getString(path));
        }
    }

    /**
     * The next bus at a stop that buses reach `offset` minutes after they leave: "0" to "3" when it
     * comes within that many minutes, else the clock time it comes at (the first one of the next day
     * after the last bus).
     */
    static String arrival(JSONObject way, int offset) throws Exception {
        int now = LocalTime.now(clock).toSecondOfDay() / 60;
        int first = LocalTime.parse(way.getString("first")).toSecondOfDay() / 60 + offset;
        int last = LocalTime.parse(way.getString("last")).toSecondOfDay() / 60 + offset;
        int every = way.getInt("every");
        int next = now <= first ? first : first + (now - first + every - 1) / every * every;
        if (next > last) {
            next = first + 24 * 60;
        }
        return next - now <= 3 ? String.valueOf(next - now) : LocalTime.of(next / 60 % 24, next % 60).toString();
    }
}
