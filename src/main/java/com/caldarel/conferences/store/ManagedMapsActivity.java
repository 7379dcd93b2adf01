/*
 * Screen listing map items of the ADMINING type in a one-page ViewPager, with a search bar across
 * the top. onCreate wires the pager, its indicator and the search view. For each page, the pager
 * adapter builds a pull-to-refresh ListView backed by an ItemAdapter, stores that adapter by
 * position and applies any search text already typed. Search changes from TopSearchView go through
 * the pager adapter's filter to every stored ItemAdapter. Tapping a row opens StoreItemActivity
 * with that row's item, and Back closes an open search before it leaves the screen.
 */
package com.caldarel.conferences.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.EZDrawerActivity;
import com.caldarel.conferences.EZEmptyLayout;
import com.caldarel.conferences.Profile2Activity_;
import com.caldarel.conferences.R;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.obtedor.parallaxlistview.ParallaxScollListView;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagedMapsActivity extends EZDrawerActivity {

    /**
     * Log tag shared by the activity and its inner pager adapter.
     */
    private static final String TAG = "MyMapsActivity";
    private _Adapter adapter;
    private TopSearchView topSearchView;
    private ViewPager viewpager;
    private PageIndicator pagerIndicator;
    /**
     * Gives anonymous listeners and the inner adapter a Context without having to write the
     * qualified outer this.
     */
    private ManagedMapsActivity this_ = this;
    private View ezname;
    private View profileButton;
    private View bglogo;
    /**
     * Package-visible and left unset here; onWindowFocusChanged touches it only when the
     * CommonAuxiliary check on it passes.
     */
    ParallaxScollListView mParallaxListViewAux;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_main);

        viewpager = (ViewPager) findViewById(R.id.viewpager);
        pagerIndicator = (PageIndicator) findViewById(R.id.pagerIndicator);
        ezname = findViewById(R.id.ezname);
        profileButton = findViewById(R.id.downloadButton);
        topSearchView = (TopSearchView) findViewById(R.id.topSearchView);
        bglogo = findViewById(R.id.bglogo);
        // Dims the background logo to 5% opacity.
        bglogo.setAlpha(0.05f);
        profileButton.setVisibility(View.VISIBLE);
        ezname.setSelected(true);
        // Must be assigned before the search listener below can fire, because both the hide
        // callback and the filter callback call adapter.filter.
        adapter = new _Adapter();
        viewpager.setAdapter(adapter);
        // Keeps up to two pages on either side of the current one alive; with a single title only
        // page 0 exists.
        viewpager.setOffscreenPageLimit(2);
        pagerIndicator.setViewPager(viewpager);
        pagerIndicator.setCurrentItem(1);
        topSearchView.setListener(new TopSearchView.SearchListener() {
            @Override
            public void onSearchShown() {
                // Zero width with weight 1 lets the open search field take the row's spare width
                // while the title and the profile button are gone.
                topSearchView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                CommonAuxiliary.gone(ezname);
                CommonAuxiliary.gone(profileButton);
            }

            @Override
            public void onSearchHidden() {
                // Returns to wrap-content width so the title and the profile button have room
                // again.
                topSearchView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                CommonAuxiliary.visible(ezname);
                CommonAuxiliary.visible(profileButton);
                // Closing the search sends a null constraint to the filter of every stored page
                // adapter.
                adapter.filter(null);
            }

            @Override
            public void onFilterChanged(String oldFilter, String newFilter) {
                // Each change of search text refilters every page created so far; pages created
                // later pick up the text in instantiateItem.
                adapter.filter(newFilter);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Bounds are applied only when focus is gained, and only when the CommonAuxiliary
            // check on the parallax list passes.
            if (CommonAuxiliary.$(mParallaxListViewAux)) {
                mParallaxListViewAux.setViewsBounds((double) 2);
            }
        }
    }

    public void installedMapsClicked(View v) {
        // Public with a single View argument, which is the shape a layout onClick attribute needs;
        // it opens the profile screen.
        startActivity(new Intent(this_, Profile2Activity_.class));
    }

    public void searchClicked(View v) {
    }

    @Override
    public void onBackPressed() {
        // The first Back press only closes an open search; a further press leaves the screen.
        if (topSearchView.isOpen()) {
            topSearchView.hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One page per entry in titles. Each page's ItemAdapter is kept in adapterList by position, so
     * that search text reaches every page created.
     */
    private class _Adapter extends PagerAdapter implements IconPagerAdapter {

        /**
         * Page types in order, so position i shows items of titles.get(i). Only ADMINING is added,
         * so getCount returns 1.
         */
        private List<WSMap.TYPE> titles = new ArrayList<>();
        /**
         * Keyed by page position; put replaces the stored adapter when a page at that position is
         * instantiated again.
         */
        private Map<Integer, ItemAdapter> adapterList = new HashMap<>();

        public _Adapter() {
            titles.add(WSMap.TYPE.ADMINING);
        }

        public void filter(String s) {
            // A null entry is logged and skipped, so the loop still reaches the remaining pages.
            for (ItemAdapter adapter : adapterList.values()) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                } else {
                    Log.e(TAG, "adapter is null. filtering not done");
                }
            }
        }

        @Override
        public int getIconResId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so a reference
            // comparison is enough here.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // position indexes titles, so it must stay below getCount.
            final WSMap.TYPE type = titles.get(position);
            final ListView lv = new ListView(this_);
            final PullRefreshLayout pullRefreshLayout = new PullRefreshLayout(this_);
            pullRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pullRefreshLayout.addView(lv);
            // This wrapper around the pull-to-refresh list is the page view: it is added to the
            // pager and returned as its key.
            final EZEmptyLayout v = new EZEmptyLayout(this_, pullRefreshLayout, EZLoadingView.STYLE.LIGHT);
            lv.setBackgroundColor(this_.getResources().getColor(R.color.gray_dark));
            final ItemAdapter thisAdapter = new ItemAdapter(type, this, v, pagerIndicator, this_);

            lv.setAdapter(thisAdapter);
            // Leaves a 20-pixel gap between rows.
            lv.setDividerHeight(20);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.v(TAG, "onItemClicked");

                    Intent storeItemIntent = new Intent(this_, StoreItemActivity.class);
                    // The row's item travels under the BUNDLE_ITEM_DETAILS key, which the
                    // receiving screen must read with the same name.
                    storeItemIntent.putExtra("BUNDLE_ITEM_DETAILS", thisAdapter.getItem(i));
                    startActivity(storeItemIntent);
                }
            });
            // Built around the adapter's current listener. Each override calls super first and
            // then stops the refresh spinner on the UI thread.
            thisAdapter.setListener(new RestJsonCall.SimpleCommunicationListener(thisAdapter.getListener()) {
                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    // A cached answer leaves the spinner running. For example, a pull that gets a
                    // cached result first keeps spinning until the fresh response, or a failure,
                    // arrives.
                    if (!isFromCache()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pullRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    // setRefreshing changes a view, so it is posted through runOnUiThread rather
                    // than run on whatever thread delivered the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullRefreshLayout.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onUnableToConnect() {
                    super.onUnableToConnect();
                    // A failed connection ends like a failure: super.onUnableToConnect runs, then
                    // onFailure, which also calls super.onFailure and stops the spinner.
                    onFailure();
                }
            });
            pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull reloads the items for this page's own type; the listener above ends
                    // the spinner.
                    thisAdapter.loadData(type);
                }
            });
            // Stored before the filter step below, so later search changes reach this page as
            // well.
            adapterList.put(position, thisAdapter);
            ((ViewPager) container).addView(v);
            // A page created while search text is present is filtered at once, so it matches the
            // pages already on screen.
            String filterText = topSearchView.getFilterText();
            if (filterText != null && filterText.length() > 0) {
                thisAdapter.getFilter().filter(filterText);
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title string resource comes from the page's type.
            return this_.getText(titles.get(position).titleResId);
        }
    }



}
