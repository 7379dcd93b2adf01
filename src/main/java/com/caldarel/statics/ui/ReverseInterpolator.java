/*
 * Mirrors an animation's progress: input 0 gives 1, 0.5 gives 0.5, and 1 gives 0.
 */
package com.caldarel.statics.ui;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {
    public ReverseInterpolator() {
    }

    @Override
    public float getInterpolation(float input) {
        return Math.abs(input - 1f);
    }
}
