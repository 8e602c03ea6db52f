/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's sender ("from"), its data
 * pairs and the body of its notification part ("gcm.notification.body"), read from a Bundle.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        String body = bundle.getString("gcm.notification.body");
        notification = body == null ? null : new Notification(body);
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && !key.startsWith("gcm.") && bundle.get(key) instanceof String) {
                data.put(key, bundle.getString(key));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
