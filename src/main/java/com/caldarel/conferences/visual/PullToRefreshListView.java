/*
 * Wraps a ListView in a frame from the in.srain.cube pull-to-refresh library and relays list
 * scrolling. init inflates the layout, keeps the frame and the list, installs this view as the
 * list's scroll listener and styles the frame with initPTR. Each scroll event is checked for the
 * last item being on screen, which fires OnBottomListener once per list size, and is then
 * forwarded to the optional OnScrollListener. A refresh starts from a pull or from startRefresh,
 * runs the action given to setPullToRefereshAction, and ends only when the caller calls
 * finishRefresh.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.caldarel.conferences.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.StoreHouseHeader;

public class PullToRefreshListView extends FrameLayout implements AbsListView.OnScrollListener {
    
    private static final String TAG = "PullToRefreshListView";
    
    /**
     * Holds the totalItemCount of the last bottom notification; it starts at -1 so the first
     * bottom reach of any non-empty list fires.
     */
    private int aux_lastTotalItemCount_BottomUpdated = -1;
    
    private StoreHouseHeader header;
    
    private PtrClassicFrameLayout pullToReferesh;
    private ListView lv;
    private OnBottomListener onBottomListener;
    private OnScrollListener onScrollListener;
    
    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public PullToRefreshListView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // Inflated without a parent and added as a child only after the frame has been configured.
        View v = inflate(getContext(), R.layout.pull_refresh_layout, null);
        pullToReferesh = (PtrClassicFrameLayout) v.findViewById(R.id.pulltorefresh);
        lv = (ListView) v.findViewById(R.id.lv);
        lv.setOnScrollListener(this);
        header = initPTR(pullToReferesh, getContext());
        addView(v);
    }
    
    /**
     * Static and dependent only on its arguments, so any PtrClassicFrameLayout can be styled this
     * way. Returns the StoreHouseHeader it attaches, built from the R.array.storehouse strings at
     * quarter scale.
     */
    public static StoreHouseHeader initPTR(PtrClassicFrameLayout ptrL, Context ctx) {
        ptrL.setResistance(1.7f);
        ptrL.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrL.setDurationToClose(200);
        ptrL.setDurationToCloseHeader(1000);
        ptrL.setPullToRefresh(false);
        ptrL.setKeepHeaderWhenRefresh(true);
        final StoreHouseHeader header = new StoreHouseHeader(ctx);
        header.setScale(0.25f);
        header.initWithStringArray(R.array.storehouse);
        header.setTextColor(ctx.getResources().getColor(R.color.gray_brand));
        ptrL.setHeaderView(header);
        // The header is registered both as the displayed view and as a UI handler, so it follows
        // pull progress and refresh state.
        ptrL.addPtrUIHandler(header);
        ptrL.setLoadingMinTime(1000);
        // DEBUG is a static field, so this turns on library debugging for every frame in the
        // process, not just this one.
        PtrClassicFrameLayout.DEBUG = true;
        ptrL.disableWhenHorizontalMove(true);
        return header;
    }
    
    public PtrClassicFrameLayout getPullToReferesh() {
        return pullToReferesh;
    }
    
    public ListView getListView() {
        return lv;
    }
    
    public StoreHouseHeader getHeader() {
        return header;
    }
    
    /**
     * The action runs when a refresh begins; the frame keeps its header shown until finishRefresh
     * is called.
     */
    public void setPullToRefereshAction(final Runnable action) {
        pullToReferesh.setPtrHandler(new PtrHandler() {
            
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                Log.v(TAG, "#pulltorefresh onRefreshBegin");
                action.run();
            }
            
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a refresh only when the content cannot scroll any further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }
    
    public void startRefresh() {
        pullToReferesh.autoRefresh();
    }
    
    public void finishRefresh() {
        pullToReferesh.refreshComplete();
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Example: first 15 plus visible 5 equals total 20, so the last item is on screen; an
        // empty list (0 + 0 == 0) is excluded by the second test.
        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount
                && totalItemCount != 0;
        // notify only once per list size so the bottom callback doesn't repeat while scrolling
        if (loadMore && onBottomListener != null && totalItemCount != aux_lastTotalItemCount_BottomUpdated) {
            // Once 20 is stored, further scrolling at the bottom stays silent until appended items
            // change the total, say to 40. The value is only recorded while a bottom listener is
            // set.
            aux_lastTotalItemCount_BottomUpdated = totalItemCount;
            onBottomListener.onBottomReached();
        }
        if (onScrollListener != null) {
            onScrollListener.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
    
    public void setOnBottomListener(OnBottomListener onBottomListener) {
        this.onBottomListener = onBottomListener;
    }
    
    /**
     * Takes this class's own OnScrollListener, not AbsListView's; the ListView's listener remains
     * this view.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }
    
    public static interface OnBottomListener {
        public void onBottomReached();
    }
    
    public static interface OnScrollListener {
        public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
    
}
