/*
 * Replacement campus server, team-based learning.
 */
package campusserver;

public final class Tbl {
    static void register() throws Exception {
    }
}
