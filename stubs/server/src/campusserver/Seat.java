/*
 * Replacement campus server, seat booking.
 */
package campusserver;

public final class Seat {
    static void register() throws Exception {
    }
}
