/*
 * Replacement campus server, main-page services (news, about the school, calendar, questionnaires, apps, web pages).
 * Everything is read from data/services.json; the web pages that the app's WebViews load are plain HTML made from it.
 */
package campusserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.route;

public final class Services {
    /** News, newest first; the categories 0/1, 2/3 and 4/5 are the types f=1, 2 and 4. */
    public static JSONArray news;
    /** Academic calendar events, each from start to end (yyyy-MM-dd). */
    public static JSONArray calendar;
    /** Questionnaire answers sent from the questionnaire page, by questionnaire id and answerer. */
    public static final Map<String, Map<String, String>> answers = new ConcurrentHashMap<>();

    static void register() throws Exception {
        JSONObject services = data("services");
        news = services.getJSONArray("news");
        calendar = services.getJSONArray("calendar");
        JSONArray questionnaires = services.getJSONArray("questionnaires");
        route("/app/news", r -> {
            int type = Integer.parseInt(r.param("f")) / 2, size = Integer.parseInt(r.param("s"));
            int from = (Integer.parseInt(r.param("p")) - 1) * size;
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                if (Integer.parseInt(item.getString("category")) / 2 == type) {
                    list.add(item);
                }
            }
            JSONArray page = new JSONArray();
            for (int i = from; i < Math.min(from + size, list.size()); i++) {
                JSONObject item = list.get(i);
                page.put(new JSONObject().put("serialNo", item.getString("serialNo")).put("title", item.getString("title"))
                        .put("category", item.getString("category")).put("dateTime", item.getString("dateTime"))
                        .put("url", "https://mbms.campus.example/newspage/" + item.getString("serialNo")));
            }
            return items(page);
        });
        route("/newspage/", r -> {
            for (int i = 0; i < news.length(); i++) {
                JSONObject item = news.getJSONObject(i);
                if (item.getString("serialNo").equals(r.rest)) {
                    return page(item.getString("title"), "<p>" + item.getString("dateTime") + "</p><p>"
                            + item.optString("content") + "</p>");
                }
            }
            return new CampusServer.Reply(404, "text/plain", new byte[0]);
        });
        route("/app/about_school", r -> items(services.getJSONArray("about")));
        route("/app/calendar", r -> {
            String date = r.param("d");
            JSONArray found = new JSONArray();
            for (int i = 0; i < calendar.length(); i++) {
                JSONObject event = calendar.getJSONObject(i);
                if (event.getString("start").compareTo(date) <= 0 && event.getString("end").compareTo(date) >= 0) {
                    found.put(event);
                }
            }
            return items(found);
        });
        route("/app/calendar_search", r -> {
            String key = r.param("k").trim().toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            for (int i = 0; i < calendar.length() && !key.isEmpty(); i++) {
                JSONObject event = calendar.getJSONObject(i);
                String text = event.getString("title") + " " + event.getString("etitle") + " "
                        + event.getString("info") + " " + event.getString("einfo");
                if (text.toLowerCase(Locale.ROOT).contains(key)) {
                    found.put(event);
                }
            }
            return items(found);
        });
        route("/app/questionnaire", r -> items(questionnaires));
        route("/AppQ/readQuestion.action", r -> {
            for (int i = 0; i < questionnaires.length(); i++) {
                JSONObject q = questionnaires.getJSONObject(i);
                if (!q.getString("questionnaireID").equals(r.param("qid"))) {
                    continue;
                }
                if ("no".equals(q.getString("anonymous")) && Core.user(r.param("answerer")) == null) {
                    return page(q.getString("questionnaireName"), "<p>記名問卷,請先登入</p>");
                }
                JSONArray questions = q.getJSONArray("questions");
                if ("POST".equals(r.method)) {
                    answers.put(q.getString("questionnaireID") + "/" + r.param("answerer"), Map.copyOf(r.params));
                    return page(q.getString("questionnaireName"), "<p>已送出,謝謝填答</p>");
                }
                StringBuilder body = new StringBuilder("<form method=\"post\">");
                for (int j = 0; j < questions.length(); j++) {
                    body.append("<p>").append(j + 1).append(". ").append(questions.getString(j))
                            .append("</p><textarea name=\"a").append(j + 1).append("\"></textarea>");
                }
                return page(q.getString("questionnaireName"), body.append("<input type=\"submit\"></form>").toString());
            }
            return new CampusServer.Reply(404, "text/plain", new byte[0]);
        });
        route("/app/goodsoft", r -> {
            JSONArray apps = services.getJSONArray("apps"), found = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONArray platforms = apps.getJSONObject(i).getJSONArray("pf");
                for (int j = 0; j < platforms.length(); j++) {
                    if (platforms.getString(j).equals(r.param("pf"))) {
                        found.put(apps.getJSONObject(i));
                    }
                }
            }
            return items(found);
        });
        route("/sms/sms.php", r -> {
            JSONObject user = Core.user(r.param("username"));
            if (user == null || !user.getString("password").equals(r.param("password"))) {
                return page("校園訊息", "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                        + "<input type=\"submit\"></form>");
            }
            JSONArray messages = services.getJSONObject("messages").optJSONArray(user.getString("userType"));
            StringBuilder body = new StringBuilder("<p>" + user.getString("userName") + "</p><ul>");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                body.append("<li>").append(messages.getString(i)).append("</li>");
            }
            return page("校園訊息", body.append("</ul>").toString());
        });
        route("/toread/opac.m/", r -> {
            String key = r.param("q").trim();
            JSONArray books = services.getJSONArray("books");
            StringBuilder body = new StringBuilder("<form><input name=\"q\"><input type=\"submit\"></form><ul>");
            for (int i = 0; i < books.length() && !key.isEmpty(); i++) {
                if (books.getString(i).contains(key)) {
                    body.append("<li>").append(books.getString(i)).append("</li>");
                }
            }
            return page("圖書館", body.append("</ul>").toString());
        });
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "</body></html>";
    }
}
