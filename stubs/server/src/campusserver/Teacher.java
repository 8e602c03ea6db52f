/*
 * Replacement campus server, teacher functions: growth record (years, and a year's scores summed
 * by kind from its courses), the advisees' mid-term alerts (credits and lights per course, the
 * risk rate of each student, filtered by prtype), the timetable of a semester, the teaching hours
 * computed from it, and remittances (all of them when no semester is sent). Data: data/teacher.json,
 * joined with the courses of data/courses.json (those of its "semester"). The teacher is teafno, or
 * the user of the login token where the app sends none.
 */
package campusserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class Teacher {
    /** Growth kinds: the key of the score in the answer, the courType that counts for it. */
    private static final String[][] GROWTH = {{"scoreTeach", "教學成長"}, {"scoreResearch", "研究成長"},
            {"selfTutor", "輔導知能"}, {"selfEquality", "性別平等"}, {"selfEthics", "倫理法律"}, {"selfNC", "不分類"}};
    private static final String[] KINDS = {"crsopenf", "crsprog", "crscentime"};
    private static JSONObject data, courses;
    private static int weeks;

    static void register() throws Exception {
        data = data("teacher");
        weeks = data.getInt("weeks");
        courses = data.getJSONObject("courses");
        JSONArray current = data("courses").getJSONArray("courses");
        for (int i = 0; i < current.length(); i++) {
            JSONObject c = current.getJSONObject(i), own = courses.optJSONObject(c.getString("classId"));
            for (String key : new String[] {"className", "teafno", "teacherName", "classRoom"}) {
                if (own != null) {
                    own.put(key, c.getString(key));
                }
            }
        }
        for (Iterator<String> it = courses.keys(); it.hasNext(); ) {
            String id = it.next();
            courses.getJSONObject(id).put("classId", id);
        }
        route("/app/wac_ta_grow_year", r -> {
            TreeSet<String> years = new TreeSet<>();
            for (JSONObject g : rows("growth", teacher(r))) {
                years.add(year(g));
            }
            JSONArray list = new JSONArray();
            for (String year : years.descendingSet()) {
                list.put(new JSONObject().put("year", year).put("yearName", year + "學年度"));
            }
            return items(list);
        });
        route("/app/wac_ta_grow_his", r -> {
            double[] score = new double[GROWTH.length];
            JSONArray courList = new JSONArray();
            for (JSONObject g : rows("growth", teacher(r))) {
                if (!year(g).equals(r.param("syear"))) {
                    continue;
                }
                courList.put(g);
                for (int k = 0; k < GROWTH.length; k++) {
                    score[k] += GROWTH[k][1].equals(g.getString("courType")) ? g.getDouble("score") : 0;
                }
            }
            JSONObject his = new JSONObject().put("courList", courList);
            for (int k = 0; k < GROWTH.length; k++) {
                his.put(GROWTH[k][0], num(score[k]));
            }
            double self = score[2] + score[3] + score[4] + score[5];
            return items(his.put("selfTotal", num(self)).put("scoreTotal", num(score[0] + score[1] + self)));
        });
        route("/app/wac_ta_midalert", r -> midAlert(teacher(r), r.param("yearsem"), r.param("prtype")));
        route("/app/wac_ta_prog", r -> {
            JSONObject prog = new JSONObject();
            for (String kind : KINDS) {
                prog.put(kind, new JSONArray());
            }
            for (JSONObject c : taught(teacher(r), r.param("yearsem"))) {
                JSONObject meets = c.getJSONObject("meets");
                for (Iterator<String> wk = meets.keys(); wk.hasNext(); ) {
                    String clweek = wk.next();
                    prog.getJSONArray(c.getString("kind")).put(new JSONObject().put("chineseco", c.getString("className"))
                            .put("extInfo", extInfo(c)).put("clweek", clweek).put("clList", meets.getJSONArray(clweek)));
                }
            }
            return items(prog);
        });
        route("/app/wac_ta_hr", r -> hours(teacher(r), r.param("yearsem")));
        route("/app/wac_ta_remit", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject pay : rows("remittances", teacher(r))) {
                if (r.param("yearsem").isEmpty() || pay.getString("yearsem").equals(r.param("yearsem"))) {
                    list.put(pay);
                }
            }
            return items(list);
        });
    }

    /** The advisees of a teacher with their lights of a semester; prtype 1: risk over 30%, 2: a red or yellow light. */
    private static JSONObject midAlert(String teacher, String yearsem, String prtype) throws Exception {
        JSONObject lights = data.getJSONObject("lights").optJSONObject(yearsem);
        JSONArray advisees = data.getJSONObject("advisees").optJSONArray(teacher);
        JSONArray list = new JSONArray();
        for (int i = 0; lights != null && advisees != null && i < advisees.length(); i++) {
            String stuno = advisees.getString(i);
            JSONObject own = lights.optJSONObject(stuno);
            if (own == null) {
                continue;
            }
            JSONArray courList = new JSONArray();
            double credits = 0, risk = 0;
            int red = 0, yellow = 0;
            for (Iterator<String> it = own.keys(); it.hasNext(); ) {
                JSONObject c = courses.getJSONObject(it.next());
                String lno = own.getString(c.getString("classId"));
                credits += c.getDouble("credit");
                risk += lno.equals("G") ? 0 : c.getDouble("credit");
                red += lno.equals("R") ? 1 : 0;
                yellow += lno.equals("Y") ? 1 : 0;
                courList.put(new JSONObject().put("courInfo", c.getString("classId") + " " + c.getString("className"))
                        .put("teafnam", c.getString("teacherName")).put("lno", lno));
            }
            long rate = Math.round(100 * risk / credits);
            if (prtype.equals("1") && rate <= 30 || prtype.equals("2") && risk == 0) {
                continue;
            }
            list.put(new JSONObject().put("stuInfo", stuno + " " + Core.user(stuno).getString("userName"))
                    .put("ngp", rate + "%").put("sucrd", num(credits)).put("rycrd", num(risk)).put("cntRed", "" + red)
                    .put("cntYellow", "" + yellow).put("cntGreen", "" + (courList.length() - red - yellow)).put("courList", courList));
        }
        if (list.length() == 0) {
            return result("false").put("ereason", lights == null ? "本學期無期中預警資料" : "查無符合條件的導生");
        }
        return items(list).put("ereason", "");
    }

    /**
     * Teaching hours of a semester: a course's weekly hours are its periods a week (a block course's
     * spread over the semester's weeks), weighted by its weight; totals are over the weeks; of the
     * other hours, kind 1 counts and kind 2 doesn't; categories 1..D sum the weighted hours.
     */
    private static JSONObject hours(String teacher, String yearsem) throws Exception {
        double[] cat = new double[13];
        double weighted = 0, plain = 0;
        JSONArray courList = new JSONArray();
        for (JSONObject c : taught(teacher, yearsem)) {
            int periods = 0;
            for (Iterator<String> wk = c.getJSONObject("meets").keys(); wk.hasNext(); ) {
                periods += c.getJSONObject("meets").getJSONArray(wk.next()).length();
            }
            double hr = (double) periods * c.optInt("blockWeeks", weeks) / weeks, hrWeight = hr * c.optDouble("weight", 1);
            plain += hr;
            weighted += hrWeight;
            cat[Integer.parseInt(c.optString("cat", "1"), 16) - 1] += hrWeight;
            courList.put(new JSONObject().put("chineseco", c.getString("className")).put("extInfo", extInfo(c))
                    .put("hr", num(hr)).put("hrWeight", num(hrWeight)));
        }
        JSONObject other = data.getJSONObject("other").optJSONObject(teacher);
        other = other == null || other.optJSONObject(yearsem) == null ? new JSONObject() : other.getJSONObject(yearsem);
        double hrcz = other.optDouble("hrc1", 0);
        JSONObject hr = new JSONObject().put("courList", courList).put("hrw", num(weighted)).put("hrtot", num(weighted * weeks))
                .put("hrtotnw", num(plain * weeks)).put("hrwcz", num(weighted + hrcz)).put("hrtotcz", num((weighted + hrcz) * weeks))
                .put("hrc1", num(hrcz)).put("hrc2", num(other.optDouble("hrc2", 0))).put("hrcz", num(hrcz));
        for (int k = 0; k < cat.length; k++) {
            hr.put("hr" + Integer.toHexString(k + 1), num(cat[k]));
        }
        JSONArray reduced = other.optJSONArray("hrr");
        double total = 0;
        for (int k = 0; k < 3; k++) {
            total += reduced == null ? 0 : reduced.getDouble(k);
            hr.put("hrr" + (k + 1), num(reduced == null ? 0 : reduced.getDouble(k)));
        }
        return items(hr.put("hrrt", num(total)));
    }

    /** The courses a teacher gives in a semester, each with its kind: main, shared (co) or block. */
    private static List<JSONObject> taught(String teacher, String yearsem) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> it = courses.keys(); it.hasNext(); ) {
            JSONObject c = courses.getJSONObject(it.next());
            boolean main = c.getString("teafno").equals(teacher);
            JSONArray co = c.optJSONArray("co");
            boolean shared = false;
            for (int i = 0; co != null && i < co.length(); i++) {
                shared |= co.getString(i).equals(teacher);
            }
            if ((main || shared) && c.optString("yearsem", data.getString("semester")).equals(yearsem)) {
                list.add(new JSONObject(c.toString()).put("kind", c.has("blockWeeks") ? KINDS[2] : main ? KINDS[0] : KINDS[1]));
            }
        }
        return list;
    }

    private static String extInfo(JSONObject c) throws Exception {
        return c.getString("classId") + " " + c.getString("classRoom");
    }

    /** The rows of a list in the data that belong to a teacher. */
    private static List<JSONObject> rows(String name, String teacher) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray(name);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("teafno").equals(teacher)) {
                list.add(all.getJSONObject(i));
            }
        }
        return list;
    }

    private static String teacher(CampusServer.Request r) {
        return r.param("teafno").isEmpty() ? r.user() : r.param("teafno");
    }

    /** The school year of a yearsem, e.g. 113 of 1131. */
    private static String year(JSONObject row) throws Exception {
        String yearsem = row.getString("yearsem");
        return yearsem.substring(0, yearsem.length() - 1);
    }

    /** A number as the school's pages show it: at most two decimals, no trailing zeros. */
    private static String num(double value) {
        return BigDecimal.valueOf(Math.round(value * 100) / 100.0).stripTrailingZeros().toPlainString();
    }
}
