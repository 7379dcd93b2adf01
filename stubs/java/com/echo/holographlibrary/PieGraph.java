/*
 * Small replacement written for this project for the holographlibrary pie chart (not served by any
 * package registry): draws its slices as sectors of a circle, each as large as its share of the
 * values, from the top clockwise; a touch reports the index of the slice under the finger (-1
 * outside the circle) to the OnSliceClickedListener.
 */
package com.echo.holographlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieGraph extends View {

	public interface OnSliceClickedListener {
		void onClick(int index);
	}

	private static final long ANIMATION_MS = 500;

	private final List<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private OnSliceClickedListener onSliceClickedListener;

	public PieGraph(Context context) {
		super(context);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSliceClickedListener(OnSliceClickedListener listener) {
		onSliceClickedListener = listener;
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		invalidate();
	}

	public PieSlice getSlice(int index) {
		return slices.get(index);
	}

	/** Moves every slice's value from where it is to its goal value. */
	public void animateToGoalValues() {
		final float[] start = new float[slices.size()];
		for (int i = 0; i < start.length; i++)
			start[i] = slices.get(i).getValue();
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (int i = 0; i < start.length && i < slices.size(); i++) {
					PieSlice slice = slices.get(i);
					slice.setValue(start[i] + (slice.getGoalValue() - start[i]) * f);
				}
				invalidate();
			}
		});
		animator.start();
	}

	private float total() {
		float total = 0;
		for (PieSlice slice : slices)
			total += Math.max(0, slice.getValue());
		return total;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = total();
		if (total <= 0)
			return;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		float angle = -90;
		for (PieSlice slice : slices) {
			float sweep = Math.max(0, slice.getValue()) / total * 360f;
			paint.setColor(slice.getColor());
			canvas.drawArc(oval, angle, sweep, true, paint);
			angle += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getActionMasked() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		if (onSliceClickedListener != null)
			onSliceClickedListener.onClick(sliceAt(event.getX(), event.getY()));
		return true;
	}

	/** The index of the slice drawn under the point, or -1. */
	private int sliceAt(float x, float y) {
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float total = total();
		if (total <= 0 || dx * dx + dy * dy > radius * radius)
			return -1;
		// Degrees clockwise from the top, as the slices are drawn.
		double touch = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
		float angle = 0;
		for (int i = 0; i < slices.size(); i++) {
			angle += Math.max(0, slices.get(i).getValue()) / total * 360f;
			if (touch < angle)
				return i;
		}
		return -1;
	}
}
