package com.caldarel.conferences;

import android.view.View;

import com.caldarel.statics.access.CommonAuxiliary;

/**
 * Older names of helpers that live in {@link CommonAuxiliary}; each one delegates there.
 */
public class auxl {

    /**
     * True for any non-null value, including empty strings.
     */
    static public boolean $(Object v){
        return CommonAuxiliary.$(v);
    }

    static public void gone(View v){
        CommonAuxiliary.gone(v);
    }

    static public void visible(View v){
        CommonAuxiliary.visible(v);
    }

    static public void invisible(View v){ CommonAuxiliary.invisible(v); }

    /**
     * Runs the task once, on the first global layout of the view, then unregisters itself.
     */
    static public void afterViewValid(final View tv,final Runnable run){
        CommonAuxiliary.afterDimensionsValid(tv, run);
    }
}
