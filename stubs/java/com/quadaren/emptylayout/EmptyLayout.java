/*
 * Small replacement written for this project for the empty-layout helper (not served by any
 * package registry): for a list view it keeps an empty, a loading and an error view
 * (res/layout/view_empty, view_loading, view_error, each with a TextView @id/textViewMessage) and
 * shows one of them, or none, over the list. The views are added to the list's parent the first
 * time one is shown.
 */
package com.quadaren.emptylayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class EmptyLayout {

	protected Context mContext;
	protected ViewGroup mEmptyView;
	protected ViewGroup mLoadingView;
	protected ViewGroup mErrorView;
	/** Id of the message TextView inside each view; 0 when the view has none. */
	protected int mEmptyMessageViewId;
	protected int mLoadingMessageViewId;
	protected int mErrorMessageViewId;

	private AbsListView mListView;

	public EmptyLayout(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		mEmptyView = (ViewGroup) inflater.inflate(R.layout.view_empty, null);
		mLoadingView = (ViewGroup) inflater.inflate(R.layout.view_loading, null);
		mErrorView = (ViewGroup) inflater.inflate(R.layout.view_error, null);
		mEmptyMessageViewId = R.id.textViewMessage;
		mLoadingMessageViewId = R.id.textViewMessage;
		mErrorMessageViewId = R.id.textViewMessage;
	}

	public EmptyLayout(Context context, AbsListView listView) {
		this(context);
		mListView = listView;
	}

	/** Puts another view in place of the loading view (before any view is shown). */
	public void setLoadingView(ViewGroup loadingView) {
		mLoadingView = loadingView;
		if (mLoadingMessageViewId > 0 && loadingView.findViewById(mLoadingMessageViewId) == null)
			mLoadingMessageViewId = 0;
	}

	public void showEmpty() {
		show(mEmptyView);
	}

	public void showLoading() {
		show(mLoadingView);
	}

	public void showError() {
		show(mErrorView);
	}

	/** Shows none of the three views. */
	public void hide() {
		show(null);
	}

	private void show(View shown) {
		attach();
		for (View view : new View[] { mEmptyView, mLoadingView, mErrorView })
			view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
	}

	private void attach() {
		if (mListView == null || !(mListView.getParent() instanceof ViewGroup))
			return;
		ViewGroup parent = (ViewGroup) mListView.getParent();
		for (View view : new View[] { mEmptyView, mLoadingView, mErrorView })
			if (view.getParent() == null)
				parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
