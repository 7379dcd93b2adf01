/*
 * Hosts a scroll view with a parallax header image, a content container and a loading view, wiring
 * the header's search box to a filter supplied by the subclass. Subclasses call setHeaderView
 * first, since it looks up the scroll view, container and loading view that setmContentView and
 * defaultListener use, and setAdapter before the user can type in the search. Parallax stays off
 * while the header is attached and is switched on each time the window gains focus.
 * defaultListener toggles the loading view, the search spinner and the scroll view as a REST call
 * starts, succeeds or fails.
 */
package com.caldarel.conferences;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldarel.access.RestJsonCall;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.obtedor.parallaxlistview.ParallaxScollView;
import com.viewpagerindicator.PageIndicator;

public class EZParallaxActivity extends EZDrawerActivity
{

	protected ParallaxScollView parallaxScrollView;
	protected PageIndicator pagerIndicator;
	private ViewGroup container;
	protected TopSearchView topSearchView;
	protected EZLoadingView loading;
	private View title;
	private EZParallaxActivity this_ = this;

	/**
	 * Receives the search text; dereferenced in both search callbacks, so setAdapter must run
	 * before the search is used.
	 */
	private mFilterable fadapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_parallax_scroll);
	}

	/**
	 * With a non-null container the layout is attached to it and, as LayoutInflater does when
	 * given a root, the container itself is returned; before setHeaderView has run container is
	 * null, so the inflated view comes back unattached.
	 */
	public ViewGroup setmContentView(int layoutResID)
	{
		return (ViewGroup) View.inflate(this_, layoutResID, container);
	}

	/*
		set header view to the root of activity. topview is the view to show as header.
	 */
	public void setHeaderView(ParallaxHeader topview,int coverResId)
	{
		initParallax();

		// Header height is 70% of top_image_height, truncated by the cast: a dimension of 300 px
		// gives 210 px.
		topview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (getResources().getDimension(R.dimen.top_image_height) * 0.7)));
		ImageView headerbg = topview.findViewById(coverResId);
		pagerIndicator = topview.findViewById(R.id.pagerIndicator);
		parallaxScrollView.setParallaxImageView(headerbg);

		title = topview.findViewById(R.id.title);

		// Parallax is kept off here and enabled in onWindowFocusChanged, once the window is shown.
		parallaxScrollView.setEnabledParallax(false);
		// Index 0 puts the header above any content already inflated into the container.
		container.addView(topview, 0);

		topSearchView = topview.getTopSearchView();
		topSearchView.setListener(new TopSearchView.SearchListener()
		{
			@Override
			public void onFilterChanged(String oldFilter, String newFilter)
			{
				fadapter.filter(newFilter);
			}

			@Override
			public void onSearchShown()
			{
				// Width 0 with weight 1 lets the open search box take the remaining width of its
				// row, freed by hiding the title.
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				CommonAuxiliary.gone(title);
			}

			@Override
			public void onSearchHidden()
			{
				topSearchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
						.LayoutParams.WRAP_CONTENT));
				title.setVisibility(View.VISIBLE);
				// Passing null tells the adapter the search was closed so it can undo the filter.
				fadapter.filter(null);
			}
		});

	}

	private void initParallax()
	{
		// The three views are looked up together, so container and loading are only valid after
		// this has run once.
		if (!CommonAuxiliary.$(parallaxScrollView))
		{
			parallaxScrollView = findViewById(R.id.parallaxscollview);
			container = findViewById(R.id.container);
			loading = findViewById(R.id.loading);
		}
	}

	public void setAdapter(mFilterable adapter)
	{
		fadapter = adapter;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// Runs on every focus gain; the exception from a missing scroll view, as when
			// setHeaderView never ran, is printed rather than thrown.
			try
			{
				parallaxScrollView.setViewsBounds(2);
				parallaxScrollView.setEnabledParallax(true);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected interface mFilterable
	{
		void filter(String text);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open search and only leaves the activity when the search is closed.
		if (topSearchView.isOpen())
			topSearchView.hideSearch();
		else
			super.onBackPressed();
	}

	protected RestJsonCall.SimpleCommunicationListener defaultListener = new RestJsonCall.SimpleCommunicationListener()
	{

		@Override
		public void onUnableToConnect()
		{
			// A connection failure shows the same state as any other failure.
			onFailure();
		}

		@Override
		public void onSuccess(Object response)
		{
			super.onSuccess(response);
			// The view changes are posted with runOnUiThread so they run on the main thread
			// whatever thread delivers the callback.
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					topSearchView.showLoading(false);
					loading.setVisibility(View.GONE);
					parallaxScrollView.setVisibility(View.VISIBLE);

				}
			});
		}

		@Override
		public void onFailure()
		{
			super.onFailure();
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					topSearchView.showLoading(false);
					loading.setVisibility(View.GONE);
					// INVISIBLE rather than GONE keeps the scroll view's space in the layout while
					// the loading view is hidden.
					parallaxScrollView.setVisibility(View.INVISIBLE);
				}
			});
		}

		@Override
		public void onCommunicationStarted()
		{
			super.onCommunicationStarted();
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					topSearchView.showLoading(true);
					loading.setVisibility(View.VISIBLE);
					parallaxScrollView.setVisibility(View.INVISIBLE);
				}
			});
		}
	};
}
