/*
 * Replacement campus server, galleries and their pictures.
 */
package campusserver;

public final class Gallery {
    static void register() throws Exception {
    }
}
