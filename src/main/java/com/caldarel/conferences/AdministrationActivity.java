/*
 * Shows an admin dashboard for the current map. Six hexagon buttons fly in one after another over
 * the map's cover image, with live counters for total and online users. onCreate starts the
 * animations, binds to WSService and fetches the total once. onResume/onPause start and stop a
 * two-second timer that refreshes the online count. A connectivity receiver disables the hexagons
 * when the network drops and replays their entrance when it returns. A broadcast composed in the
 * launched screen comes back through onActivityResult and is sent by the bound service.
 */
package com.caldarel.conferences;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSBroadcast;
import com.caldarel.access.services.WSStore;
import com.caldarel.conferences.visual.HexagonView;
import com.caldarel.socket.OnlineUsersManager;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdministrationActivity extends EZDrawerActivity {

    private AdministrationActivity activity = this;
    /**
     * Indexed 0 to 5, in the order hex1 to hex6; getTranslX and getTranslY give each index its
     * start offset.
     */
    private HexagonView[] hexs = new HexagonView[6];
    private ImageView bgcover;

    /**
     * Created in each onResume and cancelled in onPause, because a cancelled Timer can't schedule
     * new tasks.
     */
    private Timer timer;
    private TextView onlineUsersCounter;
    private TextView totalUsersCounter;

    /**
     * Tags the broadcast-composer launch, so onActivityResult can tell its result apart.
     */
    private static final int REQUESTCODE_BROADCAST = 12096;

    private Intent wsservice;
    /**
     * Null until onServiceConnected runs, which happens after onCreate returns; onActivityResult
     * checks it before use.
     */
    private WSService myService;
    private boolean isBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonAuxiliary.setStatusBarTransparent(activity);
        setContentView(R.layout.activity_administration);

        hexs[0] = (HexagonView) findViewById(R.id.hex1);
        hexs[1] = (HexagonView) findViewById(R.id.hex2);
        hexs[2] = (HexagonView) findViewById(R.id.hex3);
        hexs[3] = (HexagonView) findViewById(R.id.hex4);
        hexs[4] = (HexagonView) findViewById(R.id.hex5);
        hexs[5] = (HexagonView) findViewById(R.id.hex6);

        bgcover = (ImageView) findViewById(R.id.bgcover);
        onlineUsersCounter = (TextView) findViewById(R.id.onlineUsersCounter);
        totalUsersCounter = (TextView) findViewById(R.id.totalUsersCounter);
        Picasso.with(activity).load(getMap().image).into(bgcover);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(networkChangeReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        final android.os.Handler handler = new Handler();
        // Staggers the entrances 100 ms apart: hex 0 starts at once and hex 5 at 500 ms, so with
        // 700 ms each the last one settles at about 1200 ms.
        for (int i = 0; i < hexs.length; i++) {
            // Kept invisible until its delayed animation fades it in, so no hexagon flashes at its
            // final spot first.
            hexs[i].setAlpha(0f);
            final int thisI = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateHex(thisI);
                }
            }, i * 100);
        }

        wsservice = new Intent(this, WSService.class);
        bindService(wsservice, serviceConnectionListener, Context.BIND_AUTO_CREATE);
        WSService.start(activity);

        //get total users count
        WSStore.getBoughtUsersForMap(activity, getMap().id, new RestJsonCall.SimpleCommunicationListener() {
            // The total is the size of the returned list, fetched once per onCreate and not
            // refreshed by the timer.
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                List<WSStore._Data_users> res = (List<WSStore._Data_users>) response;
                totalUsersCounter.setText("" + res.size());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        timer = new Timer();
        TimerTask updateUserCountTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer fires on a background thread, so the counter is read and
                        // written inside runOnUiThread.
                        int onlineUsers = OnlineUsersManager.getCount(activity);
                        onlineUsersCounter.setText("" + onlineUsers);
                        Log.v("AdministrationActivity", "onlineUsers: " + OnlineUsersManager.get(activity));
                    }
                });
            }
        };

        // First run at once, then every 2000 ms until onPause cancels it.
        timer.scheduleAtFixedRate(updateUserCountTimerTask, 0, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.cancel();
    }

    public void animateHex(int hexIndex) {
        // Moves a hexagon from its corner offset to its layout position while scaling from 0 to 1
        // and fading in, all over 700 ms.
        AnimatorSet anim1 = new AnimatorSet();
        anim1.playTogether(
                ObjectAnimator.ofFloat(hexs[hexIndex], "translationX", new float[] { getTranslX(hexIndex), 0 }),
                ObjectAnimator.ofFloat(hexs[hexIndex], "translationY", new float[] { getTranslY(hexIndex), 0 }),
                ObjectAnimator.ofFloat(hexs[hexIndex], "scaleX", new float[] { 0, 1 }),
                ObjectAnimator.ofFloat(hexs[hexIndex], "scaleY", new float[] { 0, 1 }),
                ObjectAnimator.ofFloat(hexs[hexIndex], "alpha", new float[] { 0, 1 }));
        // The overshoot makes each hexagon pass its final position slightly and settle back.
        anim1.setInterpolator(new OvershootInterpolator(1f));
        anim1.setDuration(700);
        anim1.start();
    }

    /**
     * Indices 0, 4 and 5 start 190 px to the left and 1, 2 and 3 start 190 px to the right; with
     * getTranslY, hex 0 starts at (-190, -90) and hex 3 at (190, 90).
     */
    private int getTranslX(int position) {
        switch (position) {
            case 0:
            case 4:
            case 5:
                return -190;
            default:
                return 190;
        }
    }

    private int getTranslY(int position) {
        switch (position) {
            case 0:
            case 1:
                //top
                return -90;
            case 2:
            case 5:
                //middle
                return 0;
            default:
                //bottom
                return 90;
        }
    }

    ////////service handling /////////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnectionListener = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v("AdministrationActivity", "onServiceConnected");
            // The cast holds only for WSService's own binder, which this bound Intent targets.
            WSService._Binder binder = (WSService._Binder) service;
            myService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v("AdministrationActivity", "onServiceDisconnected");
            // Only the flag is cleared; myService keeps its old reference.
            isBound = false;
        }
    };

    /**
     * Unbinds whenever the bind was requested in onCreate. The receiver registered in onCreate is
     * always unregistered here.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy(); 
        if (wsservice != null) {
            unbindService(serviceConnectionListener);
        }
        unregisterReceiver(networkChangeReceiver);
    }
    
    /**
     * On loss of connectivity all six hexagons are disabled. On regain, only the hexagons that are
     * disabled get enabled and replay their entrance, so enabled ones don't animate twice.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.v("AdministrationActivity", "onReceive: " + intent.getAction());
    		if(!InternetAccessManager.isNetworkAvailable(activity)) {
    			hexs[0].disable();
    	    	hexs[1].disable();
    	    	hexs[2].disable();
    	    	hexs[3].disable();
    	    	hexs[4].disable();
    	    	hexs[5].disable();
    		}
    		else {
    			for(int i=0; i<hexs.length; i++) {
    				if(hexs[i].isEnabled()) continue;
    				hexs[i].enable();
        	    	animateHex(i);
    			}
    		}
    	}
    };
    
    /////// button handling /////////////////////////////////////////////////////////
    public void backButtonClicked(View v) {
        finish();
    }

    public void openProceedings(View v) {
        startActivity(new Intent(activity, AdminProceedingsActivity_.class));
        overridePendingTransition(0, 0);
    }

    public void openBroadcast(View v) {
        // Launched for a result, so the composed message returns to onActivityResult under
        // REQUESTCODE_BROADCAST.
        startActivityForResultEZ(new Intent(activity, AdminCommunicationActivity_.class), REQUESTCODE_BROADCAST);
        overridePendingTransition(0, 0);
    }

    public void openPolls(View v) {
        startActivity(new Intent(activity, AdminCommunicationActivity_.class));
        overridePendingTransition(0, 0);
    }

    public void openUsersModeration(View v) {
        startActivity(new Intent(activity, AdminUsersActivity_.class));
        overridePendingTransition(0, 0);
    }

    public void openHome(View v) {
        startActivity(new Intent(activity, ConferenceHomeActivity.class));
        overridePendingTransition(0, 0);
    }

    public void openInvite(View v) {
        startActivity(new Intent(activity, AdminUsersActivity_.class));
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_BROADCAST) {
            // Any other result code, such as a cancelled composer, sends nothing; the Intent extra
            // is read only on this path.
            if (resultCode == AdminBroadcastFragment.RESULTCODE_SEND_BROADCAST) {
                WSBroadcast._Data_broadcast message = (WSBroadcast._Data_broadcast) data.getSerializableExtra("BUNDLE_MESSAGE");
                // If the service has not connected yet, the message is only logged and not sent.
                if (CommonAuxiliary.$(myService)) {
                    myService.sendBroadcastPushMessage(message);
                } else {
                    Log.wtf("AdministrationActivity", "SERVICE WAS NOT INITIALIZED when trying to send broadcast push message");
                }
            }
        }
    }
}
