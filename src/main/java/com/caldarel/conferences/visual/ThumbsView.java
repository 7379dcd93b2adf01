/*
 * Five-thumb rating bar. Clicking a thumb sets the rate to its position, 1 to 5, and updateUI
 * tints the thumbs up to that rate blue, the rest gray, and writes the score. setFixedRate shows a
 * given average and makes later clicks do nothing.
 */
package com.caldarel.conferences.visual;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.conferences.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Call setFixedRate(int) method to initialize and lock the rate bar
 * 
 */
public class ThumbsView extends FrameLayout {
	
	private static final String TAG = "ThumbsView";
	
	private List<ImageView> thumbs = new LinkedList<ImageView>();
	/**
	 * 0 means nothing is chosen; all thumbs stay gray and the label stays unset until updateUI
	 * first runs.
	 */
	private int selectedRate = 0;
	private TextView selectedRateTV;
	private boolean isFixedRate = false;
	
	public ThumbsView(Context context) {
		super(context);
		_init();
	}
	
	public ThumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}
	
	public ThumbsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ThumbsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		_init();
	}
	
	private void _init() {
		View v = inflate(getContext(), R.layout.iew_thumbs, null);
		addView(v);
		selectedRateTV = (TextView) v.findViewById(R.id.selectedRateTV);
		
		thumbs.add((ImageView) v.findViewById(R.id.thumb1));
		thumbs.add((ImageView) v.findViewById(R.id.thumb2));
		thumbs.add((ImageView) v.findViewById(R.id.thumb3));
		thumbs.add((ImageView) v.findViewById(R.id.thumb4));
		thumbs.add((ImageView) v.findViewById(R.id.thumb5));
		
		for (int i = 0; i < thumbs.size(); i++) {
			ImageView thumb = thumbs.get(i);
			// Captured separately for each thumb, so thumb1 gives 1 and thumb5 gives 5.
			final int thisRate = i + 1;
			thumb.setColorFilter(getResources().getColor(R.color.gray));
			thumb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checked inside the listener because disabling the frame does not disable its
					// child thumbs.
					if (!isFixedRate) {
						selectedRate = thisRate;
						Log.v(TAG, "selectedRate=" + selectedRate);
						updateUI();
					}
				}
			});
		}
	}
	
	private void updateUI() {
		for (int i = 0; i < thumbs.size(); i++) {
			ImageView thumb = thumbs.get(i);
			// Example: rate 3 colours indices 0 to 2 blue and indices 3 and 4 gray; a rate of 5 or
			// more colours all five.
			thumb.setColorFilter(getResources().getColor(i >= selectedRate ? R.color.gray : R.color.blue_brand));
			// Shows, for example, "3/5", or "Average: 3/5" once the rate is fixed.
			selectedRateTV.setText((isFixedRate ? "Average: " : "") + selectedRate + "/5");
		}
	}
	
	public int getSelectedRate() {
		return selectedRate;
	}
	
	public void setFixedRate(int fixedRate) {
		selectedRate = fixedRate;
		isFixedRate = true;
		// Disables only this frame; it is the isFixedRate flag that makes the thumb listeners
		// ignore clicks.
		setEnabled(false);
		updateUI();
	}
	
}
