/*
 * Shows a parallax list whose header view supplies both the parallax image and the search box,
 * with an EmptyLayout over the list for loading and error states. setHeaderView must run before
 * anything else uses the list, the EmptyLayout or the search view, since it looks up the list and
 * creates the other two. Parallax stays off until the window gains focus. defaultListener switches
 * the search spinner, EmptyLayout and list visibility on the main thread as a REST call starts,
 * succeeds or fails.
 */
package com.caldarel.conferences;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.EmptyLayout;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.obtedor.parallaxlistview.ParallaxScollListView;

public class EZParallaxListActivity extends EZDrawerActivity
{

	protected TopSearchView topSearchView;
	protected ParallaxScollListView parallaxScrollView;
	protected EmptyLayout emptyLayout;
	private EZParallaxListActivity this_ = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parallax);
	}

	/*
		add topview as header of the parallax list and use its cover image for the parallax effect.
	 */
	public void setHeaderView(ParallaxHeader topview, int coverResId)
	{
		initParallax();
		ImageView headerbg = topview.findViewById(coverResId);
		parallaxScrollView.setParallaxImageView(headerbg);
		parallaxScrollView.setEnabledParallax(false);
		parallaxScrollView.addHeaderView(topview);

		// The EmptyLayout starts in its loading state with the progress spinner hidden and the
		// blue style.
		emptyLayout = new EmptyLayout(this_, parallaxScrollView);
		emptyLayout.showLoading();
		emptyLayout.setProgressVisible(false);
		emptyLayout.setStyle(EZLoadingView.STYLE.BLUE);

		topSearchView = topview.getTopSearchView();

	}

	private void initParallax()
	{
		// The list is looked up once and reused when setHeaderView is called again.
		if (!CommonAuxiliary.$(parallaxScrollView))
		{
			parallaxScrollView = findViewById(R.id.parallaxScrollView);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// Runs on each focus gain; a missing list, as when setHeaderView never ran, is printed
			// rather than thrown.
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


	@Override
	public void onBackPressed()
	{
		// Back closes an open search before it closes the activity.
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
			// Connection failures are shown with the same error state as other failures.
			onFailure();
		}

		@Override
		public void onSuccess(Object response)
		{
			super.onSuccess(response);
			// Posted to the main thread because the views are changed here.
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					topSearchView.showLoading(false);
					emptyLayout.hide();
					parallaxScrollView.setVisibilitySuper(View.VISIBLE);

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
					// The error view replaces the list, which is kept INVISIBLE so its space is
					// kept.
					emptyLayout.showError();
					parallaxScrollView.setVisibilitySuper(View.INVISIBLE);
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
					emptyLayout.showLoading();
					parallaxScrollView.setVisibilitySuper(View.INVISIBLE);
				}
			});
		}
	};
}
