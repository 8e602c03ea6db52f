/*
 * Replacement campus server, teacher functions.
 */
package campusserver;

public final class Teacher {
    static void register() throws Exception {
    }
}
