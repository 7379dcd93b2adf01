/*
 * Overlays a loading, empty, error or custom placeholder on top of a list area. Callers choose the
 * placeholder with the show methods, and it becomes visible only while the known item count is
 * zero. The count comes from setCount or from an observed adapter.
 */
package com.caldarel.conferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.statics.access.CommonAuxiliary;

import java.util.HashMap;
import java.util.Map;

public class EZEmptyLayout extends FrameLayout {
	private static final String TAG = "EZEmptyLayout";
	
	/**
	 * -1 means no count is known yet. showSelectedViewIfEmptyList then hides every placeholder,
	 * because it reacts only to exactly 0.
	 */
	private int lastCount = -1;
	/**
	 * Holds only the placeholders, keyed LOADING, EMPTY, ERROR or a custom key. The content view
	 * from the four-argument constructor is a child but not an entry here, so hideAll never hides
	 * it.
	 */
	private Map<String, View> views = new HashMap<String, View>();
	private View view;
	private int textColorResId = R.color.white;
	private View selectedView = null;
	
	public EZEmptyLayout(Context context) {
		super(context);
		init(EZLoadingView.STYLE.BLUE);
	}
	
	public EZEmptyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(EZLoadingView.STYLE.BLUE);
	}
	
	public EZEmptyLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(EZLoadingView.STYLE.BLUE);	
	}
	
	public EZEmptyLayout(Context context, View customView, EZLoadingView.STYLE style) {
		super(context);
		view = customView;
		// Every style except LIGHT gets semi-transparent black text. This is set before init so
		// the empty and error texts pick up the color.
		textColorResId = style != EZLoadingView.STYLE.LIGHT ? R.color.black_semit : R.color.white;
		init(style);
	}
	
	
	
	/**
	 * The adapter's own callback uses count <= 0, unlike setCount, which only treats exactly 0 as
	 * empty. The initial count is read right away, so later show calls act on it without waiting
	 * for a change.
	 */
	public void setAdapter(StoreMainActivity.ObservedAdapter adapter){
		if (CommonAuxiliary.$(adapter)){
			adapter.addOnDataChangedLister(new StoreMainActivity.OnDataChangedListener() {
				@Override
				public void onDataChanged(int count) {
					Log.v(TAG, "onDataChanged. numresults="+count+" selectedView="+selectedView);
					lastCount = count;
					if (count <= 0){
						showSelectedView();
					}else{
						hideAll();
					}
				}
			});
			lastCount = adapter.getCount();
		}
	}
	
	/**
	 * The views are added in order, so in this FrameLayout the loading view is drawn topmost.
	 * showLoading only selects the loading view because lastCount is still -1, and the direct
	 * showSelectedView call then makes it visible anyway.
	 */
	private void init(EZLoadingView.STYLE style){
		if (view != null){
			addView(view);
		}
		 
		addEmptyView();
		addErrorView();
		addLoadingView(style);
		
		showLoading();
		showSelectedView();
	}
	
	private void hideAll(){
		for (Map.Entry<String, View> v : views.entrySet()){
			v.getValue().setVisibility(View.INVISIBLE);
		}
	}
	
	private void addLoadingView(EZLoadingView.STYLE style){
		EZLoadingView ev = new EZLoadingView(getContext());
		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		ev.setLayoutParams(params);
		ev.setStyle(style);
		ev.setProgressVisible(false);
		views.put("LOADING", ev);
		ev.setVisibility(View.GONE);
		addView(ev);
	}

	private void addEmptyView(){
		TextView ev = new TextView(getContext());
		ev.setText(R.string.nothing_to_see_here);
		ev.setTextColor(getResources().getColor(textColorResId));
		ev.setGravity(Gravity.CENTER);
		views.put("EMPTY", ev);
		ev.setVisibility(View.GONE);
		addView(ev);
	}
	
	private void addErrorView(){
		TextView ev = new TextView(getContext());
		ev.setText(R.string.some_problem_happened_check_your_internet_connection_or_try_again_later);
		ev.setTextColor(getResources().getColor(textColorResId));
		ev.setGravity(Gravity.CENTER);
		views.put("ERROR", ev);
		ev.setVisibility(View.GONE);
		addView(ev);
	}
	
	/**
	 * Custom views start hidden. Reusing a key replaces the view that the show methods and hideAll
	 * address.
	 */
	public void addCustomView(View ev, String key){
		views.put(key, ev);
		ev.setVisibility(View.GONE);
		addView(ev);
	}
	
	private void showSelectedView(){
		hideAll();
		if (CommonAuxiliary.$(selectedView)){
			selectedView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * For example, after showEmpty with lastCount 3 nothing is shown; a later setCount(0) reveals
	 * the empty text.
	 */
	private void showSelectedViewIfEmptyList(){
		if (lastCount == 0){
			showSelectedView();
		}else{
			hideAll();
		}
	}
	
	public void setCount(int count){
		lastCount = count;
		showSelectedViewIfEmptyList();
	}
	
	public void showCustom(String key){
		selectedView = views.get(key);
		showSelectedViewIfEmptyList();
	}
	
	public void setErrorButtonClickListener(View.OnClickListener onClickListener){
	}
	
	public void showError(){
		selectedView = views.get("ERROR");
		showSelectedViewIfEmptyList();
	}
	
	public void showEmpty(){
		selectedView = views.get("EMPTY");
		showSelectedViewIfEmptyList();
	}
	
	public void showLoading(){
		selectedView = views.get("LOADING");
		showSelectedViewIfEmptyList();
	}
}
