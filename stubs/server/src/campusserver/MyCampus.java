/*
 * Replacement campus server, my campus: the current courses of a student or a teacher
 * (data/courses.json), and the rooms and courses that the classroom beacons unlock.
 */
package campusserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static campusserver.CampusServer.data;
import static campusserver.CampusServer.items;
import static campusserver.CampusServer.route;

public final class MyCampus {
    static void register() throws Exception {
        JSONArray courses = data("courses").getJSONArray("courses");
        route("/app/irs_current_class", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, r.rest)) {
                JSONObject teacher = new JSONObject().put("teacherName", c.getString("teacherName"))
                        .put("teafenam", c.getString("teafenam")).put("teacherNo", c.getString("teafno"))
                        .put("seqno", c.getString("seqno"));
                list.put(new JSONObject().put("classRoom", c.getString("classRoom")).put("className", c.getString("className"))
                        .put("englishco", c.getString("englishco")).put("classId", c.getString("classId"))
                        .put("teacherList", new JSONArray().put(teacher)));
            }
            return items(list);
        });
        route("/app/irs_current_teacher_class", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : of(courses, r.rest)) {
                list.put(new JSONObject().put("classRoom", c.getString("classRoom")).put("className", c.getString("className"))
                        .put("classId", c.getString("classId")).put("teafno", c.getString("teafno")).put("seqno", c.getString("seqno")));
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
