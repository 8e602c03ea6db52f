/*
 * Replacement campus server, my campus: scores, timetable, classrooms, current courses, beacons.
 */
package campusserver;

public final class MyCampus {
    static void register() throws Exception {
    }
}
