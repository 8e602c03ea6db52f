/*
 * Replacement campus server, course evaluation.
 */
package campusserver;

public final class Evaluation {
    static void register() throws Exception {
    }
}
