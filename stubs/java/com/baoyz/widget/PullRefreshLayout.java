/*
 * Small replacement written for this project for baoyz PullRefreshLayout (not served by any
 * package registry): a layout around one scrolling view. Pulling down while that view is at its
 * top moves it down; released far enough, it shows a spinner above it and calls the listener.
 * setRefreshing(false) puts the view back.
 */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** The spinner's height, the pull that starts a refresh and the longest pull, in dp. */
	private static final int SPINNER_DP = 40;
	private static final int TRIGGER_DP = 64;
	private static final int MAX_PULL_DP = 120;

	private final ProgressBar spinner;
	private final int touchSlop;
	private final float density;

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;
	private boolean pulling;

	public PullRefreshLayout(Context context) {
		this(context, null);
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		spinner.setVisibility(View.GONE);
		int size = (int) (SPINNER_DP * density);
		LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lp.topMargin = (int) ((TRIGGER_DP - SPINNER_DP) * density / 2);
		addView(spinner, lp);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** Shows or hides the refreshing state without calling the listener. */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		View target = getTarget();
		if (target != null)
			target.setTranslationY(refreshing ? TRIGGER_DP * density : 0);
	}

	/** The view added after the spinner. */
	private View getTarget() {
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) != spinner)
				return getChildAt(i);
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View target = getTarget();
		if (refreshing || target == null || target.canScrollVertically(-1))
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - downY > touchSlop)
				pulling = true;
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View target = getTarget();
		if (!pulling || target == null)
			return super.onTouchEvent(ev);
		float pull = Math.max(0, Math.min((ev.getY() - downY) / 2, MAX_PULL_DP * density));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			target.setTranslationY(pull);
			return true;
		case MotionEvent.ACTION_UP:
			pulling = false;
			if (pull >= TRIGGER_DP * density) {
				setRefreshing(true);
				if (listener != null)
					listener.onRefresh();
			} else {
				target.setTranslationY(0);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			target.setTranslationY(0);
			return true;
		default:
			return true;
		}
	}
}
