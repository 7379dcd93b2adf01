/*
 * Runs UnsentDataHandler threads in response to intents. ACTION_PERIODIC_RUN starts a Timer,
 * ACTION_RUN_NOW runs once on a new thread, and ACTION_STOP and ACTION_INTERNET_OFF cancel the
 * timer; the latter also signals a running handler. Static state guarded by mutex keeps at most
 * one handler thread at a time, and a run that finds one active returns at once. syncOut is
 * cleared before each handler starts and set by every run request, so a request made during a run
 * triggers one more pass after the join.
 */
package com.caldarel.access.database;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.statics.access.CommonAuxiliary;

import java.util.Timer;
import java.util.TimerTask;

import static com.caldarel.statics.access.CommonAuxiliary.$;

/**
 * This is a service to be called whenever the App needs to synchronize its data with the server.
 * It implements PERIODIC behaviour by its own.
 *
 */
public class UnsentDataManager extends IntentService {

    public static final String ACTION_RUN_NOW = "ACTION_RUN_NOW";
    public static final String ACTION_PERIODIC_RUN = "ACTION_PERIODIC_RUN";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_INTERNET_OFF = "ACTION_INTERNET_OFF";
    private static final String TAG = "UnsentDataManager";
    /**
     * The Timer has one thread, and it stays blocked in r until the handler joins, so timer runs
     * never overlap.
     */
    private final static int PERIOD = 30000; //30 seconds
    private static Timer timer;
    private static TimerTask_ timerTask;
    private static final Object mutex = new Object();
    private static boolean syncOut = false;
    /**
     * The active handler thread, or null when idle; read and written under mutex.
     */
    private static UnsentDataHandler runningThread;

    private Runnable r = new Runnable() {
        public void run() {
            do {
                synchronized (mutex) {
                    // A run is already in progress, and the syncOut set by this request makes it
                    // loop again.
                    if ($(runningThread)) {
                        Log.d(TAG, "is Running. nothing done");
                        return;
                    }
                    Log.i(TAG, "start runnign now");
                    syncOut = false;
                    try {
                        runningThread = new UnsentDataHandler(UnsentDataManager.this.getApplicationContext());
                        runningThread.start();
                    } catch (Exception e) {
                    }
                    Log.d(TAG, "after thread start");
                }//sync
                Log.i(TAG, "Waiting for thread join");
                try {
                    // The join happens outside the lock so that other requests can set syncOut and
                    // return while the handler works.
                    runningThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (mutex) { runningThread = null; }
                Log.i(TAG, "after join");
            } while (syncOut);
            Log.w(TAG, "FINISH");
        }
    };

    public UnsentDataManager(String name) {
        super(name);
    }

    public UnsentDataManager() {
        super("UnsentDataManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "UnsentDataManager onHandleIntent. Action is: " + intent.getAction());
        if (ACTION_STOP.equals(intent.getAction())) {
            Log.w(TAG, "canceling timer");
            if ($(timerTask))
                timerTask.cancel();
            if ($(timer)) {
                timer.cancel();
                timer.purge();
            }
            // A cancelled Timer cannot schedule again, so both fields are cleared to let a later
            // ACTION_PERIODIC_RUN create new ones.
            timerTask = null;
            timer = null;
        } else if (ACTION_PERIODIC_RUN.equals(intent.getAction())) {
            synchronized (mutex) {
                syncOut = true;
            }
            if (!$(timer, timerTask)) {
                Log.w(TAG, "initializing timer");
                timer = new Timer();
                timerTask = new TimerTask_(r);
                // First run starts immediately (delay 0), then repeats every PERIOD ms.
                timer.schedule(timerTask, 0, PERIOD);
            } else {
                Log.d(TAG, "timer already initialized. using the existent one.");
            }

        } else if (ACTION_RUN_NOW.equals(intent.getAction())) {
            synchronized (mutex) {
                syncOut = true;
            }
            // Runs r on its own thread so onHandleIntent can return; the loop in r keeps going
            // while requests keep setting syncOut.
            new Thread(r).start();
        } else if (ACTION_INTERNET_OFF.equals(intent.getAction())) {
            Log.w(TAG, "canceling timer");

            try {
                if ($(timerTask)) {
                    timerTask.cancel();
                    timer.cancel();
                    timer.purge();
                    timerTask = null;
                    timer = null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            synchronized (mutex) {
                if (runningThread != null) {
                    // Done under mutex so runningThread cannot be cleared between the null check
                    // and these calls.
                    runningThread.releaseLock();
                    runningThread.onInternetOff();
                }
            }
        } else {
            Log.e(TAG, "Unknown action: " + intent.getAction());
        }
    }


    /**
     * Adapts the shared Runnable to a TimerTask, so timer runs go through the same single-handler
     * loop as ACTION_RUN_NOW.
     */
    private static class TimerTask_ extends TimerTask {
        private Runnable r;

        public TimerTask_(Runnable r) {
            CommonAuxiliary.check$("Parameters are valid", r);
            this.r = r;
        }

        @Override
        public void run() {
            r.run();
        }

    }
}
