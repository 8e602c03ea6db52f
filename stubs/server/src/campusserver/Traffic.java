/*
 * Replacement campus server, traffic, bus, bike and safety.
 */
package campusserver;

public final class Traffic {
    static void register() throws Exception {
    }
}
