package com.caldarel.conferences.store;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.conferences.EZDrawerActivity;
import com.caldarel.conferences.EZEmptyLayout;
import com.caldarel.conferences.MapActivity;
import com.caldarel.conferences.R;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.PageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.gone;

/**
 * Lists conference maps of one WSMap.TYPE and shows loading, empty and error states through
 * EZEmptyLayout. It filters by text and reports the shown count to registered listeners.
 */
public class ItemAdapter extends BaseAdapter implements Filterable, StoreMainActivity.ObservedAdapter {
    private final static String TAG = "_ItemAdapter";


    private WSMap.TYPE type;

    private EZDrawerActivity activity;

    private List<StoreMainActivity.OnDataChangedListener> callbacks = new ArrayList<>();

    /**
     * notFilteredlist holds the whole last result. list is what getView shows: the same content or
     * a filtered subset.
     */
    private List<WSMap._Data> notFilteredlist = new ArrayList<>();
    private List<WSMap._Data> list = new ArrayList<>();
    private Filter filter;


    private PageIndicator thisPageIndicator;

    private EZEmptyLayout emptyLayout;


    private LoginServiceImpl login;


    protected LocationManager locationManager;
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 100; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 20 * 1000; // in Milliseconds
    /**
     * Each new fix requests conferences within 200 of it. It reads the listener field at that
     * moment, so a listener set later is used.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.v(TAG, "onLocationChanged: " + "Getting near maps for location: " + location.getLatitude() + ", " + location.getLongitude());
                WSMap.getMapsNEARwithBought(activity, WSMap.CATEGORY.CONFERENCE, location.getLatitude(), location.getLongitude(), 200d, login, listener);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Callbacks may arrive off the UI thread, so every view or list change is posted with
     * runOnUiThread.
     */
    private RestJsonCall.SimpleCommunicationListener listener = new RestJsonCall.SimpleCommunicationListener() {
        @Override
        public void onCommunicationStarted() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "--a showLoading");
                    emptyLayout.showLoading();
                }
            });
        }

        @Override
        public void onSuccess(final Object ooo) {
            Log.v(TAG, "--a onSuccess called from cache?" + isFromCache());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assumes every request made with this listener answers with WSMap._Data[].
                    // Any other type throws ClassCastException on the UI thread.
                    WSMap._Data[] response = (WSMap._Data[]) ooo;

                    // This local list hides the field. The field is replaced only by updateData.
                    List<WSMap._Data> list = new ArrayList<WSMap._Data>();
                    for (WSMap._Data conference : response) {
                        list.add(conference);
                    }
                    Log.v(TAG, "--a conference list for " + type + " (fromCache? " + isFromCache() + "): " + list);
                    if (!isFromCache()) {
                        emptyLayout.showEmpty();
                    } else {
                        emptyLayout.showEmpty();
                    }
                    updateData(list);
                }
            });
        }

        @Override
        public void onFailure() {
            Log.e(TAG, "--a onFailure");
            // A failure reported as coming from cache leaves the data and view as they are.
            // Otherwise both lists are emptied and the error view is shown.
            if (!isFromCache()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "--a showError");
                        list = new ArrayList<>();
                        notFilteredlist = new ArrayList<>();
                        notifyDataSetChanged();
                        emptyLayout.showError();
                    }
                });
            }
        }

    };

    /**
     * Loading starts in the constructor. The error button retries with the same type.
     */
    public ItemAdapter(WSMap.TYPE type, PagerAdapter outAdapter, EZEmptyLayout emptyLayout, PageIndicator viewpager, EZDrawerActivity act) {
        this.activity = act;
        this.type = type;
        this.emptyLayout = emptyLayout;
        thisPageIndicator = viewpager;
        this.emptyLayout.setErrorButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(ItemAdapter.this.type);
            }
        });
        loadData(type);
    }

    public void setListener(RestJsonCall.SimpleCommunicationListener listener) {
        this.listener = listener;
    }

    public RestJsonCall.SimpleCommunicationListener getListener() {
        return listener;
    }


    /**
     * The login service is fetched again on every load, so each request uses the one current at
     * call time.
     */
    public void loadData(WSMap.TYPE type) {
        login = LoginAux.getLoginService(activity);
        switch (type) {
            case ADMINING:
                WSMap.getMapsForUser_w_cache(activity, login, WSMap.CATEGORY.CONFERENCE, false, listener);
                break;
            case FUTURE:
                WSMap.getMapsFUTUREwithBought_w_cache(activity, WSMap.CATEGORY.CONFERENCE, login, listener);
                break;
            case PAST:
                WSMap.getMapsPASTwithBought_w_cache(activity, WSMap.CATEGORY.CONFERENCE, login, listener);
                break;
            case NEAR:
                // NEAR shows its custom empty view at once. Its text becomes "no items near you"
                // only when a last known location exists.
                final ViewGroup ev = (ViewGroup) View.inflate(activity, R.layout.store_near_no_gps, null);
                View mapViewButton = ev.findViewById(R.id.mapViewButton);
                final TextView evtext = (TextView) ev.findViewById(R.id.text);
                mapViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, MapActivity.class);
                        intent.setAction("ACTION_SHOW_ALL_CONFERENCES");
                        activity.startActivity(intent);
                    }
                });
                emptyLayout.addCustomView(ev, "NOTHING_NEAR");
                emptyLayout.showCustom("NOTHING_NEAR");

                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // The same listener gets GPS and network updates, at most every 20 s and after 100
                // m of movement. Without location permission these calls throw SecurityException.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                Location lastKnownLocation = null;

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // With enabledOnly true, getBestProvider returns null when no enabled provider
                // matches the criteria.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if ($(bestProvider)) {
                    lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
                }
                // Using the last cached fix lets results appear before the first update arrives.
                if (lastKnownLocation != null) { // try again for last getted Location
                    Log.v(TAG, "Getting near maps for location: " + lastKnownLocation.getLatitude() + ", " + lastKnownLocation.getLongitude());
                    WSMap.getMapsNEARwithBought(activity, WSMap.CATEGORY.CONFERENCE, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 200d, login, listener);
                    evtext.setText(R.string.no_items_near_you);
                }
                break;
            case INSTALLED:
                WSStore.getBoughtMapsOfCategory_w_cache(activity, login, WSMap.CATEGORY.CONFERENCE, false, listener);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the location updates that a NEAR load asked for, so the manager lets go of the
     * listener and the activity. The screen calls it when it closes.
     */
    public void removeLocationUpdates() {
        if ($(locationManager)) locationManager.removeUpdates(locationListener);
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        Log.i(TAG, "--a getCount: " + list.size() + " (of " + notFilteredlist.size() + " total)");
        return list.size();
    }

    @Override
    public WSMap._Data getItem(int position) {
        return list.get(position);
    }


    /**
     * Both lists become copies of maps, so later changes to the caller's list do not reach the
     * adapter. Any active filter is dropped until filtering runs again.
     */
    public void updateData(List<WSMap._Data> maps) {
        list = new ArrayList<>(maps);
        notFilteredlist = new ArrayList<>(maps);
        notifyDataSetChanged();
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // getItem throws IndexOutOfBoundsException for a position outside the shown list.
        WSMap._Data item = getItem(position);
        return $(item) ? item.id : -1;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters using
     * {@link ViewGroup.LayoutParams} that you specified in the XML file. You can
     * also create and configure the LayoutParams in code, and then set them on the view returned
     * from {@code getView(int, View, ViewGroup)}.
     * <p/>
     * <p/>
     * Note: When the view is created from a non-resource layout using the {@code convertView} parameter,
     * make sure that you reset the view's visibility (including alpha and translationY) when
     * reusing convertView. Since onAnimationEnd in the fragment sets the view's properties without
     * restoring them, those modified properties will remain on the convertView.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            v = View.inflate(parent.getContext(), R.layout.list_item_map, null);
        }

        WSMap._Data item = getItem(position);


        ImageView cover = (ImageView) v.findViewById(R.id.cover);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView date = (TextView) v.findViewById(R.id.date);
        TextView city = (TextView) v.findViewById(R.id.city);
        View cityIcon = v.findViewById(R.id.cityIcon);
        View boughtMap = v.findViewById(R.id.boughtMap);
        View infoContainer = v.findViewById(R.id.infoContainer);
        TextView activeTimeV = (TextView) v.findViewById(R.id.activeTimeV);
        View upgradeButton = v.findViewById(R.id.upgradeButton);
        // A new listener is set on each bind and replaces the one left by the row's earlier item.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://conferences.example#pricing-table";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity_(i);
            }
        });
        View planSubscriptionV = v.findViewById(R.id.planSubscriptionV);
        if (type == WSMap.TYPE.ADMINING) {
            planSubscriptionV.setVisibility(View.VISIBLE);
            // Whole days since creation, truncated: 36 hours counts as 1. With expireTime 30 and
            // 10 days passed, 20 remain. With expireTime 7, -3 reads "ended 3 days ago". Zero
            // counts as ended.
            long timeActive = new Date().getTime() - item.creationTime.getTime();
            long passedTimeInDays = timeActive / 86400000l;
            int remainingDays = (int) (item.expireTime - passedTimeInDays);
            if (remainingDays <= 0) {
                activeTimeV.setText(Html.fromHtml(activity.getString(R.string.subscription_ended_xx_days_ago, "" + remainingDays * -1)));
                planSubscriptionV.setBackgroundResource(R.color.red_dark);
            } else {
                activeTimeV.setText(Html.fromHtml(activity.getString(R.string.active_for_more_xx_days_, "" + remainingDays)));
                planSubscriptionV.setBackgroundResource(R.color.yellow_darling);
            }
        } else {
            planSubscriptionV.setVisibility(View.GONE);
        }


        ImageView time_reference = ((ImageView) v.findViewById(R.id.time_reference));
        // Clearing the bitmap first stops a recycled row from showing the previous cover while
        // Picasso loads.
        cover.setImageBitmap(null);
        if ($(item.image)) {
            cover.setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(item.image);
            Picasso
                    .with(activity)
                    .load(uri)
                    .resize(400, 400)
                    .centerCrop()
                    .into(cover);
        } else {
            cover.setVisibility(View.GONE);
        }
        if (item.bought) {
            boughtMap.setVisibility(View.VISIBLE);
        } else {
            boughtMap.setVisibility(View.GONE);
        }
        if ($(item.title)) {
            title.setText(item.title);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        if ($(item.startDate)) {
            date.setText(DateFormat.format("EE, d MMMM yyyy", item.startDate));
            date.setVisibility(View.VISIBLE);
        } else {
            date.setVisibility(View.GONE);
        }
        WSMap.TIME_TYPE timeType = WSMap.getTimeType(item);

        // The icon starts hidden and only NOW makes it visible. FUTURE and PAST set the image but
        // leave it hidden.
        gone(time_reference);
        switch (timeType) {
            case FUTURE:
                time_reference.setImageResource(R.drawable.ic_future);
                break;
            case NOW:
                time_reference.setImageResource(R.drawable.ic_now);
                time_reference.setVisibility(View.VISIBLE);
                break;
            case PAST:
                time_reference.setImageResource(R.drawable.ic_past);
                break;
            default:
                break;
        }

        // City views are hidden first, so a recycled row never keeps another item's city when this
        // one has none.
        city.setVisibility(View.GONE);
        cityIcon.setVisibility(View.GONE);
        if ($(item.local) && item.local.length() > 0) {
            city.setText(item.local);
            cityIcon.setVisibility(View.VISIBLE);
            city.setVisibility(View.VISIBLE);
        }


        return v;
    }

    class _Filter extends Filter {

        /**
         * <p>Work cal that is invoked in a worker thread to filter the data according to the
         * constraint. Subclasses must implement this method to perform the filtering
         * operation. Results computed by the filtering operation must be returned as a
         * {@link Filter.FilterResults} that
         * will then be published in the UI thread through
         * {@link #publishResults(CharSequence,
         * Filter.FilterResults)}.</p>
         * <p/>
         * <p><strong>Contract:</strong> When the constraint is null, the original data must be
         * restored.</p>
         *
         * @param constraint
         * @return the filtered data
         * @see #publishResults(CharSequence, Filter.FilterResults)
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint returns notFilteredlist itself, not a copy. After
            // publishing, both fields point to the same list.
            if (constraint == null || constraint.length() == 0) {
                results.values = notFilteredlist;
                results.count = notFilteredlist.size();
            } else {
                List<WSMap._Data> confResult = new ArrayList<>();
                for (WSMap._Data conf : notFilteredlist) {
                    Log.v(TAG, "performFiltering: " + constraint + " on " + conf.title);
                    // The constraint is passed as a String. Matching is left to
                    // _Data.verifiesFilter.
                    if (conf.verifiesFilter("" + constraint)) {
                        Log.i(TAG, "YUP");
                        confResult.add(conf);
                    }
                }
                results.values = confResult;
                results.count = confResult.size();
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            Log.v(TAG, "publishResults");
            // The cast holds because performFiltering always stores a List of WSMap._Data.
            list = (List<WSMap._Data>) results.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first use. The same filter is then reused for every call.
        if (filter == null) {
            filter = new _Filter();
        }
        return filter;

    }

    /**
     * Resolves a place name off the UI thread and stores it in item.local. Comparing id with the
     * view's tag keeps the text out of a view since rebound to another item.
     */
    private class LoadGeoTitle extends Thread {

        private WSMap._Data item;
        private TextView city;
        private View cityIcon;
        private String id;

        public LoadGeoTitle(WSMap._Data item, TextView city, View cityIcon, String id) {
            this.item = item;
            this.city = city;
            this.cityIcon = cityIcon;
            this.id = id;
        }

        @Override
        public void run() {
            Log.v(TAG, "starting loadGeo city:" + id);
            try {
                // Any exception, including a geocoder IOException, is swallowed, and the view
                // stays unchanged.
                String cityName = getLocalText(activity, item.latitude, item.longitude);
                item.local = cityName;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "done loadGeo city");
                        if ($(item.local)) {
                            if (!$(id) || id.equals(city.getTag())) {
                                city.setText(item.local);
                                cityIcon.setVisibility(View.VISIBLE);
                                city.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the first address's locality, falling back to its country name. Returns null when
     * there is no address. Throws IOException when the geocoder cannot be reached.
     */
    public static String getLocalText(Context context, double thisLat, double thisLon) throws IOException {
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = gcd.getFromLocation(thisLat, thisLon, 1);
        return addresses.size() > 0 ? $(addresses.get(0).getLocality()) ? addresses.get(0).getLocality() : addresses.get(0).getCountryName() : null;
    }


    /**
     * Listeners get the size of the shown, possibly filtered, list, not the total.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (StoreMainActivity.OnDataChangedListener callback : callbacks) {
            callback.onDataChanged(list.size());
        }
    }

    @Override
    public void addOnDataChangedLister(StoreMainActivity.OnDataChangedListener listener) {
        // Nothing checks for duplicates: a listener added twice is called twice. No method removes
        // listeners.
        if ($(listener)) {
            callbacks.add(listener);
        }
    }


}
