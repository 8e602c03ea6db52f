/*
 * Replacement campus server, course evaluation: the courses that a student has to evaluate, the
 * course and teacher questionnaires, the filled questionnaires kept with their answers, the push
 * log, the back-press reminder, and the teacher's results computed from the filled questionnaires.
 * Courses, their teachers and students come from data/courses.json (all in the current semester);
 * semesters, questionnaires, co-teachers, hours, progress and some earlier answers from
 * data/evaluation.json. A questionnaire counts as valid unless all its scores are the same.
 */
package campusserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class Evaluation {
    /** Filled questionnaires: type ("class" or "teacher"), semCode, seqno, stuno, teafno, me, push, answers. */
    public static final List<JSONObject> filled = new CopyOnWriteArrayList<>();
    /** The push messages that opened the app (URL_EVL_PUSHLOG), as posted. */
    public static final List<Map<String, String>> pushLog = new CopyOnWriteArrayList<>();
    private static JSONObject data;
    private static JSONArray courses;
    private static String current;

    static void register() throws Exception {
        data = data("evaluation");
        courses = data("courses").getJSONArray("courses");
        current = data.getString("current");
        JSONArray seed = data.getJSONArray("filled");
        for (int i = 0; i < seed.length(); i++) {
            filled.add(seed.getJSONObject(i));
        }
        route("/app/evl_class", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : MyCampus.of(courses, r.rest)) {
                JSONObject row = new JSONObject(detail(c).getJSONObject("row").toString());
                JSONObject semester = semester(current);
                int done = 0;
                for (String t : teachers(c)) {
                    done += find("teacher", c, r.rest, t) != null ? 1 : 0;
                }
                list.put(row.put("seqno", c.getString("seqno")).put("chineseCo", c.getString("className"))
                        .put("englishco", c.getString("englishco")).put("sYear", semester.getString("year"))
                        .put("sem", semester.getString("sem")).put("cntY", "" + done).put("cntN", "" + (teachers(c).size() - done))
                        .put("qfcFilled", find("class", c, r.rest, null) != null ? "Y" : "N"));
            }
            return items(list);
        });
        route("/app/evl_class_check", r -> {
            int left = 0;
            for (JSONObject c : MyCampus.of(courses, r.rest)) {
                boolean open = find("class", c, r.rest, null) == null;
                for (String t : teachers(c)) {
                    open |= find("teacher", c, r.rest, t) == null;
                }
                left += open && !"Y".equals(detail(c).getJSONObject("row").getString("netVtlt")) ? 1 : 0;
            }
            JSONObject msg = new JSONObject();
            if (left > 0) {
                msg.put("msg", "您尚有" + left + "門課程的教學評量還未填寫").put("msg-en", left + " course(s) still to evaluate");
            }
            return items(msg);
        });
        route("/app/evl_pushlog", r -> {
            pushLog.add(Map.copyOf(r.params));
            return result("true");
        });
        route("/app/evl_stuqfc", r -> {
            JSONObject c = course(r);
            if (c == null || find("class", c, r.param("stuno"), null) != null) {
                return refused(c == null ? "查無此課程" : "課程問卷已經填寫完成",
                        c == null ? "No such course" : "The course questionnaire has been filled");
            }
            JSONObject form = questionnaire("class", c, null);
            return items(form.put("prog", detail(c).getJSONArray("prog"))
                    .put("teacherName", name(c.getString("teafno")).getString("teacherName")));
        });
        route("/app/evl_question", r -> {
            JSONObject c = course(r);
            if (c == null) {
                return refused("查無此課程", "No such course");
            }
            JSONArray questions = new JSONArray();
            JSONArray answered = new JSONArray();
            for (String t : teachers(c)) {
                JSONObject teacher = name(t);
                if (find("teacher", c, r.param("stuno"), t) == null) {
                    questions.put(questionnaire("teacher", c, t).put("teafno", t).put("deptNo", data.getJSONObject("depts").getString(t))
                            .put("teacherName", teacher.getString("teacherName")).put("teafenam", teacher.getString("teafenam"))
                            .put("canEvl", "true"));
                } else {
                    answered.put(new JSONObject().put("teaName", teacher.getString("teacherName")).put("teafenam", teacher.getString("teafenam")));
                }
            }
            if (questions.length() == 0) {
                return refused("教學評量已經填寫完成", "All instructors have been evaluated");
            }
            return items(new JSONObject().put("me", data.getJSONObject("questionnaires").getJSONObject("teacher").getString("me"))
                    .put("prog", detail(c).getJSONArray("prog")).put("questions", questions).put("answeredTeacher", answered));
        });
        route("/app/evl_stufill", r -> fill(r, "class"));
        route("/app/evl_fill", r -> fill(r, "teacher"));
        route("/app/evl_ta_class", r -> items(data.getJSONArray("semesters")));
        route("/app/evl_ta_stat", r -> {
            List<JSONObject> all = new ArrayList<>();
            JSONArray conoList = new JSONArray();
            for (JSONObject c : taught(r)) {
                List<JSONObject> mine = answers("teacher", c, r.param("teafno"));
                all.addAll(mine);
                conoList.put(group(c, r.param("teafno"), mine).put("chineseCo", c.getString("className")).put("seqno", c.getString("seqno")));
            }
            return items(new JSONObject().put("statList", stats(all)).put("conoList", conoList));
        });
        route("/app/evl_ta_stat_detail", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject c : taught(r)) {
                if (c.getString("seqno").equals(r.param("seqno"))) {
                    rows = content(answers("teacher", c, r.param("teafno")));
                }
            }
            return items(rows);
        });
        route("/app/evl_ta_course", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : taught(r)) {
                List<JSONObject> all = answers("class", c, null);
                list.put(new JSONObject().put("chinsesCo", c.getString("className")).put("seqno", c.getString("seqno"))
                        .put("cntStu", "" + c.getJSONArray("students").length()).put("avgScore", average(valid(all)))
                        .put("valid", "" + isValid(c, all.size())).put("statList", stats(all)));
            }
            return items(list);
        });
        route("/app/evl_ta_course_detail", r -> {
            JSONArray teafList = new JSONArray();
            JSONArray contentList = new JSONArray();
            for (JSONObject c : taught(r)) {
                if (c.getString("seqno").equals(r.param("seqno"))) {
                    for (String t : teachers(c)) {
                        teafList.put(group(c, t, answers("teacher", c, t)).put("teafnam", name(t).getString("teacherName")).put("teafno", t));
                    }
                    contentList = content(answers("class", c, null));
                }
            }
            return items(new JSONObject().put("teafList", teafList).put("contentList", contentList));
        });
    }

    /** Stores a filled questionnaire of the course, or one for each teacher that the answers name. */
    private static Object fill(CampusServer.Request r, String type) throws Exception {
        JSONObject c = course(r);
        if (c == null) {
            return refused("查無此課程", "No such course");
        }
        JSONArray answers = new JSONArray(r.param("answers"));
        List<JSONObject> forms = new ArrayList<>();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            String teacher = "class".equals(type) ? null : a.optString("teafno");
            if (teacher != null && !teachers(c).contains(teacher)) {
                return refused("查無此教師", "No such instructor");
            }
            if (find(type, c, r.param("stuno"), teacher) != null) {
                return refused("已經填寫過，請勿重複填寫", "It has been filled already");
            }
            forms.add(new JSONObject().put("type", type).put("semCode", current).put("seqno", c.getString("seqno"))
                    .put("stuno", r.param("stuno")).put("teafno", teacher).put("me", r.param("me"))
                    .put("push", r.param("push")).put("answers", a));
        }
        filled.addAll(forms);
        return result("true");
    }

    private static JSONObject refused(String reason, String ereason) throws Exception {
        return result("false").put("reason", reason).put("ereason", ereason);
    }

    /** A questionnaire for the course, or for one teacher: the form with the course's EMI item and subjects. */
    private static JSONObject questionnaire(String type, JSONObject c, String teacher) throws Exception {
        JSONObject form = new JSONObject(data.getJSONObject("questionnaires").getJSONObject(type).toString());
        JSONArray prog = detail(c).getJSONArray("prog");
        JSONArray subjects = new JSONArray();
        JSONArray esubjects = new JSONArray();
        for (int i = 0; i < prog.length(); i++) {
            if (teacher == null || teacher.equals(prog.getJSONObject(i).getString("teafno"))) {
                subjects.put(prog.getJSONObject(i).getString("subject"));
                esubjects.put(prog.getJSONObject(i).getString("esubject"));
            }
        }
        return form.put("isEmi", detail(c).getString("isEmi")).put("subjectList", subjects).put("esubjectList", esubjects);
    }

    /** The course that a student's call names (year, sem, seqno, stuno), if the student takes it this semester. */
    private static JSONObject course(CampusServer.Request r) throws Exception {
        if (!current.equals(r.param("year") + r.param("sem"))) {
            return null;
        }
        for (JSONObject c : MyCampus.of(courses, r.param("stuno"))) {
            if (c.getString("seqno").equals(r.param("seqno"))) {
                return c;
            }
        }
        return null;
    }

    /** The courses that a teacher's call (teafno, yearsem) names. */
    private static List<JSONObject> taught(CampusServer.Request r) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < courses.length() && current.equals(r.param("yearsem")); i++) {
            if (teachers(courses.getJSONObject(i)).contains(r.param("teafno"))) {
                list.add(courses.getJSONObject(i));
            }
        }
        return list;
    }

    private static JSONObject detail(JSONObject c) throws Exception {
        return data.getJSONObject("courses").getJSONObject(c.getString("seqno"));
    }

    private static List<String> teachers(JSONObject c) throws Exception {
        List<String> list = new ArrayList<>();
        list.add(c.getString("teafno"));
        JSONArray co = detail(c).getJSONArray("coTeachers");
        for (int i = 0; i < co.length(); i++) {
            list.add(co.getString(i));
        }
        return list;
    }

    /** A teacher's names, from a course of courses.json that the teacher gives. */
    private static JSONObject name(String teafno) throws Exception {
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getString("teafno").equals(teafno)) {
                return courses.getJSONObject(i);
            }
        }
        return new JSONObject().put("teacherName", teafno).put("teafenam", teafno);
    }

    private static JSONObject semester(String semCode) throws Exception {
        JSONArray semesters = data.getJSONArray("semesters");
        for (int i = 0; i < semesters.length(); i++) {
            if (semesters.getJSONObject(i).getString("semCode").equals(semCode)) {
                return semesters.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject find(String type, JSONObject c, String stuno, String teafno) throws Exception {
        for (JSONObject f : answers(type, c, teafno)) {
            if (f.getString("stuno").equals(stuno)) {
                return f;
            }
        }
        return null;
    }

    /** The filled questionnaires of a course this semester, of one type (and for one teacher). */
    private static List<JSONObject> answers(String type, JSONObject c, String teafno) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : filled) {
            if (f.getString("type").equals(type) && f.getString("semCode").equals(current)
                    && f.getString("seqno").equals(c.getString("seqno")) && (teafno == null || teafno.equals(f.optString("teafno")))) {
                list.add(f);
            }
        }
        return list;
    }

    /** The scores t1..tN of a filled questionnaire, N being the agreement questions of its form. */
    private static List<Integer> scores(JSONObject f) throws Exception {
        JSONObject form = data.getJSONObject("questionnaires").getJSONObject(f.getString("type"));
        List<Integer> list = new ArrayList<>();
        for (int c = 1; c <= 10 && !form.getString("qDesc" + c).isEmpty(); c++) {
            list.add(Integer.parseInt(f.getJSONObject("answers").getString("t" + c)));
        }
        return list;
    }

    private static List<JSONObject> valid(List<JSONObject> all) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : all) {
            if (new HashSet<>(scores(f)).size() > 1) {
                list.add(f);
            }
        }
        return list;
    }

    /** The mean of the scores (of question q only, when q > 0) of the questionnaires, or "-" for none. */
    private static String average(List<JSONObject> list, int q) throws Exception {
        int sum = 0;
        int count = 0;
        for (JSONObject f : list) {
            List<Integer> scores = scores(f);
            for (int i = 0; i < scores.size(); i++) {
                if (q == 0 || q == i + 1) {
                    sum += scores.get(i);
                    count++;
                }
            }
        }
        return count == 0 ? "-" : String.format(Locale.ROOT, "%.2f", (double) sum / count);
    }

    private static String average(List<JSONObject> list) throws Exception {
        return average(list, 0);
    }

    /** Rows of all / valid questionnaires: their number, the mean score and the mean of each question. */
    private static JSONArray stats(List<JSONObject> all) throws Exception {
        List<JSONObject> valid = valid(all);
        JSONArray rows = new JSONArray().put(stat("填卷數", "Questionnaires", "" + all.size(), "" + valid.size()))
                .put(stat("平均", "Average", average(all), average(valid)));
        int questions = all.isEmpty() ? 0 : scores(all.get(0)).size();
        for (int q = 1; q <= questions; q++) {
            rows.put(stat("第" + q + "題", "Question " + q, average(all, q), average(valid, q)));
        }
        return rows;
    }

    private static JSONObject stat(String key, String keyEng, String all, String valid) throws Exception {
        return new JSONObject().put("stKey", key).put("stKeyEng", keyEng).put("stValAll", all).put("stValValid", valid);
    }

    /** A teacher's figures in a course: students, hours, questionnaires, fill rate and the valid mean. */
    private static JSONObject group(JSONObject c, String teafno, List<JSONObject> forms) throws Exception {
        int students = c.getJSONArray("students").length();
        return new JSONObject().put("avgScore", average(valid(forms))).put("valid", "" + isValid(c, forms.size()))
                .put("cntStu", "" + students).put("cntHr", detail(c).getJSONObject("hours").optString(teafno))
                .put("cntFill", "" + forms.size()).put("cntRate", Math.round(100.0 * forms.size() / students) + "%");
    }

    /** A course's results count when the fill rate reaches minRate percent. */
    private static boolean isValid(JSONObject c, int forms) throws Exception {
        return forms * 100 >= data.getInt("minRate") * c.getJSONArray("students").length();
    }

    /** One row a filled questionnaire: score1..10 ("" past its questions), openQ1..3 and its mean. */
    private static JSONArray content(List<JSONObject> forms) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject f : forms) {
            List<Integer> scores = scores(f);
            JSONObject row = new JSONObject().put("avgScore", average(List.of(f)));
            for (int c = 1; c <= 10; c++) {
                row.put("score" + c, c <= scores.size() ? "" + scores.get(c - 1) : "");
            }
            for (int c = 1; c <= 3; c++) {
                row.put("openQ" + c, f.getJSONObject("answers").optString("openq" + c));
            }
            rows.put(row);
        }
        return rows;
    }
}
