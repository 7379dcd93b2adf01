/*
 * An image view that plays a press animation when touched and sends clicks to a listener it keeps
 * itself instead of the one View stores.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;

public class EffectImageView extends ImageView {
	private static final String TAG = "EffectImageView";

	public EffectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EffectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EffectImageView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v(TAG, "Envent: " + event.getAction());
		// Only ACTION_DOWN starts the animation, and every event still goes on to the default
		// handling, which is what calls performClick on release.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.on_click_inv));
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean performClick() {
		// The base performClick is not called, so the base class's own click handling is skipped;
		// without a listener the click is reported as not handled.
		if(CommonAuxiliary.$(listener)) {
			listener.onClick(this);
			return true;
		} else {
			return false;
		}
	}

	private View.OnClickListener listener;
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// As View does, a listener makes the view clickable, so a tap reaches performClick.
		setClickable(true);
		listener = l;
	}
}
