/*
 * Handles three broadcast actions: an expired login logs the user out and reopens the splash
 * screen in a new task, a logout stops the socket service, and a cache-update action is matched
 * but does nothing.
 */
package com.caldarel.conferences.modules_extensions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.socket.WSService;
import com.caldarel.statics.login.LoginAux;

public class GenericBroadcastReceived extends BroadcastReceiver {

    private static final String TAG = "GenericBroadcastRec.";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.caldarel.socket.actions.BROADCAST_ACTION_GENERIC_LOGIN_EXPIRED".equals(action)){
            //reseteamos todo por las dudas
            LoginAux.logout(context);

            //abrimos la activity principal
            Intent ssIntent = new Intent(context,SplashScreenActivity_.class);
            // The context here belongs to a receiver, not an activity, and Android requires the
            // new-task flag to start an activity from such a context.
            ssIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(ssIntent);
        } else if
        ("com.caldarel.socket.actions.BROADCAST_ACTION_GENERIC_LOGOUT".equals(action)){
            WSService.stop(context);
        } else if ("com.caldarel.access.actions.BROADCAST_ACTION_UPDATE_CACHE".equals(action)) {
            //no es un evento de disparo
        }
    }
}
