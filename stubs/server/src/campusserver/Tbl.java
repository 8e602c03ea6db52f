/*
 * Replacement campus server, team-based learning: the papers of the courses (data/courses.json)
 * and of the activities, with their questions, options, keys and points, and the groups of
 * students (data/tbl.json). It keeps the answers of each student (iRAT) and of each group (gRAT)
 * by question order, a group's confirmed options of a single-choice question in the order they
 * were tried, the papers handed in and the students blocked for leaving, and scores them. A
 * paper ends "endsIn" minutes after the server starts; answering stops then.
 */
package campusserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class Tbl {
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final LocalDateTime START = LocalDateTime.now();
    private static final Map<String, JSONObject> papers = new LinkedHashMap<>();
    private static final Map<String, JSONObject> courses = new HashMap<>();
    private static JSONArray groups;
    /** Answers by owner/paper (owner: the student, or "g" and the group's index for a group paper), by question order. */
    private static final Map<String, Map<Integer, String>> answers = Collections.synchronizedMap(new HashMap<>());
    /** Hand-in time by owner/paper. */
    private static final Map<String, String> handedIn = Collections.synchronizedMap(new HashMap<>());
    /** student/paper of the students who left a paper before handing it in. */
    private static final Set<String> blocked = ConcurrentHashMap.newKeySet();

    /** One step of answering a paper that is open to this student. */
    private interface Step {
        Object answer(CampusServer.Request r, JSONObject paper, String key) throws Exception;
    }

    static void register() throws Exception {
        JSONObject tbl = data("tbl");
        JSONArray list = tbl.getJSONArray("papers");
        for (int i = 0; i < list.length(); i++) {
            papers.put(list.getJSONObject(i).getString("questionId"), list.getJSONObject(i));
        }
        groups = tbl.getJSONArray("groups");
        JSONArray all = data("courses").getJSONArray("courses");
        for (int i = 0; i < all.length(); i++) {
            courses.put(all.getJSONObject(i).getString("classId"), all.getJSONObject(i));
        }
        route("/app/tbl_server_time", r -> items(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
        route("/app/tbl_stu_class", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject c : MyCampus.of(all, r.param("stuno"))) {
                if (!of(c.getString("classId"), "").isEmpty()) {
                    rows.put(new JSONObject().put("cono", c.getString("classId")).put("chineseco", c.getString("className"))
                            .put("englishco", c.getString("englishco")).put("teafnam", c.getString("teacherName"))
                            .put("teafenam", c.getString("teafenam")));
                }
            }
            return items(rows);
        });
        for (String who : new String[] {"stu", "act"}) {
            route("/app/tbl_" + who + "_tplist", r -> {
                JSONArray rows = new JSONArray();
                for (JSONObject p : of(r.param("cono"), r.param("actSeq"))) {
                    String key = key(r.param("stuno"), p);
                    rows.put(new JSONObject().put("questionId", p.getString("questionId")).put("qutype", p.getString("qutype"))
                            .put("description", p.getString("description")).put("etime", end(p).format(MINUTE))
                            .put("ansTime", handedIn.getOrDefault(key, "")).put("teafnam", teacher(p).optString("teacherName"))
                            .put("teafenam", teacher(p).optString("teafenam")).put("readonly", handedIn.containsKey(key) ? "true" : "false")
                            .put("ansStatus", handedIn.containsKey(key) ? "1" : blocked.contains(r.param("stuno") + "/" + p.getString("questionId")) ? "9" : "0"));
                }
                return items(rows);
            });
            route("/app/tbl_" + who + "_qalist", r -> {
                JSONArray rows = new JSONArray();
                for (JSONObject p : of(r.param("cono"), r.param("actSeq"))) {
                    JSONObject view = view(r.param("stuno"), p);
                    if (!"-".equals(view.getString("scoreDesc"))) {
                        rows.put(new JSONObject().put("questionId", p.getString("questionId")).put("typeDesc", p.getString("qutype"))
                                .put("teafNam", view.getString("teafNam")).put("teafEnam", view.getString("teafEnam"))
                                .put("ansTime", view.getString("ansTime")).put("scoreDesc", view.getString("scoreDesc"))
                                .put("description", p.getString("description")));
                    }
                }
                return items(rows);
            });
            route("/app/tbl_" + who + "_exam_detail", r -> view(r));
            route("/app/tbl_" + who + "_group", r -> {
                JSONObject g = group(r.param("stuno"), r.param("cono"), r.param("actSeq"));
                if (g == null) {
                    return result("false");
                }
                JSONArray stuList = new JSONArray();
                for (int i = 0; i < g.getJSONArray("students").length(); i++) {
                    String id = g.getJSONArray("students").getString(i);
                    stuList.put(new JSONObject().put("stu", id + " " + Core.user(id).getString("userName")));
                }
                return items(new JSONObject().put("groupId", g.getString("groupId")).put("stuList", stuList));
            });
        }
        route("/app/tbl_stu_grat_ro_preview_qu", r -> view(r));
        route("/app/tbl_stu_blocktp", r -> {
            JSONObject paper = papers.get(r.param("quid"));
            if (paper == null) {
                return failed("查無試卷", "No such paper");
            }
            // the screens send it on every leaving, also after the hand-in, which counts first everywhere
            blocked.add(r.param("stuno") + "/" + r.param("quid"));
            return done(result("true"));
        });
        for (String rat : new String[] {"irat", "grat"}) {
            answering("/app/tbl_stu_" + rat + "_first_qu", (r, p, key) -> question(p, key, 1));
            answering("/app/tbl_stu_" + rat + "_after_qu", (r, p, key) -> question(p, key, save(r, p, key) + 1));
            answering("/app/tbl_stu_" + rat + "_prev_qu", (r, p, key) -> question(p, key, save(r, p, key) - 1));
            answering("/app/tbl_stu_" + rat + "_ans_preview", (r, p, key) -> {
                save(r, p, key);
                return done(items(view(r.param("stuno"), p)));
            });
            answering("/app/tbl_stu_" + rat + "_ans_final_qu", (r, p, key) -> {
                save(r, p, key);
                handedIn.put(key, LocalDateTime.now().format(MINUTE));
                return done(result("true"));
            });
        }
        // a group's confirm of one option of a single-choice question: tried once, in order, until the key is found
        answering("/app/tbl_stu_grat_ans_qu_ex", (r, p, key) -> {
            int sno = Integer.parseInt(r.param("sno"));
            JSONObject q = p.getJSONArray("questions").getJSONObject(sno - 1);
            List<String> tried = tried(answers.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).get(sno));
            if (scratch(p, q) && !tried.contains(q.getString("answer")) && !tried.contains(r.param("ans"))) {
                answers.get(key).merge(sno, r.param("ans"), (a, b) -> a + "," + b);
            }
            return question(p, key, sno);
        });
    }

    /** A call of a paper that the student answers: refused, closing the screen, when it is not open to them. */
    private static void answering(String path, Step step) {
        route(path, r -> {
            JSONObject paper = papers.get(r.param("quid"));
            String key = paper == null ? null : key(r.param("stuno"), paper);
            if (key == null) {
                return failed("查無試卷或分組", "No such paper or group");
            } else if (handedIn.containsKey(key)) {
                return failed("試卷已送出", "The paper has been handed in");
            } else if (blocked.contains(r.param("stuno") + "/" + r.param("quid"))) {
                return failed("已被封鎖無法作答", "Blocked");
            } else if (LocalDateTime.now().isAfter(end(paper))) {
                return failed("作答時間已過", "Time is up");
            }
            return step.answer(r, paper, key);
        });
    }

    /** Keeps the answer sent with question sno (not for a group's single choice, which is confirmed); returns sno. */
    private static int save(CampusServer.Request r, JSONObject paper, String key) throws Exception {
        int sno = Integer.parseInt(r.param("sno"));
        JSONObject q = paper.getJSONArray("questions").getJSONObject(sno - 1);
        if (r.params.containsKey("ans") && !scratch(paper, q)) {
            answers.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(sno, r.param("ans"));
        }
        return sno;
    }

    /** Question sno of a paper as the answer screens read it, with the owner's answer. */
    private static JSONObject question(JSONObject paper, String key, int sno) throws Exception {
        JSONArray questions = paper.getJSONArray("questions");
        sno = Math.max(1, Math.min(questions.length(), sno));
        JSONObject q = questions.getJSONObject(sno - 1);
        String mine = answers.getOrDefault(key, Map.of()).getOrDefault(sno, "");
        boolean scratch = scratch(paper, q);
        List<String> tried = tried(mine);
        boolean found = tried.contains(q.getString("answer"));
        JSONArray options = new JSONArray();
        for (int i = 0; i < options(q).length(); i++) {
            String optKey = String.valueOf((char) ('A' + i));
            boolean filled = scratch && tried.contains(optKey);
            options.put(new JSONObject().put("optKey", optKey).put("showOrder", optKey).put("optVal", q.getJSONArray("options").getString(i))
                    .put("selFilled", filled).put("selCorrect", filled && optKey.equals(q.getString("answer"))));
        }
        String img = q.optString("img");
        return done(items(new JSONObject().put("questionType", q.getString("questionType")).put("subQuOrder", String.valueOf(sno))
                .put("description", q.getString("description")).put("imgPath", img).put("imgFile", img)
                .put("myAns", scratch ? mine.substring(mine.lastIndexOf(',') + 1) : mine).put("optionList", options)
                .put("flagPrev", sno > 1).put("flagAfter", sno < questions.length()).put("finalQu", sno == questions.length())
                .put("flagAnsEx", scratch && !found).put("selFinish", !scratch || found)));
    }

    /** A paper with the owner's answers; keys, standard answers and scores once the student is done with it. */
    private static JSONObject view(String stuno, JSONObject paper) throws Exception {
        String key = key(stuno, paper);
        boolean done = handedIn.containsKey(key) || blocked.contains(stuno + "/" + paper.getString("questionId"));
        JSONArray questions = paper.getJSONArray("questions");
        JSONArray subquList = new JSONArray();
        int total = 0;
        for (int sno = 1; sno <= questions.length(); sno++) {
            JSONObject q = questions.getJSONObject(sno - 1);
            String mine = answers.getOrDefault(key, Map.of()).getOrDefault(sno, "");
            int score = handedIn.containsKey(key) ? score(paper, q, mine) : 0;
            total += score;
            List<String> keys = Arrays.asList(q.getString("answer").split("_"));
            JSONArray options = new JSONArray();
            for (int i = 0; i < options(q).length(); i++) {
                String optKey = String.valueOf((char) ('A' + i));
                options.put(new JSONObject().put("optKey", optKey).put("optVal", q.getJSONArray("options").getString(i))
                        .put("correct", done && keys.contains(optKey)));
            }
            subquList.put(new JSONObject().put("questionType", q.getString("questionType")).put("description", q.getString("description"))
                    .put("imgPath", q.optString("img")).put("optionList", options).put("myAnswer", mine)
                    .put("scoreDesc", done ? String.valueOf(score) : "-")
                    .put("stdAnswer", done && "4".equals(q.getString("questionType")) ? q.getString("answer") : ""));
        }
        return new JSONObject().put("ansTime", handedIn.getOrDefault(key, "")).put("description", paper.getString("description"))
                .put("teafNam", teacher(paper).optString("teacherName")).put("teafEnam", teacher(paper).optString("teafenam"))
                .put("scoreDesc", done ? String.valueOf(total) : "-").put("subquList", subquList);
    }

    /** The read-only view and the answer detail of a paper. */
    private static JSONObject view(CampusServer.Request r) throws Exception {
        JSONObject paper = papers.get(r.param("quid"));
        return paper == null ? failed("查無試卷", "No such paper") : done(items(view(r.param("stuno"), paper)));
    }

    /** Points of a question for an answer: all for the key (a set of keys for multiple choice, the text for a written one); a group's confirm loses half of them for each wrong option tried first. */
    private static int score(JSONObject paper, JSONObject q, String mine) throws Exception {
        String answer = q.getString("answer");
        if (scratch(paper, q)) {
            int wrong = tried(mine).indexOf(answer);
            return wrong < 0 ? 0 : q.getInt("points") >> wrong;
        } else if ("3".equals(q.getString("questionType"))) {
            String[] a = mine.split("_"), b = answer.split("_");
            Arrays.sort(a);
            Arrays.sort(b);
            return Arrays.equals(a, b) ? q.getInt("points") : 0;
        }
        return mine.trim().equalsIgnoreCase(answer) ? q.getInt("points") : 0;
    }

    private static JSONArray options(JSONObject q) throws Exception {
        return q.has("options") ? q.getJSONArray("options") : new JSONArray();
    }

    /** The options a group confirmed, in order. */
    private static List<String> tried(String answer) {
        return answer == null || answer.isEmpty() ? List.of() : Arrays.asList(answer.split(","));
    }

    /** A single-choice question of a group paper, answered by confirming options one at a time. */
    private static boolean scratch(JSONObject paper, JSONObject q) throws Exception {
        return group(paper) && "2".equals(q.getString("questionType"));
    }

    private static boolean group(JSONObject paper) throws Exception {
        return "GRAT".equals(paper.getString("qutype")) || "應用活動".equals(paper.getString("qutype"));
    }

    /** Whose answers a student gives on a paper: their own, or their group's ("g" and its index); null without a group. */
    private static String key(String stuno, JSONObject paper) throws Exception {
        if (!group(paper)) {
            return stuno + "/" + paper.getString("questionId");
        }
        JSONObject g = group(stuno, paper.optString("cono"), paper.optString("actSeq"));
        for (int i = 0; g != null && i < groups.length(); i++) {
            if (groups.getJSONObject(i) == g) {
                return "g" + i + "/" + paper.getString("questionId");
            }
        }
        return null;
    }

    /** The student's group in a course or an activity, or null. */
    private static JSONObject group(String stuno, String cono, String actSeq) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (g.optString("cono").equals(cono) && g.optString("actSeq").equals(actSeq)
                    && g.getJSONArray("students").toString().contains("\"" + stuno + "\"")) {
                return g;
            }
        }
        return null;
    }

    /** The papers of a course or an activity. */
    private static List<JSONObject> of(String cono, String actSeq) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : papers.values()) {
            if (p.optString("cono").equals(cono) && p.optString("actSeq").equals(actSeq)) {
                list.add(p);
            }
        }
        return list;
    }

    /** The course of a paper, or the paper itself for an activity, holding the teacher's names. */
    private static JSONObject teacher(JSONObject paper) {
        return courses.getOrDefault(paper.optString("cono"), paper);
    }

    private static LocalDateTime end(JSONObject paper) throws Exception {
        return START.plusMinutes(paper.getInt("endsIn")).truncatedTo(ChronoUnit.MINUTES);
    }

    private static JSONObject failed(String reason, String ereason) throws Exception {
        return result("false").put("rtnCode", "90").put("reason", reason).put("ereason", ereason);
    }

    private static JSONObject done(JSONObject answer) throws Exception {
        return answer.put("rtnCode", "00");
    }
}
