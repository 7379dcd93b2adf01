/*
 * Shows a conference's downloadable files in a three-tab pager: general proceedings, papers and
 * presentations. Each tab is a pull-to-refresh list backed by its own item adapter. The pager
 * adapter creates the tab pages and keeps each tab's item adapter by position, so the top search
 * view can send its text to every tab at once. Each item adapter loads its list when created, on
 * pull-to-refresh or from the error button, and keeps an unfiltered copy for the filter to work
 * on. Tapping a row's download button starts a file download, records it once it succeeds, and
 * flies a snapshot of the row toward the tab indicator.
 */
package com.caldarel.conferences;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.Utils;
import com.caldarel.access.database.FilesDataSource;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSProceedings;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.PullToRefreshListView;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.HexagonalTransformation;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contents)
public class ContentsActivity extends EZDrawerActivity {
    private static final String TAG = "ContentsActivity";
    /**
     * Kept so inner adapters and anonymous listeners can reach the activity, where a bare this
     * would mean the inner object.
     */
    private final ContentsActivity activity = this;


    /**
     * Overlay that holds the flying row snapshot; it is made visible when an animation starts and
     * hidden once it has no children.
     */
    @ViewById
    ViewGroup animationContainer;
    @ViewById
    View title;
    @ViewById
    TitlePageIndicator pagerIndicator;
    @ViewById
    ViewPager viewpager;
    @ViewById
    TopSearchView topSearchView;

    /**
     * One constant per tab, each carrying its title string resource; the loadData switch uses the
     * constant to pick which loader runs.
     */
    private enum CONTENT_TYPE {
        PROCEEDINGS(R.string.tab_title_general),
        PAPERS(R.string.tab_title_papers),
        PRESENTATIONS(R.string.tab_title_presentations);
        private int textResId;

        CONTENT_TYPE(int text) {
            this.textResId = text;
        }

        /**
         * Looks up the string through the given context on each call, so the title follows the
         * current resources.
         */
        public String getText(Context context) {
            return context.getString(textResId);
        }

    }

    /**
     * Every loader call from any tab increments this, and init resets it to 0, so it counts loads
     * since the views were bound; here it only feeds log lines.
     */
    public int counter = 0;

    @AfterViews
    void init() {
        // If the login check sets $CancelLifeCycle$, setup stops here and no pager adapter is
        // created or attached.
        requireLogin(getString(R.string.session_expired));
        if ($CancelLifeCycle$) return;
        counter = 0;
        adapter = new _Adapter();
        viewpager.setAdapter(adapter);
        pagerIndicator.setViewPager(viewpager);
        // With three pages and a limit of 3, the pager creates every tab from the first page and
        // keeps them all, so each tab's item adapter is in adapterList before any search text
        // arrives.
        viewpager.setOffscreenPageLimit(3);

        topSearchView.setListener(new TopSearchView.SearchListener() {
            @Override
            public void onSearchShown() {
                // With a width of 0 and a weight of 1, the search view fills the row space left
                // when the title is hidden.
                topSearchView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                CommonAuxiliary.gone(title);
            }

            @Override
            public void onSearchHidden() {
                topSearchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                CommonAuxiliary.visible(title);
                // A null filter is treated like empty text, so every tab goes back to its full
                // unfiltered list.
                adapter.filter(null);
            }

            @Override
            public void onFilterChanged(String oldFilter, String newFilter) {
                // Each text change refilters every tab, not only the visible one.
                adapter.filter(newFilter);
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The login check runs again for each new intent delivered to the existing activity.
        requireLogin(getString(R.string.session_expired));
        if ($CancelLifeCycle$) return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ($CancelLifeCycle$) return;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ($CancelLifeCycle$) return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ($CancelLifeCycle$) return;
    }

    /**
     * Draws the row into a bitmap and animates that copy, not the row itself. removeAllViews drops
     * any snapshot still in flight, so at most one snapshot is in the container at a time.
     */
    private void animateViewToNotification(View v) {
        final ImageView iv = new ImageView(activity);
        iv.setImageBitmap(CommonAuxiliary.getBitmapFromView(v));

        animationContainer.removeAllViews();
        animationContainer.addView(iv);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Pivots are set to the top-left corner so the scale toward 0.2 shrinks the image
            // toward that corner. These setters need API 11 (Honeycomb); on older versions the
            // default pivot stays.
            iv.setPivotX(0);
            iv.setPivotY(0);
        }


        // Both positions are window coordinates. For example, a row at y=600 and an indicator at
        // y=150 give a 450 px rise, while x goes from 0 to 30, alpha from 1 to 0 and scale from 1
        // to 0.2, all over 800 ms.
        int[] originalContact = new int[2];
        v.getLocationInWindow(originalContact);
        int[] destination = new int[2];
        pagerIndicator.getLocationInWindow(destination);
        Log.v(TAG, "from: " + originalContact[1] + " to " + destination[1]);
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(iv, "y", originalContact[1], destination[1]);
        ObjectAnimator xAnim = ObjectAnimator.ofFloat(iv, "x", 0, 30);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(iv, "alpha", 1, 0);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(iv, "scaleX", 1, .2f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(iv, "scaleY", 1, .2f);
        yAnim.setDuration(800);
        xAnim.setDuration(800);
        alphaAnim.setDuration(800);
        scaleXAnim.setDuration(800);
        scaleYAnim.setDuration(800);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(yAnim, xAnim, alphaAnim, scaleXAnim, scaleYAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This snapshot is removed once its 800 ms run ends; the container is hidden when no
                // other snapshot remains.
                animationContainer.removeView(iv);
                if (animationContainer.getChildCount() == 0) {
                    animationContainer.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Applies to all five animators: values first pull back a little, then overshoot the
        // target before settling, with a tension of 1.
        set.setInterpolator(new AnticipateOvershootInterpolator(1f));
        set.start();

    }

    /**
     * The extension is everything from the url's last '.', dot included. For example, url
     * ".../talk.pdf" with id 7 and name "Intro" gives "proceeding 7_Intro.pdf". The url must
     * contain a '.', or substring(-1) throws.
     */
    private void downloadProceeding(final WSProceedings._Data item) {
        String extension = item.url.substring(item.url.lastIndexOf("."));
        final String filePath = Utils.getDefaultDownloadFolder(toFileName("proceeding " + item.id + "_" + item.name + extension));
        Log.i(TAG, "Downloading proceeding +" + item.url + "+ to '" + filePath + "'");
        Utils.Callback callback = new Utils.Callback() {
            @Override
            public void onSuccess(File file) {
                LoginServiceImpl login = LoginAux.getLoginService(activity);
                FilesDataSource.add_downloadedFile_async(activity, login.getUserId(), getMap().id,
                        getMap().title, "Proceeding: " + item.name + " (" + getMap().title + ")", filePath);
            }

            @Override
            public void onFailure() {

            }
        };
        Utils.downloadFile(activity, item.url, filePath, item.name, callback, MyDownloadsActivity_.class);
    }

    /**
     * Replaces both slash kinds and the platform separator with '_', so an item name such as "A/B"
     * becomes "A_B" and cannot reach into a subfolder.
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    @Click
    void backButton() {
        onBackPressed();
    }

    /**
     * While search is open, back only closes it, which also clears the filter through
     * onSearchHidden; otherwise normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (topSearchView.isOpen()) {
            topSearchView.hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    private _Adapter adapter;

    /**
     * Pager adapter with a fixed set of three pages whose positions come from the order of titles.
     */
    private class _Adapter extends PagerAdapter {
        private List<CONTENT_TYPE> titles;
        /**
         * Keyed by page position; instantiating the same position again replaces the entry, so
         * filter and notify reach only the latest adapter per page.
         */
        private Map<Integer, _ItemAdapter> adapterList;


        public _Adapter() {
            this.adapterList = new HashMap<>();
            this.titles = new ArrayList<>();
            titles.clear();
            // Insertion order fixes the positions: 0 proceedings, 1 papers, 2 presentations.
            titles.add(CONTENT_TYPE.PROCEEDINGS);
            titles.add(CONTENT_TYPE.PAPERS);
            titles.add(CONTENT_TYPE.PRESENTATIONS);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // pages are kept in the pager
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough to
            // match a view to its page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CONTENT_TYPE type = titles.get(position);
            Log.v("ContentsActivity", "creating list for " + type);

            // Each page is an EZEmptyLayout wrapping a pull-to-refresh list. Creating the
            // _ItemAdapter below also schedules that page's first load.
            PullToRefreshListView plv = new PullToRefreshListView(activity);
            plv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ListView lv = plv.getListView();
            lv.setBackgroundColor(activity.getResources().getColor(R.color.white));

            final Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
            slideUp.setDuration(150);
            slideUp.setInterpolator(new DecelerateInterpolator());
            // Rows slide up with a 150 ms decelerating animation when the list lays out its
            // children.
            final LayoutAnimationController controller = new LayoutAnimationController(slideUp);
            lv.setLayoutAnimation(controller);
            EZEmptyLayout emptyLayout = new EZEmptyLayout(activity, plv, EZLoadingView.STYLE.BLUE);
            _ItemAdapter thisAdapter = new _ItemAdapter(type, emptyLayout, plv);
            lv.setAdapter(thisAdapter);
            // The empty layout gets the same adapter as the list, so both work from the same data.
            emptyLayout.setAdapter(thisAdapter);
            lv.setDividerHeight(0);
            lv.setScrollbarFadingEnabled(false);
            lv.setVerticalScrollBarEnabled(false);


            adapterList.put(position, thisAdapter);
            ((ViewPager) container).addView(emptyLayout);
            // The same view that was added to the container is returned, which is what
            // isViewFromObject compares against.
            return emptyLayout;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position).getText(activity);
        }

        /**
         * Passes the text to every registered tab's filter; null or empty text restores each tab's
         * full list.
         */
        public void filter(String s) {
            for (_ItemAdapter adapter : adapterList.values()) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                } else {
                    Log.e("ContentsActivity", "adapter is null. filtering not done");
                }
            }
        }

        /**
         * A pager-level notify also refreshes every tab's list, and through it each tab's
         * data-changed listeners.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (_ItemAdapter adapter : adapterList.values()) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds two lists: notFilteredlist is the last loaded data, and files is what the list shows,
     * either that data or a filter result. Each load replaces both, so the list shows the full new
     * data until the filter text next changes.
     */
    public class _ItemAdapter extends BaseAdapter implements Filterable, StoreMainActivity.ObservedAdapter {

        private PullToRefreshListView plv;
        private List<WSProceedings._Data> files;
        private EZEmptyLayout emptyLayout;
        private CONTENT_TYPE type;
        private List<WSProceedings._Data> notFilteredlist = new ArrayList<>();
        private Filter filter;
        /**
         * Each listener receives the current row count after every notifyDataSetChanged.
         */
        private List<StoreMainActivity.OnDataChangedListener> callbacks = new ArrayList<>();

        /**
         * Loading has three triggers: the error button, pull-to-refresh, and one run posted 100 ms
         * after construction on plv's queue instead of from the constructor.
         */
        public _ItemAdapter(final CONTENT_TYPE contentType, final EZEmptyLayout emptyLayout, final PullToRefreshListView plv) {
            this.files = new ArrayList<>();
            this.type = contentType;
            this.emptyLayout = emptyLayout;
            this.emptyLayout.setErrorButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            });
            this.plv = plv;
            plv.setPullToRefereshAction(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
            plv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 100);

        }

        /**
         * Sends the call to the loader for this tab's type. Calls that overlap are not cancelled,
         * so whichever response is handled last sets the list.
         */
        public void loadData() {
            LoginAux.getLoginService(activity);
            switch (type) {
                case PROCEEDINGS:
                    loadProceedings();
                    break;
                case PAPERS:
                    loadPapers();
                    break;
                case PRESENTATIONS:
                    loadPresentations();
                    break;
            }
        }

        /**
         * Fetches the proceedings for the current map id. A response flagged by isFromCache
         * updates the list but leaves the refresh indicator running; only a response that is not
         * from the cache ends it.
         */
        private void loadProceedings() {
            counter++;
            Log.v(TAG, "counter++ = " + counter + " # proceedings");
            final LoginServiceImpl login = LoginAux.getLoginService(activity);
            WSProceedings.get_async(activity, login, getMap().id, new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onUnableToConnect() {
                    onFailure();
                }

                @Override
                public void onCommunicationStarted() {
                }

                @Override
                public void onSuccess(final Object response) {
                    // The list fields and adapter notifications are changed only on the UI thread,
                    // since the response callback may arrive elsewhere.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WSProceedings._Data[] res = (WSProceedings._Data[]) response;
                            files = new ArrayList<>();
                            // Copies the response array into a new list; an empty array yields an
                            // empty list, and showEmpty still runs.
                            for (WSProceedings._Data p : res) {
                                files.add(p);
                            }
                            // A separate copy, so filter results stored in files never change the
                            // source list.
                            notFilteredlist = new ArrayList<>(files);
                            notifyDataSetChanged();
                            emptyLayout.showEmpty();
                            if (!isFromCache()) {
                                plv.finishRefresh();
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    // A failure or lost connection only ends the refresh indicator, and the old
                    // list stays on screen.
                    plv.finishRefresh();
                }
            });
        }

        /**
         * Loads in two stages: the program singleton gives a map from string keys to program
         * entries, then getAllPapers derives the paper list from it. A failure at either stage, or
         * no connection, ends the refresh and calls showEmpty on the UI thread.
         */
        private void loadPapers() {
            counter++;
            Log.v(TAG, "counter++ = " + counter + " #papers");

            Log.v(TAG, "#programSS #contents loading papers ...");
            ProgramScheduleSingleton.getInstance(activity, getMap().id, new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    Log.v(TAG, "#programSS #contents getInstance onSuccess. from cache? " + isFromCache());
                    Map<String, List<WSMap._Data_program>> program = (Map<String, List<WSMap._Data_program>>) response;
                    ProgramScheduleSingleton.getAllPapers(program, new CallbackSimple() {
                        @Override
                        public void onSuccess(final Object o) {
                            super.onSuccess(o);
                            Log.v(TAG, "#programSS #contents getAllPapers onSuccess");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // files takes the callback's list object directly, while
                                    // notFilteredlist gets its own copy.
                                    files = (List<WSProceedings._Data>) o;
                                    notFilteredlist = new ArrayList<>(files);
                                    notifyDataSetChanged();
                                    emptyLayout.showEmpty();
                                    if (!isFromCache()) {
                                        plv.finishRefresh();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            Log.v(TAG, "#programSS #contents getAllPapers onFail");
                            super.onFail(errorMessage);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    plv.finishRefresh();
                                    emptyLayout.showEmpty();

                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            plv.finishRefresh();
                            emptyLayout.showEmpty();

                        }
                    });
                }

                @Override
                public void onUnableToConnect() {
                    super.onUnableToConnect();
                    onFailure();
                }
            });
        }

        /**
         * Follows the same two stages as loadPapers, with getAllPresentations taking the place of
         * getAllPapers.
         */
        private void loadPresentations() {
            counter++;
            Log.v(TAG, "counter++  = " + counter + " #presentation");
            ProgramScheduleSingleton.getInstance(activity, getMap().id, new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    Map<String, List<WSMap._Data_program>> program = (Map<String, List<WSMap._Data_program>>) response;
                    ProgramScheduleSingleton.getAllPresentations(program, new CallbackSimple() {
                        @Override
                        public void onSuccess(final Object o) {
                            super.onSuccess(o);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    files = (List<WSProceedings._Data>) o;
                                    notFilteredlist = new ArrayList<>(files);
                                    notifyDataSetChanged();
                                    if (!isFromCache()) {
                                        plv.finishRefresh();
                                    }
                                    emptyLayout.showEmpty();

                                }
                            });
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            super.onFail(errorMessage);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    plv.finishRefresh();
                                    emptyLayout.showEmpty();

                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            plv.finishRefresh();
                            emptyLayout.showEmpty();

                        }
                    });
                }

                @Override
                public void onUnableToConnect() {
                    super.onUnableToConnect();
                    onFailure();
                }
            });
        }


        /**
         * Counts the shown list, so after filtering it is the number of matches, not of loaded
         * items.
         */
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public WSProceedings._Data getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item's id is used as the row id.
            return getItem(position).id;
        }

        /**
         * A new row is inflated on every call and convertView is ignored, so each row's listeners
         * are bound to its own item. Even positions are white and odd ones white_grayed, so row 3
         * is grayed; positions refer to the shown list, so stripes are recomputed after filtering.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int color;
            if (position % 2 == 0) {
                color = R.color.white;
            } else {
                color = R.color.white_grayed;
            }


            final WSProceedings._Data item = getItem(position);
            final View v = View.inflate(activity, R.layout.contents_item, null);
            TextView name = (TextView) v.findViewById(R.id.title);
            View downloadFileButton = v.findViewById(R.id.downloadFileButton);
            View previewFileButton = v.findViewById(R.id.previewFileButton);
            // Starts the download and animates this row's snapshot toward the tab indicator.
            downloadFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    downloadProceeding(item);
                    animateViewToNotification(v);
                }
            });
            previewFileButton.setVisibility(View.GONE);
            previewFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {

                }
            });
            name.setText(item.name);


            ImageView icon = (ImageView) v.findViewById(R.id.icon);

            // zip gets the zip icon, and ppt, pptx or ppsx get the ppt icon; any other extension,
            // pdf or unknown, keeps the pdf icon. Picasso loads the drawable through the hexagonal
            // transformation.
            String ext = CommonAuxiliary.getExtension(item.url);
            int resId = R.drawable.pdf_icon;
            if ("zip".equals(ext)) {
                resId = R.drawable.zip_icon;
            } else if ("ppt".equals(ext) || "pptx".equals(ext) || "ppsx".equals(ext)) {
                resId = R.drawable.ppt_icon;
            }
            Picasso.with(activity).load(resId)
                    .transform(new HexagonalTransformation(activity))
                    .into(icon);

            v.setBackgroundColor(getResources().getColor(color));
            return v;
        }

        /**
         * Created on first use, and that one instance is reused for every later filter call.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new _Filter();
            }
            return filter;
        }

        class _Filter extends Filter {

            /**
             * Android's Filter calls this off the UI thread. Matching is a case-insensitive
             * substring test on the name, so "intro" matches "Introduction to X". Null or empty
             * text returns notFilteredlist itself.
             */
            @Override
            protected FilterResults performFiltering(CharSequence filterString) {
                FilterResults results = new FilterResults();
                if (filterString != null && filterString.length() != 0) {
                    List<WSProceedings._Data> contactsResult = new ArrayList<>();
                    for (WSProceedings._Data file : notFilteredlist) {
                        Log.v(TAG, "performFiltering: " + filterString + " on " + file.name);
                        if (file.name.toLowerCase().contains(filterString.toString().toLowerCase())) {
                            Log.i(TAG, "YUP");
                            contactsResult.add(file);
                        }
                    }
                    results.values = contactsResult;
                    results.count = contactsResult.size();
                } else {
                    results.values = notFilteredlist;
                    results.count = notFilteredlist.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence filterString, FilterResults results) {
                Log.v(TAG, "publishResults");
                files = (List<WSProceedings._Data>) results.values;
                notifyDataSetChanged();

            }
        }

        /**
         * Loaders, the filter and the pager adapter all notify through here, so listeners learn
         * the row count after each change.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (StoreMainActivity.OnDataChangedListener callback : callbacks) {
                callback.onDataChanged(getCount());
            }
        }

        /**
         * Listeners are added to callbacks only when the check on the listener passes; nothing
         * here removes them.
         */
        @Override
        public void addOnDataChangedLister(StoreMainActivity.OnDataChangedListener listener) {
            if (CommonAuxiliary.$(listener)) {
                callbacks.add(listener);
            }
        }

    }
}
