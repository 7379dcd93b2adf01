/*
 * Screen listing INSTALLED map items for a signed-in user in a one-page ViewPager, with a search
 * bar across the top. onCreate first asks for a login and stops setting up when $CancelLifeCycle$
 * is raised; otherwise it wires the pager, the indicator and the search view. Each pager page is a
 * pull-to-refresh ListView inside an EZEmptyLayout, backed by an ItemAdapter that is kept in
 * adapterList by position. Search text is sent to the filter of every stored ItemAdapter, and
 * tapping a row opens StoreItemActivity. onDestroy walks the same adapterList to stop location
 * updates.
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
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMapsActivity extends EZDrawerActivity {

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
    private MyMapsActivity this_ = this;
    private View ezname;
    private View profileButton;
    private View bglogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_main);

        // The login check comes before any view lookup; the session-expired text is what
        // requireLogin receives.
        requireLogin(getString(R.string.session_expired));
        // When this flag is set, none of the fields below are assigned, so the later lifecycle
        // methods check the same flag before they use them.
        if ($CancelLifeCycle$) {
            return;
        }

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
        // Must be assigned before the search listener below can fire, because the hide callback
        // and the filter callback both call adapter.filter.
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
    protected void onPause() {
        super.onPause();
        if ($CancelLifeCycle$) {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ($CancelLifeCycle$) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Required here: after a cancelled onCreate, adapter is still null and the loop below
        // would throw.
        if ($CancelLifeCycle$) {
            return;
        }
        // A page that asked for location updates stops them with the screen.
        for (ItemAdapter pageAdapter : adapter.adapterList.values()) {
            // Reaches every page adapter ever created, since destroyItem never removes entries
            // from adapterList.
            pageAdapter.removeLocationUpdates();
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
     * One page per entry in titles. Each page's ItemAdapter is kept by position so that filtering
     * and onDestroy can reach it.
     */
    private class _Adapter extends PagerAdapter implements IconPagerAdapter {

        /**
         * Page types in order; only INSTALLED is added, so getCount returns 1.
         */
        private List<WSMap.TYPE> titles = new ArrayList<>();
        /**
         * Keyed by page position; put replaces the stored adapter when a page at that position is
         * instantiated again.
         */
        private Map<Integer, ItemAdapter> adapterList = new HashMap<>();

        public _Adapter() {
            titles.add(WSMap.TYPE.INSTALLED);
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

            // The page layout receives the same ItemAdapter that the ListView gets below.
            v.setAdapter(thisAdapter);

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
                    // A cached answer leaves the spinner running; only a fresh response, or a
                    // failure, stops it.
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
                    // than run on the callback's thread.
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
                    // A failed connection runs super.onUnableToConnect and then onFailure, which
                    // also calls super.onFailure and stops the spinner.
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
            // Stored before filtering so that later search changes, and the location cleanup in
            // onDestroy, reach this page.
            adapterList.put(position, thisAdapter);
            ((ViewPager) container).addView(v);
            String filterText = topSearchView.getFilterText();
            // A page created while search text is present is filtered at once, so it matches the
            // pages already on screen.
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
