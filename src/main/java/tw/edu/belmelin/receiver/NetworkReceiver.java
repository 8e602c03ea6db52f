/*
 * Shows a short toast each time the broadcast arrives while there is no usable connection, and
 * does nothing while connected.
 */
package tw.edu.belmelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Tells the user when the connection is lost (android.net.conn.CONNECTIVITY_CHANGE).
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network at all.
        if (info == null || !info.isConnected()) {
            Toast.makeText(context, "目前無法連上網路", Toast.LENGTH_SHORT).show();
        }
    }
}
