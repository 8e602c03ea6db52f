/*
 * Replacement campus server, places guide and its logs: the places of data/places.json
 * (URL_POI; their pictures are under data/image) and the logs that the place page sends, a visit
 * (cdLogStore: uuid, brandid) and an offer looked at (cdLogBenefit: uuid, brandid, benefitid),
 * kept for the places and offers that the data holds.
 */
package campusserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class Places {
    /** The logs as the app sent them, in order. */
    public static final List<Map<String, String>> storeLog = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> benefitLog = new CopyOnWriteArrayList<>();

    static void register() throws Exception {
        JSONArray places = data("places").getJSONArray("places");
        route("/app/poi", r -> items(places));
        route("/AppWS/ws/cdLogStore", r -> log(storeLog, place(places, r.param("brandid")) != null, r));
        route("/AppWS/ws/cdLogBenefit", r -> {
            JSONObject place = place(places, r.param("brandid"));
            JSONArray offers = place == null ? new JSONArray() : place.optJSONArray("benefitList");
            boolean known = false;
            for (int i = 0; offers != null && i < offers.length(); i++) {
                known |= offers.getJSONObject(i).getString("pid").equals(r.param("benefitid"));
            }
            return log(benefitLog, known, r);
        });
    }

    private static JSONObject place(JSONArray places, String serialNo) throws Exception {
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).optString("serialNo").equals(serialNo)) {
                return places.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject log(List<Map<String, String>> log, boolean known, CampusServer.Request r) throws Exception {
        if (known) {
            log.add(Map.copyOf(r.params));
        }
        return result(known ? "true" : "false");
    }
}
