/*
 * Replacement campus server, interactive response system: question pools, exams and answer-sheet
 * hours (data/irs.json), the questions that teachers push, the students' answers, their questions
 * to the teacher with the replies, and the MQTT messages that the back end publishes. The broker
 * is Debian's mosquitto on port 1883, started here when nothing listens there yet.
 */
package campusserver;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class Irs {
    /** The pushed questions: questionId, classId, teafno, questionType, end, question (as sent), source, answers by user. */
    public static final List<JSONObject> questions = new CopyOnWriteArrayList<>();
    /** Students' questions to their teachers, with the replies, as the teacher's list shows them. */
    public static final List<JSONObject> asks = new CopyOnWriteArrayList<>();
    /** Class logins, answer sheets and abnormal reports (1 time up, 2 left the screen) as the app sent them. */
    public static final List<Map<String, String>> logins = new CopyOnWriteArrayList<>(),
            papers = new CopyOnWriteArrayList<>(), reports = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private static final Map<String, String> webLogins = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static JSONObject irs;
    private static JSONArray courses;
    private static MqttClient mqtt;

    static void register() throws Exception {
        irs = data("irs");
        courses = data("courses").getJSONArray("courses");
        broker();
        route("/app/irs_stu_applogin", r -> log(logins, r));
        route("/app/irs_stu_abnormal", r -> log(reports, r));
        route("/app/irs_paperfill", r -> log(papers, r));
        route("/app/irs_current", r -> {
            JSONObject c = course(r.param("classid"));
            long now = System.currentTimeMillis();
            JSONObject items = new JSONObject().put("status", "0").put("endTime", "")
                    .put("currentServerTime", time("yyyyMMddHHmmss", now)).put("secno", "");
            if (c == null || !c.getString("teafno").equals(r.param("teacherno"))
                    || !MyCampus.of(courses, r.param("stuno")).contains(c) && !r.param("stuno").equals("t" + c.getString("teafno"))) {
                return result("false").put("reason", "您不在此課程的名單中").put("items", items.put("status", "1"));
            }
            String hms = time("HHmmss", now);
            for (JSONObject paper : list(irs.getJSONArray("papers"))) {
                if (paper.getString("classId").equals(c.getString("classId")) && hms.compareTo(paper.getString("from")) >= 0
                        && hms.compareTo(paper.getString("to")) <= 0) {
                    return items(items.put("endTime", time("yyyyMMdd", now) + paper.getString("to"))
                            .put("secno", paper.getString("secno"))).put("reason", "");
                }
            }
            return result("false").put("reason", "目前沒有多題連答").put("items", items);
        });
        route("/app/irs_stu_current_qu", r -> {
            JSONObject open = null;
            for (JSONObject q : questions) {
                if (q.getString("classId").equals(r.param("cono")) && q.getString("teafno").equals(r.param("teafno"))
                        && q.getLong("end") > System.currentTimeMillis()) {
                    open = q;
                }
            }
            if (open == null) {
                return result("false").put("reason", "目前沒有進行中的題目");
            }
            String type = open.getString("questionType");
            return items(new JSONObject().put("quType", type).put("99".equals(type) ? "examData" : "quData",
                    open.getJSONObject("question"))).put("reason", "");
        });
        route("/app/irs_mqttsend", r -> {
            JSONObject msg = new JSONObject(r.param("msg"));
            publish(r.param("topic"), r.param("msg"));
            JSONObject q = question(r.param("quid"));
            if ("1".equals(msg.optString("msgType")) && q != null) {
                q.getJSONObject("answers").put(msg.getString("userId"), msg.put("ansTime", time("yyyy/MM/dd HH:mm", System.currentTimeMillis())));
                publish("ansSuccess", new JSONObject().put("msgType", "4").put("userId", msg.getString("userId")).toString());
                publish(r.param("topic"), counts(q).toString());
            } else if ("3".equals(msg.optString("msgType"))) {
                String user = msg.getString("userId");
                asks.add(new JSONObject().put("pid", String.valueOf(ids.incrementAndGet()))
                        .put("askTime", time("yyyy/MM/dd HH:mm", System.currentTimeMillis()))
                        .put("userDesc", msg.getString("userName") + ("000000000".equals(user) ? "" : "(" + user + ")"))
                        .put("askDesc", msg.getString("content")).put("replied", "false").put("replyContent", "")
                        .put("imgPath", "").put("publicFlag", "false").put("classId", msg.getString("class_id"))
                        .put("teafno", msg.getString("teacherno")).put("userId", user));
            }
            return result("true");
        });
        route("/app/irs_stu_class", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : MyCampus.of(courses, r.param("stuno"))) {
                list.put(new JSONObject().put("cono", c.getString("classId")).put("chineseco", c.getString("className"))
                        .put("englishco", c.getString("englishco")));
            }
            return items(list);
        });
        route("/app/irs_stu_qalist", r -> {
            JSONArray list = new JSONArray();
            for (int i = questions.size() - 1; i >= 0; i--) {
                JSONObject q = questions.get(i), a = q.getJSONObject("answers").optJSONObject(r.param("stuno"));
                if (a != null && q.getString("classId").equals(r.param("cono"))) {
                    JSONObject source = q.optJSONObject("source"), row = teacher(new JSONObject(), q.getString("classId"))
                            .put("questionType", q.getString("questionType")).put("questionId", q.getString("questionId"))
                            .put("ansTime", a.getString("ansTime")).put("myAnswer", a.optString("answer"))
                            .put("description", q.getJSONObject("question").optString("description")).put("imgPath", "");
                    if (source != null && source.has("optionList")) {
                        row.put("optionList", source.getJSONArray("optionList"));
                    }
                    list.put(source == null ? row : row.put("imgPath", source.optString("imgPath")).put("stdAnswer", source.optString("stdAnswer")));
                }
            }
            return items(list);
        });
        route("/app/irs_stu_exam_detail", r -> {
            JSONObject q = question(r.param("quid")), a = q == null ? null : q.getJSONObject("answers").optJSONObject(r.param("stuno"));
            if (a == null || !"99".equals(q.getString("questionType"))) {
                return result("false");
            }
            return items(teacher(marked(q, a), q.getString("classId")).put("ansTime", a.getString("ansTime"))
                    .put("description", q.getJSONObject("source").getString("description")));
        });
        route("/app/irs_stu_asklist", r -> {
            JSONArray list = new JSONArray();
            for (int i = asks.size() - 1; i >= 0; i--) {
                JSONObject ask = asks.get(i);
                if (ask.getString("classId").equals(r.param("cono"))
                        && (ask.getString("userId").equals(r.param("stuno")) || "true".equals(ask.getString("publicFlag")))) {
                    list.put(teacher(new JSONObject(ask.toString()), ask.getString("classId")));
                }
            }
            return items(list);
        });
        route("/app/irs_ta_bt_classroom", r -> {
            JSONObject c = course(r.param("cono"));
            return result("true").put("items", c == null ? "" : c.getString("classRoom"));
        });
        route("/app/irs_ta_seq_list", r -> {
            JSONObject c = course(r.param("classid"));
            JSONArray names = new JSONArray(), students = c == null ? new JSONArray() : c.getJSONArray("students");
            for (int i = 0; i < students.length(); i++) {
                names.put(students.getString(i) + " " + Core.user(students.getString(i)).getString("userName"));
            }
            JSONArray list = new JSONArray().put(new JSONObject().put("seqno", "all").put("seqDesc", "全部").put("stuList", names));
            return items(c == null ? list : list.put(new JSONObject().put("seqno", c.getString("seqno"))
                    .put("seqDesc", c.getString("className") + " " + c.getString("seqno")).put("stuList", names)));
        });
        route("/app/irs_ta_pool_type_list", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject type : list(irs.getJSONArray("types"))) {
                if (type.optString("classId", r.param("classid")).equals(r.param("classid"))) {
                    list.put(type);
                }
            }
            return items(list);
        });
        CampusServer.Handler pool = r -> {
            JSONArray list = new JSONArray();
            for (JSONObject q : list(irs.getJSONArray("questions"))) {
                if (q.getString("typeCode").equals(r.param("pooltype"))) {
                    list.put(q);
                }
            }
            return items(list);
        };
        route("/app/irs_ta_pool_public", pool);
        route("/app/irs_ta_pool_normal", pool);
        route("/app/irs_ta_ex_pool_list", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject exam : list(irs.getJSONArray("exams"))) {
                if (exam.getString("classId").equals(r.param("classid"))) {
                    int score = 0;
                    for (int i = 0; i < exam.getJSONArray("questions").length(); i++) {
                        score += pooled(exam.getJSONArray("questions").getString(i)).getInt("score");
                    }
                    list.put(new JSONObject().put("poolId", exam.getString("poolId")).put("description", exam.getString("description"))
                            .put("score", String.valueOf(score)).put("createTime", exam.getString("createTime")));
                }
            }
            return items(list);
        });
        route("/app/irs_ta_ex_pool_signle", r -> {
            JSONObject exam = exam(r.param("poolid"));
            return exam == null ? result("false") : items(new JSONObject().put("subquList", shown(exam).getJSONArray("subQuList")));
        });
        route("/app/irs_ta_create_qu", r -> {
            JSONObject c = course(r.param("classid"));
            String type = r.param("qutype"), id = String.valueOf(ids.incrementAndGet());
            JSONObject source = "2".equals(type) ? pooled(r.param("poolid")) : "99".equals(type) ? exam(r.param("poolid")) : null;
            if (c == null || !"1".equals(type) && source == null) {
                return result("false");
            }
            long now = System.currentTimeMillis(), end = now + (source == null ? 60 : source.optInt("period", 60)) * 1000L;
            JSONObject shown = source == null ? new JSONObject().put("questionType", "1") : shown(source);
            shown.put("questionId", id).put("endTime", time("yyyy/MM/dd HH:mm:ss", end)).put("period", String.valueOf((end - now) / 1000))
                    .put("seqList", "all".equals(r.param("seqno")) ? c.getString("seqno") : r.param("seqno"));
            questions.add(new JSONObject().put("questionId", id).put("classId", c.getString("classId"))
                    .put("teafno", r.param("teafno")).put("questionType", shown.getString("questionType")).put("end", end)
                    .put("question", shown).put("source", source).put("answers", new JSONObject()));
            publish(("1".equals(type) ? "xnow_quick_" : "xnow_normal_") + c.getString("classId") + "_" + r.param("teafno"),
                    new JSONObject().put("msgType", "0").put("question", shown).toString());
            return items(new JSONObject().put("questionId", id));
        });
        route("/app/irs_ta_stu_reply", r -> {
            JSONObject q = question(r.param("questionId"));
            JSONArray list = new JSONArray();
            for (Iterator<String> it = q == null ? new JSONObject().keys() : q.getJSONObject("answers").keys(); it.hasNext(); ) {
                String user = it.next();
                JSONObject a = q.getJSONObject("answers").getJSONObject(user), source = q.optJSONObject("source");
                JSONObject row = new JSONObject().put("stunam", a.getString("userName")).put("stuno", user)
                        .put("ansTime", a.getString("ansTime")).put("ansDesc", a.optString("answer", a.optString("ansList")));
                if ("99".equals(q.getString("questionType"))) {
                    row.put("totalScore", marked(q, a).getString("myScore"));
                } else if (source != null) {
                    row.put("correct", String.valueOf(correct(source, a.getString("answer"))));
                }
                list.put(row);
            }
            return items(list);
        });
        route("/app/irs_ta_reply", r -> {
            JSONArray list = new JSONArray();
            for (int i = asks.size() - 1; i >= 0; i--) {
                if (asks.get(i).getString("classId").equals(r.param("classid")) && asks.get(i).getString("teafno").equals(r.param("teafno"))) {
                    list.put(asks.get(i));
                }
            }
            return items(list);
        });
        route("/app/irs_ta_reply_edit", r -> {
            for (JSONObject ask : asks) {
                if (ask.getString("pid").equals(r.param("pid"))) {
                    ask.put("replied", "true").put("replyContent", r.param("content")).put("publicFlag", String.valueOf("1".equals(r.param("public"))));
                    if (!r.param("imgbase64").isEmpty()) {
                        photos.put("reply_" + r.param("pid") + ".png", Base64.getDecoder().decode(r.param("imgbase64")));
                        ask.put("imgPath", "reply_" + r.param("pid") + ".png");
                    }
                    return result("true");
                }
            }
            return result("false");
        });
        CampusServer.Handler image = r -> photos.containsKey(r.param("fileID"))
                ? new CampusServer.Reply(200, "image/png", photos.get(r.param("fileID")))
                : CampusServer.file(CampusServer.DATA.resolve("image").resolve(r.param("fileID")));
        for (String path : new String[] {"/Irs/file.serv", "/irs/file.serv", "/ImageServer/file.serv", "/app/file.serv"}) {
            route(path, image);
        }
        route("/app/irs_ta_web_login", r -> {
            JSONObject user = Core.user(r.param("teafno"));
            if (user == null || course(r.param("classid")) == null || !user.getString("password").equals(Core.decrypt(r.param("pw")))) {
                return result("false");
            }
            String token = UUID.randomUUID().toString();
            webLogins.put(token, r.param("classid"));
            return items(new JSONObject().put("url", "https://irs.example/Irs/web?token=" + token));
        });
        route("/Irs/web", r -> {
            String classId = webLogins.get(r.param("token"));
            if (classId == null) {
                return new CampusServer.Reply(403, "text/plain", new byte[0]);
            }
            StringBuilder page = new StringBuilder("<html><body><h3>IRS " + course(classId).getString("className") + "</h3><ul>");
            for (JSONObject q : questions) {
                if (q.getString("classId").equals(classId)) {
                    page.append("<li>").append(q.getString("questionId")).append(" ").append(q.getJSONObject("question").optString("description", "快問快答"))
                            .append(": ").append(q.getJSONObject("answers").length()).append(" 人作答</li>");
                }
            }
            return page.append("</ul></body></html>").toString();
        });
    }

    private static JSONObject log(List<Map<String, String>> list, CampusServer.Request r) throws Exception {
        list.add(Map.copyOf(r.params));
        return result("true");
    }

    /** The answer counts that the teacher's chart shows (msgType 2): per option or answer text, or how many sent an exam. */
    private static JSONObject counts(JSONObject q) throws Exception {
        JSONObject answers = q.getJSONObject("answers");
        String type = q.getString("questionType");
        if ("99".equals(type)) {
            return new JSONObject().put("msgType", "2").put("count", answers.length());
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String key : "1".equals(type) ? Arrays.asList("1", "2", "3", "4", "5") : List.<String>of()) {
            counts.put(key, 0);
        }
        JSONArray options = q.getJSONObject("question").optJSONArray("optionList");
        for (int i = 0; options != null && i < options.length(); i++) {
            counts.put(options.getJSONObject(i).getString("optKey"), 0);
        }
        for (Iterator<String> it = answers.keys(); it.hasNext(); ) {
            String answer = answers.getJSONObject(it.next()).getString("answer");
            for (String a : "3".equals(type) ? answer.split("_") : new String[] {answer}) {
                counts.merge(a, 1, Integer::sum);
            }
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            items.put(new JSONObject().put("ansDesc", e.getKey()).put("ansCount", String.valueOf(e.getValue())));
        }
        return new JSONObject().put("msgType", "2").put("items", items);
    }

    /** Whether an answer (key, keys joined by "_", or text) is right for a pool question. */
    private static boolean correct(JSONObject q, String answer) throws Exception {
        if ("4".equals(q.getString("questionType"))) {
            return answer.trim().equalsIgnoreCase(q.getString("stdAnswer"));
        }
        TreeSet<String> keys = new TreeSet<>();
        for (JSONObject option : list(q.getJSONArray("optionList"))) {
            if (option.getBoolean("correct")) {
                keys.add(option.getString("optKey"));
            }
        }
        return keys.equals(new TreeSet<>(Arrays.asList(answer.split("_"))));
    }

    /** An exam's questions with a student's answers and points (subquList), myScore and totalScore. */
    private static JSONObject marked(JSONObject q, JSONObject answer) throws Exception {
        JSONArray ids = q.getJSONObject("source").getJSONArray("questions"), given = answer.getJSONArray("ansList"), list = new JSONArray();
        int mine = 0, total = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject sub = pooled(ids.getString(i));
            String ans = "";
            for (JSONObject a : list(given)) {
                ans = a.getInt("order") == i + 1 ? a.getString("ans") : ans;
            }
            int score = sub.getInt("score"), points = correct(sub, ans) ? score : 0;
            mine += points;
            total += score;
            list.put(new JSONObject(sub.toString()).put("myAnswer", ans).put("stdAnswer", sub.optString("stdAnswer"))
                    .put("scoreDesc", points + "/" + score));
        }
        return new JSONObject().put("myScore", String.valueOf(mine)).put("totalScore", String.valueOf(total)).put("subquList", list);
    }

    /** A pool question or an exam as the students get it: without the right answers. */
    private static JSONObject shown(JSONObject q) throws Exception {
        JSONObject shown = new JSONObject().put("description", q.getString("description"));
        if (q.has("poolId")) {
            JSONArray subs = new JSONArray();
            for (int i = 0; i < q.getJSONArray("questions").length(); i++) {
                subs.put(shown(pooled(q.getJSONArray("questions").getString(i))).put("subQuOrder", String.valueOf(i + 1)));
            }
            return shown.put("questionType", "99").put("subQuList", subs);
        }
        JSONArray options = new JSONArray();
        for (JSONObject option : list(q.optJSONArray("optionList"))) {
            options.put(new JSONObject().put("optKey", option.getString("optKey")).put("optVal", option.getString("optVal")));
        }
        return shown.put("questionType", q.getString("questionType")).put("imgPath", q.getString("imgPath"))
                .put("imgFile", q.getString("imgPath")).put("optionList", options);
    }

    private static JSONObject teacher(JSONObject row, String classId) throws Exception {
        JSONObject c = course(classId);
        return row.put("teafNam", c.getString("teacherName")).put("teafEnam", c.getString("teafenam"));
    }

    private static JSONObject course(String classId) throws Exception {
        return find(courses, "classId", classId);
    }

    private static JSONObject pooled(String id) throws Exception {
        return find(irs.getJSONArray("questions"), "id", id);
    }

    private static JSONObject exam(String poolId) throws Exception {
        return find(irs.getJSONArray("exams"), "poolId", poolId);
    }

    private static JSONObject question(String id) throws Exception {
        for (JSONObject q : questions) {
            if (q.getString("questionId").equals(id)) {
                return q;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (JSONObject o : list(array)) {
            if (o.getString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String time(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** Publishes as the back end does, QoS 1, through the broker on this machine. */
    private static synchronized void publish(String topic, String text) throws Exception {
        if (mqtt == null || !mqtt.isConnected()) {
            mqtt = new MqttClient("tcp://localhost:1883", "campus-server-" + UUID.randomUUID(), new MemoryPersistence());
            mqtt.connect();
        }
        mqtt.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Starts Debian's mosquitto on port 1883 (anonymous, this machine only) unless a broker listens there. */
    private static void broker() throws Exception {
        if (listening()) {
            return;
        }
        Process broker = new ProcessBuilder("mosquitto", "-p", "1883").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 50 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 1883)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
