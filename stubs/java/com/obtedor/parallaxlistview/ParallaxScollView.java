/*
 * Small replacement written for this project for the parallax scroll view (not served by any
 * package registry): a ScrollView whose header image stretches when it is pulled past its top
 * (ParallaxZoom) and springs back on release.
 */
package com.obtedor.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ParallaxScollView extends ScrollView {

	private final ParallaxZoom zoom = new ParallaxZoom();

	public ParallaxScollView(Context context) {
		super(context);
	}

	public ParallaxScollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParallaxImageView(ImageView imageView) {
		zoom.setImageView(imageView);
	}

	/** The image may grow to ratio times the height it has now. */
	public void setViewsBounds(double ratio) {
		zoom.setBounds(ratio);
	}

	public void setEnabledParallax(boolean enabled) {
		zoom.setEnabled(enabled);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (zoom.onOverScroll(deltaY, isTouchEvent))
			return true;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			zoom.onRelease();
		return super.onTouchEvent(ev);
	}
}
