/*
 * Holds the names of four intent extras (title, icon resource id, start value and index) for an
 * annotated activity with no behaviour of its own.
 */
package com.caldarel.conferences;

import android.app.Activity;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_edit_attr)
public class UserAttrEditActivity extends Activity {
    public static final String BUNDLE_TITLE = "BUNDLE_TITLE";
    public static final String BUNDLE_ICON_RES_ID = "BUNDLE_ICON_RES_ID";
    public static final String BUNDLE_START_VALUE = "BUNDLE_START_VALUE";
    public static final String BUNDLE_INDEX = "BUNDLE_INDEX";

}
