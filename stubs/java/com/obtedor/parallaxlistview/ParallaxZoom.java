/*
 * Small replacement written for this project for the parallax list/scroll views (not served by any
 * package registry): the stretch both ParallaxScollListView and ParallaxScollView give their header
 * image. Pulling past the top makes the image taller, up to its bounds; letting go brings it back
 * to the height it had when the bounds were set.
 */
package com.obtedor.parallaxlistview;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.ImageView;

class ParallaxZoom {

	private static final long RETURN_MS = 300;

	private ImageView imageView;
	private int defaultHeight = -1;
	private int maxHeight = -1;
	/** The height last given to the image (its laid-out height lags behind until the next layout). */
	private int height = -1;
	private boolean enabled = true;

	void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Takes the image's current height as its rest height; it may grow to ratio times that. */
	void setBounds(double ratio) {
		if (imageView == null)
			return;
		defaultHeight = imageView.getHeight();
		height = defaultHeight;
		maxHeight = (int) (defaultHeight * ratio);
	}

	private boolean active() {
		return enabled && imageView != null && defaultHeight > 0;
	}

	/**
	 * Called with the views' overScrollBy deltaY. A pull past the top (deltaY < 0) stretches the
	 * image; returns true when the pull was used for that.
	 */
	boolean onOverScroll(int deltaY, boolean isTouchEvent) {
		if (!active() || !isTouchEvent || deltaY >= 0)
			return false;
		if (height >= maxHeight)
			return false;
		setHeight(Math.min(maxHeight, height - deltaY / 2));
		return true;
	}

	/** Called when the finger lifts: a stretched image goes back to its rest height. */
	void onRelease() {
		if (!active() || height <= defaultHeight)
			return;
		ValueAnimator animator = ValueAnimator.ofInt(height, defaultHeight);
		animator.setDuration(RETURN_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setHeight(int height) {
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		if (lp == null)
			return;
		this.height = height;
		lp.height = height;
		imageView.requestLayout();
	}
}
