package com.caldarel.conferences.visual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.conferences.R;

/**
 * Inflates the timeline item layout into itself and keeps its thumbnail and image views.
 */
public class TimelineDetailsItem extends FrameLayout {
	
	private View thumbnail, image;
	
	public TimelineDetailsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public TimelineDetailsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TimelineDetailsItem(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// Attached directly to this frame, so the findViewById calls below find the layout's
		// children.
		inflate(getContext(), R.layout.timeline_details_item, this);
		thumbnail = findViewById(R.id.thumbnail);
		image = findViewById(R.id.image);
	}
	
	public void setData(WSGuidemarks._Data item) {
	}
	
}
