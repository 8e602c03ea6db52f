/*
 * Replacement campus server, main-page services (news, about the school, calendar, questionnaires, apps, web pages).
 */
package campusserver;

public final class Services {
    static void register() throws Exception {
    }
}
