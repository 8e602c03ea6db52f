/*
 * Replacement campus server, start path and login: system data, main page layout and its images,
 * version, device registration, beacons, and the users with the login tokens that they are issued.
 */
package campusserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class Core {
    /** Devices registered through URL_UPDATEMACHINE, by push token. */
    public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static JSONObject users;

    static void register() throws Exception {
        JSONObject core = data("core");
        users = new JSONObject();
        JSONArray list = data("users").getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        route("/app/system_data", r -> items(core.getJSONArray("system")));
        route("/app/layout_data", r -> items(core.getJSONArray("layout")));
        route("/app/version", r -> items(core.getString("version")));
        route("/app/beacon_info", r -> items(core.getJSONArray("beacons")));
        route("/image/", r -> CampusServer.file(CampusServer.DATA.resolve("image").resolve(r.rest)));
        route("/app/updatemachine", r -> {
            devices.put(r.param("t"), Map.copyOf(r.params));
            return result("1");
        });
        route("/app/outh_checktoken", r -> result(r.user() != null ? "true" : "false"));
        route("/app/verify", r -> {
            JSONObject user = users.optJSONObject(decrypt(r.param("id")));
            if (user == null || !user.getString("password").equals(decrypt(r.param("pw")))) {
                return result("false");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getString("id"));
            return items(new JSONObject().put("userType", user.getString("userType"))
                    .put("userName", user.getString("userName")).put("token", token)
                    .put("actSeq", user.optString("actSeq")));
        });
        route("/app/outh_logout", r -> {
            String auth = r.headers.get("authorization");
            boolean known = auth != null && tokens.remove(auth.replaceFirst("^Bearer ", "")) != null;
            return result(known ? "true" : "false");
        });
    }

    /** The user id that a token was issued to, or null. */
    public static String userOfToken(String token) {
        return tokens.get(token);
    }

    /** A user of data/users.json. */
    public static JSONObject user(String id) {
        return users.optJSONObject(id);
    }

    /** Reads a field that the app sent through EncodeTool.encrypt (AES with the shared key). */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("belmelin-act-key".getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
