/*
 * Forwards two newer platform calls, building a notification channel and registering a receiver
 * with flags, through static methods marked to silence lint's API-level check; callers must guard
 * the SDK level themselves.
 */
package tw.edu.belmelin.act;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ApiModelHelper {
    @SuppressLint("NewApi")
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    @SuppressLint("NewApi")
    public static Intent registerReceiverCompat(MainPageActivityV2 context, BroadcastReceiver mNetworkReceiver, IntentFilter filter, int flags){
       return  context.registerReceiver(mNetworkReceiver, filter, flags);
    }
}
