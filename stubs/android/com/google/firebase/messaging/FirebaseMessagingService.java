/*
 * Stand-in for Firebase Cloud Messaging's service: the push service can't be reached here. The
 * system starts it for com.google.firebase.MESSAGING_EVENT; a message is handed to it as a
 * RemoteMessage in the intent's extras, and onMessageReceived gets it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
