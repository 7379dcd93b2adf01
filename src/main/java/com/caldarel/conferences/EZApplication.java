package com.caldarel.conferences;

import android.app.Application;
import android.util.Log;

/**
 * The application object (named in the manifest). Screens report what is shown and the steps of
 * the login funnel through EZDrawerActivity.report(); with no analytics service set, each report
 * is a log line.
 */
public class EZApplication extends Application {

    private static final String TAG = "EZApplication";

    public enum EVENT_FUNNEL {CreateAccount, Login, Skip}

    public void screen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public void event(EVENT_FUNNEL funnel, String action, String label) {
        Log.i(TAG, "event: " + funnel + ", " + action + ", " + label);
    }
}
