/*
 * Crash handler that logs the error, relaunches the splash screen with a crash flag, ends the
 * process, then passes the error on to the earlier default handler.
 */
package com.caldarel.conferences;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UnCaughtException implements Thread.UncaughtExceptionHandler {
    private Context context;
    private static final String TAG = "UnCaughtException";

    public UnCaughtException(Context ctx)
    {
        context = ctx;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        showMessage(e);
        defaultHandler.uncaughtException(t, e);
    }

    /**
     * Read when this object is built, so it holds whichever handler was the default before this
     * one was installed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public void showMessage(Throwable e)
    {
        Log.e(TAG,"CAUGHT EXCEPTION");
        e.printStackTrace();
        Intent intent = new Intent (context, SplashScreenActivity_.class);
        intent.putExtra("BUNDLE_CRASHED", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
