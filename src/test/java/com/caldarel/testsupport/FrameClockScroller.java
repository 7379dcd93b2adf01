package com.caldarel.testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/**
 * The host's clock for scrollers: on a device a frame (16 ms) passes between two steps of a scroll that posts
 * itself again until it is done; under Robolectric's paused clock it would never be done.
 * Registered for every test in robolectric.properties.
 */
@Implements(Scroller.class)
public class FrameClockScroller {

    @RealObject
    private Scroller real;

    @Implementation
    protected boolean computeScrollOffset() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        return reflector(ScrollerReflector.class, real).computeScrollOffset();
    }

    @ForType(Scroller.class)
    interface ScrollerReflector {
        @Direct
        boolean computeScrollOffset();
    }
}
