/*
 * Restarts the socket service through WSService.start whenever connectivity broadcasts show the
 * network coming back up. The last seen state is kept in a static field shared by all receiver
 * instances.
 */
package com.caldarel.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldarel.statics.access.InternetAccessManager;

/*when the connection state changes and the network is available
 again we reconnect with the server*/
public class NetworkChangeListener extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeListener";
    private volatile static Boolean lastConnected = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final boolean connected = InternetAccessManager.isNetworkAvailable(context);

        // Broadcasts that repeat the known state are ignored. A null last state makes the first
        // broadcast count as a change, so start runs then if the network is up.
        if (lastConnected == null || lastConnected.booleanValue() != connected) {
            Log.d(TAG, "connection changed: " + (connected ? "CONECTED" : "NOT_CONECTED"));
            lastConnected = connected;

            if (connected) {
                WSService.start(context);
            }
        }
    }
}
