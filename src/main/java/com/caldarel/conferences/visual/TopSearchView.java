/*
 * Collapsible search bar. A button toggles an AutoCompleteTextView open or closed through
 * playETAnimation, and isOpen reads only the field's visibility, which the animation listener sets
 * on start and clears when a closing animation ends. Every text change goes to the SearchListener
 * as an old and a new filter. Closing also clears the text, the filter and the advanced-search
 * state, and reports onSearchHidden. An optional advanced-search view appears after opening when
 * setShowAdvancedSearch enables it, and setAdvancedSearchActive sets its status sign. Keyboard
 * calls cast the context to Activity, so the view must live in an Activity.
 */
package com.caldarel.conferences.visual;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.ui.ReverseInterpolator;

public class TopSearchView extends FrameLayout {
    
    private static final String TAG = "TopSearchView";
    
    public static enum STYLE {
        DEFAULT, WHITE
    }
    
    public static interface SearchListener {
        public void onFilterChanged(String oldFilter, String newFilter);
        
        public void onSearchShown();
        
        public void onSearchHidden();
    }
    
    /**
     * filterText starts null and is set back to null on close; oldFilter starts empty.
     */
    private String filterText, oldFilter = "";
    
    private AutoCompleteTextView searchACET;
    
    private ImageView searchButton;
    
    /**
     * Button icons for the closed and open states; setStyle swaps both.
     */
    private int searchResId = R.drawable.search_hex_color_s, closeResId = R.drawable.close_hex_color;
    
    private SearchListener listener;
    
    private boolean showAdvancedSearch = false;
    
    private View advacedsearch, advancedOnOffSign;
    
    public TopSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public TopSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public TopSearchView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        inflate(getContext(), R.layout.search_view, this);
        searchACET = (AutoCompleteTextView) findViewById(R.id.searchACET);
        searchButton = (ImageView) findViewById(R.id.searchButton);
        advacedsearch = findViewById(R.id.advacedsearch);
        advancedOnOffSign = findViewById(R.id.advancedOnOffSign);
        
        searchButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The choice follows the field's visibility, so the one button both opens and
                // closes the bar, and opening through showSearch() also brings up the keyboard.
                if (isOpen())
                    hideSearch();
                else
                    showSearch();
            }
            
        });
        
        searchACET.addTextChangedListener(onSearchTextChangeListener);
        
        searchACET.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down only hides the keyboard and consumes the event, so the field
                // never acts on it. All other keys, including Enter's key up, pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                    CommonAuxiliary.hideKeyboard((Activity) getContext());
                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }
    
    TextWatcher onSearchTextChangeListener = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.v(TAG, "filtering " + s);
            // The previous value is read through getFilterText before filterText is overwritten,
            // so the listener gets old and new, for example ("ab", "abc") after typing c.
            TopSearchView.this.oldFilter = getFilterText();
            TopSearchView.this.filterText = s + "";
            // Reached on every change, including the setText from setQuery and the clearing on
            // close.
            if (CommonAuxiliary.$(listener)) {
                listener.onFilterChanged(oldFilter, filterText);
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    public void showLoading(boolean loading) {
        Log.i(TAG, "showLoading: " + loading);
        // The button is shown only while not loading.
        CommonAuxiliary.visible(searchButton, !loading);
    }
    
    /**
     * Setting the text fires the watcher, so the listener sees the query as a filter change before
     * the bar opens without the keyboard. If the bar is already open, nothing more happens.
     */
    public void setQuery(String text) {
        searchACET.setText(text);
        showSearch(false);
    }
    
    public void hideSearch() {
        if (isOpen()) {
            // Only the flag is reset here; the sign is redrawn when the closing animation ends.
            isAdvancedSearchActive = false;
            Log.v(TAG, "hideSearch");
            playETAnimation(true);
            searchButton.setImageResource(searchResId);
            CommonAuxiliary.hideKeyboard((Activity) getContext());
        }
    }
    
    public void showSearch(boolean showKeyboard) {
        // Does nothing when the bar is already open, so onSearchShown is reported once per
        // opening.
        if (!isOpen()) {
            Log.v(TAG, "showSearch");
            playETAnimation(false);
            searchButton.setImageResource(closeResId);
            if (showKeyboard) {
                CommonAuxiliary.showKeyboard((Activity) getContext(), searchACET);
                searchACET.requestFocus();
            }
            if (CommonAuxiliary.$(listener))
                listener.onSearchShown();
        }
    }
    
    public void showSearch() {
        showSearch(true);
    }
    
    private void playETAnimation(final boolean closing) {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(searchACET, "translationY", -100, 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(searchACET, "rotationX", 90, 0);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(searchACET, "alpha", 0f, 1f);
        anim1.setDuration(400);
        anim2.setDuration(400);
        // The only animation played has zero duration, so opening and closing take effect without
        // a visible fade.
        anim3.setDuration(0);
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animations) {
                // The field is made visible at the start of both directions, so isOpen stays true
                // until a closing animation ends.
                CommonAuxiliary.visible(searchACET);
            }
            
            @Override
            public void onAnimationRepeat(Animator animations) {
            }
            
            @Override
            public void onAnimationEnd(Animator animations) {
                if (closing) {
                    CommonAuxiliary.gone(searchACET);
                    CommonAuxiliary.gone(advacedsearch);
                    if (CommonAuxiliary.$(listener))
                        listener.onSearchHidden();
                    // Cleared after onSearchHidden, so the watcher then reports (old text, "") to
                    // the listener, and only afterwards is filterText set to null.
                    searchACET.setText("");
                    filterText = null;
                    setAdvancedSearchActive(false);
                } else {
                    // The advanced-search view appears only when an opening animation ends with
                    // showAdvancedSearch set.
                    if (showAdvancedSearch) {
                        CommonAuxiliary.visible(advacedsearch);
                    }
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animations) {
            }
        });
        // only the alpha animation is played
        set.playTogether(anim3);
        if (closing)
            set.setInterpolator(new ReverseInterpolator());
        else
            set.setInterpolator(new AccelerateInterpolator());
        set.start();
        
    }
    
    public String getFilterText() {
        return CommonAuxiliary.$(filterText) ? filterText : "";
    }
    
    public boolean isOpen() {
        return CommonAuxiliary.isVisible(searchACET);
    }
    
    /**
     * The closed-state icon is applied at once, even while the bar is open.
     */
    public void setStyle(STYLE style) {
        switch (style) {
            case WHITE:
                searchResId = R.drawable.search_w;
                closeResId = R.drawable.close_hex_w;
                break;
            case DEFAULT:
            default:
                searchResId = R.drawable.search_hex_color;
                closeResId = R.drawable.close_hex_color;
                break;
        }
        searchButton.setImageResource(searchResId);
    }
    
    public void showSearchButton(boolean show) {
        // Alpha 0 hides the button but keeps its space and its click listener.
        searchButton.setAlpha(show ? 1 : 0);
    }
    
    /**
     * After removal the field still refers to the detached button, so later icon changes go to a
     * view that is no longer shown.
     */
    public void removeSearchButton() {
        ((ViewGroup) searchButton.getParent()).removeView(searchButton);
    }
    
    /**
     * When true, the view is not shown now but after the next opening; when false, it is hidden at
     * once. The click listener is set either way.
     */
    public void setShowAdvancedSearch(boolean showAdvancedSearch, OnClickListener advacedSearchClicked) {
        this.showAdvancedSearch = showAdvancedSearch;
        if (!showAdvancedSearch)
            CommonAuxiliary.gone(advacedsearch);
        this.advacedsearch.setOnClickListener(advacedSearchClicked);
    }
    
    private boolean isAdvancedSearchActive = false;
    
    /**
     * Redraws the sign: online_circle when active, offline_circle otherwise.
     */
    public void setAdvancedSearchActive(boolean active) {
        this.isAdvancedSearchActive = active;
        advancedOnOffSign.setBackgroundResource(active ? R.drawable.online_circle : R.drawable.offline_circle);
    }
    
    public boolean isAdvancedSearchActive() {
        return isAdvancedSearchActive;
    }
    
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
    
}
