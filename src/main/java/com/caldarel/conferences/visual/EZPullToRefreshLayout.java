/*
 * A pull-to-refresh layout that also watches a list's scrolling and tells a listener when the last
 * item comes into view.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.caldarel.statics.access.CommonAuxiliary;

public class EZPullToRefreshLayout extends PullRefreshLayout implements AbsListView.OnScrollListener
{
	
	public interface OnBottomListener {
		void onBottomReached();
	}
	
	private static final String TAG = "EZPullToRefreshLayout";
	
	private OnBottomListener onBottomListener;
	/**
	 * Total item count at the last bottom notice; it starts at -1 so the first bottom of any
	 * non-empty list counts.
	 */
	private int aux_lastTotalItemCount_BottomUpdated = -1;
	
	public EZPullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public EZPullToRefreshLayout(Context context)
	{
		super(context);
		init();
	}
	
	private void init()
	{
		
	}
	
	public void setListView(ListView lv)
	{
		// Replaces any scroll listener the list already had.
		lv.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// check bottom
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
			// at bottom
			if (CommonAuxiliary.$(onBottomListener) && totalItemCount != aux_lastTotalItemCount_BottomUpdated) {
				// Remembering the count gives one notice per list size. With 20 items, reaching
				// the bottom fires once and further scrolling there does nothing. After the list
				// grows to 40, reaching the bottom fires again. An empty list never fires.
				aux_lastTotalItemCount_BottomUpdated = totalItemCount;
				onBottomListener.onBottomReached();
			}
		}
	}
	
	public void setOnBottomListener(OnBottomListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}
	
}
