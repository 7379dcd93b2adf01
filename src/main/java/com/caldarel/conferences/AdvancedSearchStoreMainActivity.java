/*
 * Lets the user narrow a search by a text filter, a date range and a location, then hands those
 * choices back to the calling screen. After the views are bound, init adds a date-picker fragment,
 * sends taps on the map or the change-location button to a location picker started for a result,
 * and seeds the search bar from the incoming filter extra. onAttachedToWindow then restores the
 * start date, end date and location from the intent extras, and onActivityResult replaces the
 * location with the picker's choice. close is reached through back or OK and returns the filter,
 * the dates and the location with RESULT_OK. cancelButton resets the fields but does not close the
 * screen.
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.gmaps.WSPlaces;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_advanced_search_store_main)
public class AdvancedSearchStoreMainActivity extends EZDrawerActivity {

    private static final String TAG = "AdvancedSearchStoreAct";

    /**
     * These extra keys are read from the incoming intent and written again into the result in
     * close, so a caller reads back the same keys it sent.
     */
    public static final String BUNDLE_START_DATE = "BUNDLE_START_DATE";
    public static final String BUNDLE_END_DATE = "BUNDLE_END_DATE";
    public static final String BUNDLE_PLACES_LOCATION = "BUNDLE_PLACES_LOCATION";
    public static final String BUNDLE_CURRENT_FILTER = "BUNDLE_CURRENT_FILTER";

    /**
     * Matched in onActivityResult to recognise the result coming back from the location picker.
     */
    private static final int REQUESTCODE_CHOOSE_LOCATION = 868;

    /**
     * Created once in init; onAttachedToWindow and close call into it, so they depend on init
     * having run first.
     */
    private ConferenceDateFragment conferenceDateFragment;

    @ViewById
    FrameLayout datePickerContainer;

    @ViewById
    TopSearchView topsearchview;

    @ViewById
    TextView venue_address;

    @ViewById
    TextView venue_name;

    @ViewById
    TextView date_selected;

    @ViewById
    TextView change_date_button;

    @ViewById
    View change_location_button;

    @ViewById
    ImageView map;

    /**
     * Set by setMap, cleared by cancelButton and sent unchanged in close, so the result can carry
     * a null location.
     */
    private WSPlaces._Data_result location;

    /**
     * The callback does nothing; close reads the dates straight from the fragment instead of
     * tracking changes here.
     */
    private ConferenceDateFragment.Callback dateChangedCallback = new ConferenceDateFragment.Callback() {
        @Override
        public void datesChanged(Date startDate, Date endDate) {
        }
    };

    /**
     * Replaced by the search bar listener, reset to empty by cancelButton and returned by close.
     */
    private String query = "";

    @AfterViews
    void init() {

        // The guard stops a second date fragment from being added if init runs again while the
        // field is already set.
        if (null == conferenceDateFragment) {
            conferenceDateFragment = new ConferenceDateFragment();
            conferenceDateFragment.setCallback(dateChangedCallback);
            getSupportFragmentManager().beginTransaction().add(R.id.datePickerContainer, conferenceDateFragment, "conferenceDateFragment").commit();
        }

        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLocation();
            }
        });

        change_location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLocation();
            }
        });

        topsearchview.showSearch(false);
        // getStringExtra returns null when the extra is absent, so query can be null from this
        // point.
        query = getIntent().getStringExtra(BUNDLE_CURRENT_FILTER);
        topsearchview.setQuery(query);
        topsearchview.setListener(new TopSearchView.SearchListener() {
            @Override
            public void onSearchHidden() {
                // Hiding the search finishes without calling setResult, so the caller gets the
                // default cancelled result rather than the filter.
                setIntent(new Intent());
                finish();
            }

            @Override
            public void onFilterChanged(String oldFilter, String newFilter) {
                Log.v(TAG, "#advanced #search onFilterChanged: " + newFilter);
                query = newFilter;
            }

            @Override
            public void onSearchShown() {

            }
        });

    }

    /**
     * When either date extra is present, change_date_button is called to show the picker, and that
     * visibility is also what makes close include the dates.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Date startDate = (Date) getIntent().getSerializableExtra(BUNDLE_START_DATE);
        Date endDate = (Date) getIntent().getSerializableExtra(BUNDLE_END_DATE);
        WSPlaces._Data_result locationToSearch = (WSPlaces._Data_result) getIntent().getSerializableExtra(BUNDLE_PLACES_LOCATION);

        if (CommonAuxiliary.$(startDate)) {
            conferenceDateFragment.setStartDate(startDate);
            change_date_button();
        }

        if (CommonAuxiliary.$(endDate)) {
            conferenceDateFragment.setEndDate(endDate);
            change_date_button();
        }

        if (CommonAuxiliary.$(locationToSearch)) {
            setFullLocation(locationToSearch);
        }

    }

    /**
     * Starts the picker for a result with manual entry hidden; overridePendingTransition(0, 0)
     * turns off the switch animation.
     */
    public void chooseLocation() {
        Intent intent = new Intent(this, LocationPickerActivity_.class);
        intent.putExtra("BUNDLE_HIDE_MANUAL", true);
        startActivityForResult(intent, REQUESTCODE_CHOOSE_LOCATION);
        overridePendingTransition(0, 0);
    }

    /**
     * Each coordinate is read in its own try, so a venue with no geometry falls back to 0 for that
     * value; with geometry null the marker lands at 0,0. The URL asks the Google Static Maps API
     * for a 600x300 roadmap at zoom 13, and "%7C" is the URL-encoded "|" separator in the marker
     * spec.
     */
    private void setMap(WSPlaces._Data_result venue) {

        location = venue;

        double lat = 0;
        double lng = 0;

        try {
            lat = location.geometry.location.lat;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            lng = location.geometry.location.lng;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        String googleUrl = "https://maps.googleapis.com/maps/api/staticmap?";
        googleUrl += "zoom=13&size=600x300&maptype=roadmap&"+
                "markers=color:blue%7C"+lat+","+lng;
        Picasso.with(this).load(googleUrl).into(map);
    }

    /**
     * A cancelled picker, or a result with another request code, leaves the current location
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_CHOOSE_LOCATION && resultCode == RESULT_OK && CommonAuxiliary.$(data)) {
            location = (WSPlaces._Data_result) data.getSerializableExtra("BUNDLE_SELECTED_LOCATION");
            setFullLocation(location);
        }
    }

    /**
     * Reads location.name first, so the caller must pass a non-null location.
     */
    private void setFullLocation(WSPlaces._Data_result location) {
        venue_name.setText(location.name);
        venue_name.setVisibility(View.VISIBLE);

        venue_address.setText(location.formatted_address);
        venue_address.setVisibility(View.VISIBLE);
        map.setVisibility(View.VISIBLE);
        setMap(location);
    }

    /**
     * Dates are added only while the date picker is visible, so after cancelButton hides it the
     * result carries no dates, even though the fragment keeps its values.
     */
    public void close() {
        Log.v(TAG, "#advanced #seach current filter: " + query);
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_CURRENT_FILTER, query);
        if (datePickerContainer.getVisibility() == View.VISIBLE) {
            intent.putExtra(BUNDLE_START_DATE, conferenceDateFragment.getStartDate());
            intent.putExtra(BUNDLE_END_DATE, conferenceDateFragment.getEndDate());
        }
        intent.putExtra(BUNDLE_PLACES_LOCATION, location);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Besides handling the click, this is called directly from onAttachedToWindow to show the
     * picker when dates arrive in the intent.
     */
    @Click
    void change_date_button() {
        datePickerContainer.setVisibility(View.VISIBLE);
        date_selected.setVisibility(View.GONE);
        change_date_button.setVisibility(View.GONE);
    }

    /**
     * Back acts like OK and returns the current choices with RESULT_OK instead of cancelling.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    @Click
    void okButton() {
        close();
    }

    /**
     * Venue name switches to the "everywhere" text but stays visible, while the address and map
     * are hidden.
     */
    @Click
    void cancelButton() {
        datePickerContainer.setVisibility(View.GONE);
        date_selected.setVisibility(View.VISIBLE);
        change_date_button.setVisibility(View.VISIBLE);
        venue_name.setText(R.string.everywhere);
        venue_address.setVisibility(View.GONE);
        map.setVisibility(View.GONE);
        query = "";
        location = null;
    }
}
