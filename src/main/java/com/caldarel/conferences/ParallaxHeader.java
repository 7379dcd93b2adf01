/*
 * Header view that inflates a layout with a background image, title, back button, search view,
 * empty-list placeholder and custom container. Its default search listener filters the Filterable
 * given to setAdapter, so setAdapter must be called before the user searches. The back button
 * finishes the hosting context when that context is an Activity.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;

public class ParallaxHeader extends FrameLayout {

	private int layoutResId = R.layout.parallax_header;
	private ImageView headerbg;
	private TextView titleTV;
	private TopSearchView topSearchView;
	private View emptyListview;
	protected Filterable adapter;
	private RelativeLayout custom_container;

	/**
	 * Uses the default layout and sets no title or background.
	 */
	private ParallaxHeader(Context context) {
		super(context);
		init(layoutResId);
	}
	/**
	 * The layout must contain headerbg, backButton, title and topSearchView, because init and this
	 * constructor use them without null checks.
	 */
	public ParallaxHeader(Context context, int headerLayoutResId, int titleResId, int bgImageResId) {
		super(context);
		init(headerLayoutResId);
		titleTV.setText(getContext().getString(titleResId));
		headerbg.setBackgroundResource(bgImageResId);
	}
	public ParallaxHeader(Context context, int titleResId, int bgImageResId) {
		this(context, R.layout.parallax_header, titleResId, bgImageResId);
	}
	public void setAdapter(Filterable adapter) {
		this.adapter = adapter;
	}

	private void init(int layoutResId) {
		// Inflates into this frame, so the layout's children become its direct children.
		inflate(getContext(), layoutResId, this);

		headerbg = (ImageView) findViewById(R.id.headerbg);
		View backButton = findViewById(R.id.backButton);
		titleTV = (TextView) findViewById(R.id.title);
		topSearchView = (TopSearchView) findViewById(R.id.topSearchView);
		emptyListview = findViewById(R.id.emptyListview);
		custom_container = (RelativeLayout) findViewById(R.id.custom_container);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the context is not an Activity, the cast fails and the exception is only
				// printed.
				try {
					((Activity) getContext()).finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		topSearchView.setListener(searchDefaultFilter);
	}

	public TopSearchView getTopSearchView() {
		return topSearchView;
	}

	/**
	 * When search opens, the search view takes the remaining width and the title is hidden.
	 * Closing search clears the filter with null; each text change filters the adapter.
	 */
	public final TopSearchView.SearchListener searchDefaultFilter = new TopSearchView.SearchListener() {
		@Override
		public void onSearchShown() {
			topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			CommonAuxiliary.gone(titleTV);
		}

		@Override
		public void onSearchHidden() {
			topSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			CommonAuxiliary.visible(titleTV);
			adapter.getFilter().filter(null);
		}

		@Override
		public void onFilterChanged(String oldFilter, String newFilter) {
			adapter.getFilter().filter(newFilter);
		}
	};

	/**
	 * Shows or hides the empty-list placeholder.
	 */
	public void showEmpty(boolean show) {
		CommonAuxiliary.visible(emptyListview, show);
	}

	public void addCustomView(View v) {
		custom_container.addView(v);
	}
}
