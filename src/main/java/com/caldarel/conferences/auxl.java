package com.caldarel.conferences;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class auxl {

    /**
     * True for any non-null value, including empty strings.
     */
    static public boolean $(Object v){
        return !(v==null);
    }

    static public void gone(View v){
        v.setVisibility(View.GONE);
    }

    static public void visible(View v){
        v.setVisibility(View.VISIBLE);
    }

    static public void invisible(View v){ v.setVisibility(View.INVISIBLE); }

    /**
     * Runs the task once, on the first global layout of the view, then unregisters itself.
     */
    static public void afterViewValid(final View tv,final Runnable run){
        final ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = tv.getViewTreeObserver();
                // The task runs before removal, so if it throws, the listener stays registered.
                run.run();
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
}
