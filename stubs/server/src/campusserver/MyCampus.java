/*
 * Replacement campus server, my campus: the current courses of a student or a teacher
 * (data/courses.json), and the rooms and courses that the classroom beacons unlock; from
 * data/mycampus.json the students' scores, the courses' details, and the rooms with their use by
 * date (the weekly meetings of the courses held there).
 */
package campusserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.result;
import static campusserver.CampusServer.route;

public final class MyCampus {
    static void register() throws Exception {
        JSONArray courses = data("courses").getJSONArray("courses");
        route("/app/irs_current_class", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, r.rest)) {
                list.put(new JSONObject().put("classRoom", c.getString("classRoom")).put("className", c.getString("className"))
                        .put("englishco", c.getString("englishco")).put("classId", c.getString("classId"))
                        .put("teacherList", teacherList(c)));
            }
            return items(list);
        });
        route("/app/irs_current_teacher_class", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, r.rest)) {
                // the app parses teacherList for every user type before it looks at the type
                list.put(new JSONObject().put("classRoom", c.getString("classRoom")).put("className", c.getString("className"))
                        .put("classId", c.getString("classId")).put("teafno", c.getString("teafno")).put("seqno", c.getString("seqno"))
                        .put("teacherList", teacherList(c)));
            }
            return items(list);
        });
        route("/app/irs_beacon_classroom", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, r.rest)) {
                if (!c.getString("classRoom").isEmpty()) {
                    list.put(new JSONObject().put("roomno", c.getString("classRoom")));
                }
            }
            return items(list);
        });
        route("/app/irs_current_class_by_room", r -> {
            String[] roomAndUser = r.rest.split("/", 2);
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, roomAndUser.length > 1 ? roomAndUser[1] : "")) {
                if (c.getString("classRoom").equals(roomAndUser[0])) {
                    list.put(new JSONObject().put("cono", c.getString("classId")).put("teafno", c.getString("teafno"))
                            .put("teafnam", c.getString("teacherName")).put("teafenam", c.getString("teafenam"))
                            .put("seqno", c.getString("seqno")).put("chineseco", c.getString("className"))
                            .put("englishco", c.getString("englishco")));
                }
            }
            return items(list);
        });

        JSONObject my = data("mycampus");
        JSONObject current = my.getJSONObject("current");
        JSONObject info = my.getJSONObject("courses");
        JSONArray scores = my.getJSONArray("scores");
        JSONArray rooms = my.getJSONArray("rooms");
        route("/app/myscore_sem", r -> {
            String id = Core.decrypt(r.param("id"));
            java.util.TreeMap<Integer, JSONObject> sems = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
            if (!of(courses, id).isEmpty()) {
                sems.put(current.getInt("syear") * 10 + current.getInt("sem"), current);
            }
            for (int i = 0; i < scores.length(); i++) {
                JSONObject s = scores.getJSONObject(i);
                if (s.getString("stuno").equals(id)) {
                    sems.put(s.getInt("syear") * 10 + s.getInt("sem"), new JSONObject().put("syear", s.getString("syear")).put("sem", s.getString("sem")));
                }
            }
            return items(new JSONArray(sems.values()));
        });
        route("/app/myscore_his", r -> {
            String id = Core.decrypt(r.param("id"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < scores.length(); i++) {
                JSONObject s = scores.getJSONObject(i);
                if (s.getString("stuno").equals(id) && s.getString("syear").equals(r.param("year")) && s.getString("sem").equals(r.param("sem"))) {
                    list.put(s);
                }
            }
            if (list.length() == 0) {
                return result("false").put("reason", "本學期尚無成績").put("ereason", "No scores for this semester yet");
            }
            return items(list).put("reason", "").put("ereason", "");
        });
        route("/app/myclass", r -> {
            String id = Core.decrypt(r.param("id"));
            JSONObject user = Core.user(id);
            if (user == null || !user.getString("password").equals(Core.decrypt(r.param("pw")))) {
                return result("false");
            }
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, id)) {
                JSONObject more = info.getJSONObject(c.getString("seqno"));
                list.put(new JSONObject().put("seqno", c.getString("seqno")).put("chineseco", c.getString("className"))
                        .put("englishco", c.getString("englishco")).put("sm", more.getString("sm")).put("esm", more.getString("esm"))
                        .put("credit", more.getString("credit")).put("teacherName", c.getString("teacherName"))
                        .put("teafenam", c.getString("teafenam")));
            }
            return items(list);
        });
        route("/app/myclass_detail", r -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < courses.length(); i++) {
                JSONObject c = courses.getJSONObject(i);
                if (c.getString("seqno").equals(r.param("seq"))) {
                    JSONObject more = info.getJSONObject(c.getString("seqno"));
                    list.put(new JSONObject().put("seqno", c.getString("seqno")).put("chineseco", c.getString("className"))
                            .put("englishco", c.getString("englishco")).put("teafnam", c.getString("teacherName"))
                            .put("teafenam", c.getString("teafenam")).put("deptnam", more.getString("deptnam"))
                            .put("edeptnam", more.getString("edeptnam")).put("credit", more.getString("credit"))
                            .put("cm", String.valueOf(c.getJSONArray("students").length())).put("sm", more.getString("sm"))
                            .put("esm", more.getString("esm")).put("outline", more.getJSONArray("outline"))
                            .put("textbook", more.getJSONArray("textbook")));
                }
            }
            return items(list);
        });
        route("/app/classroom_list", r -> items(rooms));
        route("/app/classroom_usage_bydate", r -> {
            JSONObject room = room(rooms, r.param("plano"));
            JSONArray list = new JSONArray();
            if (room != null) {
                list.put(usage(courses, info, room, java.time.LocalDate.parse(r.param("date"))));
            }
            return items(list);
        });
        route("/app/classroom_usage", r -> {
            // the room's use on the given weekday (wk: 0 Sunday .. 6 Saturday) in the four weeks from date
            JSONObject room = room(rooms, r.param("plano"));
            JSONArray list = new JSONArray();
            java.time.LocalDate day = java.time.LocalDate.parse(r.param("date"));
            for (int i = 0; room != null && i < 28; i++, day = day.plusDays(1)) {
                if (String.valueOf(day.getDayOfWeek().getValue() % 7).equals(r.param("wk"))) {
                    list.put(usage(courses, info, room, day).put("no", room.getString("no")).put("name", room.getString("name"))
                            .put("bdate", day.toString()));
                }
            }
            return items(list);
        });
    }

    static JSONArray teacherList(JSONObject c) throws Exception {
        return new JSONArray().put(new JSONObject().put("teacherName", c.getString("teacherName"))
                .put("teafenam", c.getString("teafenam")).put("teacherNo", c.getString("teafno")).put("seqno", c.getString("seqno")));
    }

    static JSONObject room(JSONArray rooms, String no) throws Exception {
        for (int i = 0; i < rooms.length(); i++) {
            if (rooms.getJSONObject(i).getString("no").equals(no)) {
                return rooms.getJSONObject(i);
            }
        }
        return null;
    }

    /** A room's 14 periods on a day (t1 08:10-09:00 .. t14 21:10-22:00): free, or the course that meets there. */
    static JSONObject usage(JSONArray courses, JSONObject info, JSONObject room, java.time.LocalDate day) throws Exception {
        JSONObject row = new JSONObject();
        for (int n = 1; n <= 14; n++) {
            row.put("t" + n, "可借").put("et" + n, "Available");
        }
        int wk = day.getDayOfWeek().getValue() % 7;
        for (int i = 0; i < courses.length(); i++) {
            JSONObject c = courses.getJSONObject(i);
            JSONArray meets = c.getString("classRoom").equals(room.getString("no"))
                    ? info.getJSONObject(c.getString("seqno")).getJSONArray("meets") : new JSONArray();
            for (int j = 0; j < meets.length(); j++) {
                JSONArray slots = meets.getJSONObject(j).getInt("wk") == wk ? meets.getJSONObject(j).getJSONArray("slots") : new JSONArray();
                for (int k = 0; k < slots.length(); k++) {
                    row.put("t" + slots.getInt(k), "上課 " + c.getString("className")).put("et" + slots.getInt(k), "Class " + c.getString("englishco"));
                }
            }
        }
        return row;
    }

    /** The courses that a user takes or teaches. */
    static java.util.List<JSONObject> of(JSONArray courses, String user) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject c = courses.getJSONObject(i);
            JSONArray students = c.getJSONArray("students");
            boolean takes = c.getString("teafno").equals(user);
            for (int j = 0; j < students.length() && !takes; j++) {
                takes = students.getString(j).equals(user);
            }
            if (takes) {
                list.add(c);
            }
        }
        return list;
    }
}
