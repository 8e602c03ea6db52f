/*
 * Replacement campus server, places guide and its logs.
 */
package campusserver;

public final class Places {
    static void register() throws Exception {
    }
}
