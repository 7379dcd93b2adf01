/*
 * Plays a one-second effect in which a copy of an image, added to a given container, slides from
 * an offset of 400,400 to 50,-100, shrinks from three times to a fifth of its size and fades out.
 * The three public overloads differ only in where the copy's picture comes from. All of them hand
 * the copy to one private method, which builds and starts the animator set. Its listener hides the
 * source view, shows the container, and hides the container again once the container is empty.
 */
package com.caldarel.conferences.visual;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldarel.statics.access.CommonAuxiliary;

public class EZAnimations {
	/**
	 * Copies the view's current look into a bitmap, and the view itself is the one hidden when the
	 * effect starts.
	 */
	public static void animateViewToNotification(final Context context, final ViewGroup animationContainer, final View v) {
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(CommonAuxiliary.getBitmapFromView(v));
		_animateViewToNotification(animationContainer, v, imageView);
	}
	/**
	 * Shares the icon's drawable instead of taking a snapshot, and the icon itself is the view
	 * hidden at the start.
	 */
	public static void animateViewToNotification(final Context context, final ViewGroup animationContainer, final ImageView presentationIcon) {
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(presentationIcon.getDrawable());
		_animateViewToNotification(animationContainer, presentationIcon, imageView);
	}
	/**
	 * No source view is passed, so nothing is hidden when this effect plays.
	 */
	public static void animateViewToNotification(final Context context, final ViewGroup animationContainer, final int resId) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(resId);
		_animateViewToNotification(animationContainer, null, imageView);
	}
	
	/**
	 * Clearing the container first means only one flying copy shows at a time. When a set ends,
	 * its copy is removed, and the container is left GONE once it is empty.
	 */
	private static void _animateViewToNotification(final ViewGroup animationContainer, final View originalView, final ImageView imageView) {
		animationContainer.removeAllViews();
		animationContainer.addView(imageView);
		// Translation values are pixel offsets from the copy's layout position, and all five
		// animators use the same 1000 ms so they finish together.
		ObjectAnimator translateX = ObjectAnimator.ofFloat(imageView, "translationX", 400, 50);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(imageView, "translationY", 400, -100);
        ObjectAnimator fadeout = ObjectAnimator.ofFloat(imageView, "alpha", 1f, 0);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageView, "scaleX", 3f, .2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 3f, .2f);

        translateX.setDuration(1000);
        translateY.setDuration(1000);
        fadeout.setDuration(1000);
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(translateX, translateY, fadeout, scaleX, scaleY);

        set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				// The source view is set to GONE, and nothing here makes it visible again.
				if(CommonAuxiliary.$(originalView)) originalView.setVisibility(View.GONE);
				animationContainer.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// If a newer effect started meanwhile, its removeAllViews already took this copy
				// out, and the newer copy keeps the count above zero, so the container stays
				// visible.
				animationContainer.removeView(imageView);
				if (animationContainer.getChildCount() == 0) animationContainer.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
        set.start();
	}
}
