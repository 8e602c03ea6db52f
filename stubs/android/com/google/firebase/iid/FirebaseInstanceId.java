/*
 * Stand-in for Firebase Instance ID (firebase-iid): the push service can't be reached here, so the
 * token is made on this device, once per process, as a random registration id.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
