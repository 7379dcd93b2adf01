/*
 * Reacts to connectivity broadcasts. When the network state differs from the last one seen, or the
 * intent carries force=true, it records the new state and then either starts the periodic run for
 * unsent data or reports that the internet is off.
 */
package com.caldarel.conferences.persistence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.statics.access.InternetAccessManager;

public class NetworkChangeListener extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeListener";

    /**
     * Static, so it is shared by every receiver instance. It is null until the first broadcast,
     * which therefore always acts.
     */
    private volatile static Boolean lastConnected = null;


    @Override
    public void onReceive(final Context context, final Intent intent) {

        boolean connected = InternetAccessManager.isNetworkAvailable(context);
        boolean forced = intent.getBooleanExtra("force", false);
        if (forced || lastConnected == null || lastConnected.booleanValue() != connected) {
            Log.d(TAG, "connection changed: " + (connected == true ? "CONECTED" : "NOT_CONECTED"));
            lastConnected = connected;
            if (connected) {
                UnsentDataHandler.startPeriodicRun(context);
            } else {
                UnsentDataHandler.notifyInternetOff(context);
            }
        }

    }

}
