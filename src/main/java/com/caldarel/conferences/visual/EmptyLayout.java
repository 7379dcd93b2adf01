/*
 * Extends the library empty layout so its loading state shows an EZLoadingView, and lets callers
 * restyle that view and the text colors of the empty, loading and error messages together.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.conferences.R;

public class EmptyLayout extends com.quadaren.emptylayout.EmptyLayout {

	private EZLoadingView loadingView;

	public EmptyLayout(Context context, ListView listView) {
		super(context, listView);
		init(context);
	}

	public EmptyLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		loadingView = new EZLoadingView(context);
		// Created in every constructor, so loadingView is set before setProgressVisible or
		// setStyle can be called.
		super.setLoadingView(loadingView);
	}
	
	public void setProgressVisible(boolean visible) {
		loadingView.setProgressVisible(visible);
	}
	
	public void setStyle(EZLoadingView.STYLE style) {
		loadingView.setStyle(style);
		int color;
		switch(style) {
		case DARK:
			color = android.R.color.black;
			break;
		case LIGHT:
			color = R.color.white;
			break;
		case BLUE:
			color = R.color.blue_brand_dark;
			break;
		default:
			color = R.color.white;
		}
		// Turns the chosen resource id into a color value; a message whose view id is not positive
		// is left untouched.
		color = mContext.getResources().getColor(color);
		if(mEmptyMessageViewId > 0) ((TextView) mEmptyView.findViewById(mEmptyMessageViewId)).setTextColor(color);
		if(mLoadingMessageViewId > 0) ((TextView) mLoadingView.findViewById(mLoadingMessageViewId)).setTextColor(color);
		if(mErrorMessageViewId > 0) ((TextView) mErrorView.findViewById(mErrorMessageViewId)).setTextColor(color);
	}
}
