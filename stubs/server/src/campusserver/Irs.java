/*
 * Replacement campus server, interactive response system.
 */
package campusserver;

public final class Irs {
    static void register() throws Exception {
    }
}
