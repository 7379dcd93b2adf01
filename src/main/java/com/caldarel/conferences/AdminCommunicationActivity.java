/*
 * Binds to WSService and also starts it. It keeps the bound instance in myService once
 * onServiceConnected runs. AdminBroadcastFragment calls sendBroadcast, which hands the message to
 * the service's push method and reports through the callback. Until the connection arrives,
 * myService is null and every send fails through the callback.
 */
package com.caldarel.conferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.caldarel.access.services.WSBroadcast;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;

@EActivity(R.layout.activity_admin_communication)
public class AdminCommunicationActivity extends EZDrawerActivity {

    private final AdminCommunicationActivity this_ = this;
    private static final String TAG = "AdminCommunicationAct";
    /**
     * Null until onServiceConnected; on disconnect only isBound is cleared and the reference is
     * kept.
     */
    private WSService myService;
    private boolean isBound;
    /**
     * Kept so onDestroy can tell that a bind was made.
     */
    private Intent wsservice;

    @FragmentById
    AdminBroadcastFragment broadcastAdminFragment;

    @FragmentById
    AdminPollsFragment pollsAdminFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.wsservice = new Intent(this, WSService.class);
        // BIND_AUTO_CREATE creates the service for this binding if it is not already running.
        bindService(wsservice, serviceConnectionListener, Context.BIND_AUTO_CREATE);
        WSService.start(this_);
    }

    private ServiceConnection serviceConnectionListener = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.v(TAG, "onServiceConnected");
            // The cast assumes the binder is WSService's own _Binder, as returned in the same
            // process.
            WSService._Binder binder = (WSService._Binder) service;
            myService = binder.getService();
            isBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.v(TAG, "onServiceDisconnected");
            isBound = false;
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The service is bound in onCreate, so it is unbound here whether or not a connection is
        // currently reported.
        if(wsservice != null) unbindService(serviceConnectionListener);
    }

    public void sendBroadcast(WSBroadcast._Data_broadcast message, CallbackSimple callback)
    {
        if(CommonAuxiliary.$(myService))
        {
            myService.sendBroadcastPushMessage(message);
            // Success is reported as soon as sendBroadcastPushMessage returns, with the message
            // itself as the response.
            if(CommonAuxiliary.$(callback))callback.onSuccess(message);
        }
        else
        {
            Log.wtf(TAG, "SERVICE WAS NOT INITIALIZED when trying to send broadcast push message");
            // Failure carries a null error message.
            if (CommonAuxiliary.$(callback)) callback.onFail(null);
        }
    }
}
