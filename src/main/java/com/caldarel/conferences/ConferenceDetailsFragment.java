/*
 * Extends the date step with a venue picked in a separate location activity, a static map of that
 * venue and a protected or unprotected data setting. onCreateView inflates its own layout and puts
 * the parent's date view inside datePickFragmentContainer, so the inherited date logic runs
 * unchanged. A location returned through onActivityResult fills the venue labels and redraws the
 * map, and getLat, getLng and getLocation read that same stored venue. Its own Callback handles
 * next and previous, apart from the inherited date Callback, which is set through the parent's
 * setCallback overload.
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caldarel.access.gmaps.WSPlaces;
import com.squareup.picasso.Picasso;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class ConferenceDetailsFragment extends ConferenceDateFragment {
    private static final String TAG = "ConferenceDetailsFragment";

    /**
     * Lets onActivityResult tell the location picker's result from other results.
     */
    private static final int REQUESTCODE_CHOOSE_LOCATION = 868;

    private TextView nextButton;
    private View prevButton;

    private ImageView map;
    private View change_location_button;
    private TextView venue_name;
    private TextView venue_address;

    /**
     * Tracks the privacy radio group; false until protectedRB is checked.
     */
    private boolean isDataProtected;

    /**
     * Separate from the parent's private callback field; passing a parent-type Callback to
     * setCallback still sets the date listener.
     */
    private ConferenceDetailsFragment.Callback callback;
    private ViewGroup datePickFragmentContainer;

    private RadioGroup dataPrivacyRB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conference_details, container, false);

        nextButton = (TextView) v.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextButtonClicked);

        prevButton = v.findViewById(R.id.prevButton);
        prevButton.setOnClickListener(prevButtonClicked);

        datePickFragmentContainer = (ViewGroup) v.findViewById(R.id.datePickFragmentContainer);
        // The parent inflates the date layout and binds its labels and buttons; the view it
        // returns is added under this layout's container.
        datePickFragmentContainer.addView(super.onCreateView(inflater, datePickFragmentContainer, savedInstanceState));

        change_location_button = v.findViewById(R.id.change_location_button);
        venue_name = (TextView) v.findViewById(R.id.venue_name);
        venue_address = (TextView) v.findViewById(R.id.venue_address);

        dataPrivacyRB = (RadioGroup) v.findViewById(R.id.dataPrivacyRB);
        dataPrivacyRB.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current selection; any choice other than protectedRB counts as
                // unprotected.
                if (dataPrivacyRB.getCheckedRadioButtonId() == R.id.protectedRB)
                    isDataProtected = true;
                else
                    isDataProtected = false;
            }
        });

        map = (ImageView) v.findViewById(R.id.map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the map does the same as the change-location button.
                change_location_button.performClick();
            }
        });

        change_location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationPickerActivity_.class);
                ConferenceDetailsFragment.this.startActivityForResult(intent, REQUESTCODE_CHOOSE_LOCATION);
                // Zero enter and exit animations make the picker appear with no transition.
                getActivity().overridePendingTransition(0, 0);
            };
        });

        // Draws the first map from an empty venue result; coordinates that cannot be read fall
        // back to 0.
        setMap(new WSPlaces._Data_result());
        return v;
    }



    private View.OnClickListener nextButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No fields are checked here; the host is called directly.
            if ($(callback)) callback.dataValidated();
        }
    };

    private View.OnClickListener prevButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ($(callback)) callback.prev();
        }
    };

    /**
     * Last venue set by setMap or by the picker result.
     */
    private WSPlaces._Data_result location = null;
    private void setMap(WSPlaces._Data_result venue) {
        location = venue;

        double
                lat=0,
                lng=0;

        // Each coordinate is read on its own, and any exception in the field chain leaves it at 0,
        // so a URL is still built.
        try {
            lat = location.geometry.location.lat;
        } catch (Exception e) {e.printStackTrace();}

        try {
            lng = location.geometry.location.lng;
        } catch (Exception e) {e.printStackTrace();}

        // With lat 45.5 and lng 9.2 the URL ends in &markers=color:blue%7C45.5,9.2, where %7C is
        // an encoded '|' between the marker style and its position.
        String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=13&size=600x300&maptype=roadmap" +
                "&markers=color:blue%7C" +
                lat +
                "," +
                lng +
                "";

        Picasso.with(getActivity())
        .load(url)
        .into(map);
    }

    public void setCallback(ConferenceDetailsFragment.Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void dataValidated();
        void prev();
    }


    /**
     * Same fallback as setMap: 0 when the stored venue or its fields cannot be read.
     */
    public double getLat() {
        double lat = 0;
        try {
            lat = location.geometry.location.lat;
        } catch (Exception e) {e.printStackTrace();}
        return lat;
    }

    public double getLng() {
        double lng = 0;
        try {
            lng = location.geometry.location.lng;
        } catch (Exception e) {e.printStackTrace();}
        return lng;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK, so a cancelled picker leaves the current venue unchanged.
        if (requestCode == REQUESTCODE_CHOOSE_LOCATION && resultCode == -1 && $(data)) {
            // The picker returns the venue as a Serializable extra under this key, which then
            // replaces the stored location.
            location = (WSPlaces._Data_result) data.getSerializableExtra("BUNDLE_SELECTED_LOCATION");

            venue_name.setText(location.name);
            venue_name.setVisibility(View.VISIBLE);
            venue_address.setText(location.formatted_address);
            venue_address.setVisibility(View.VISIBLE);

            setMap(location);
        }
    }

    public WSPlaces._Data_result getLocation() {
        return location;
    }

    public boolean isDataProtected() {
        return isDataProtected;
    }
}
