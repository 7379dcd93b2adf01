/*
 * Shows conferences as markers on a Google map, or lets the user tap a point and return its
 * coordinates. The map arrives asynchronously. tryInitGMaps wires the map listeners once the map
 * exists, then initGmapsAction reads the current intent's action to choose a loader. Loaders fill
 * all_maps, keyed by conference id, on the UI thread, and notifyMapsChanged rebuilds markers keyed
 * by the same ids. performFilter and zoomToCoverAllMarkers then hide markers and move the camera.
 * onPause drops the map and all data, so each resume reloads from the intent.
 */
package com.caldarel.conferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.MapTypeChooser;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends FragmentActivity  {

    // ---------------------------------------------------------------------------------------------
    // CONST
    // ---------------------------------------------------------------------------------------------
    public static final String ACTION_SHOW_ONE_CONFERENCE = "ACTION_SHOW_ONE_CONFERENCE";
    /**
     * Intent actions read by initGmapsAction. An intent with any other action, or none, is treated
     * as showing one conference passed in the BUNDLE_ITEM_DETAILS extra.
     */
    public static final String ACTION_SHOW_INSTALLED_CONFERENCES = "ACTION_SHOW_INSTALLED_CONFERENCES";
    public static final String ACTION_SHOW_ALL_CONFERENCES = "ACTION_SHOW_ALL_CONFERENCES";
    public static final String ACTION_PICK_LOCATION = "ACTION_PICK_LOCATION";

    public static final String BUNDLE_DATA = "BUNDLE_DATA";
    private static final String TAG = "MapActivity";
    /**
     * Extra keys of the result intent built by locationPicked, holding the picked latitude and
     * longitude as doubles.
     */
    public static final String BUNDLE_LAT = "BUNDLE_LAT";
    public static final String BUNDLE_LNG = "BUNDLE_LNG";


    // ---------------------------------------------------------------------------------------------
    // DATA
    // ---------------------------------------------------------------------------------------------
    private MapActivity activity = this;
    /**
     * Conferences to show, keyed by conference id, so a conference received twice keeps only its
     * last copy. The loaders write it on the UI thread.
     */
    private SparseArray<WSMap._Data> all_maps = new SparseArray<WSMap._Data>();
    /**
     * Starts as the very same array as all_maps; performFilter replaces it with a new array.
     */
    private SparseArray<WSMap._Data> filtered_maps = all_maps;
    /**
     * Markers keyed by the same conference ids as all_maps. It is null until notifyMapsChanged
     * first runs and is replaced by a fresh array on every rebuild.
     */
    private SparseArray<Marker> markers;
    /**
     * Last point tapped in location-picker mode; locationPicked reads it.
     */
    private LatLng selectedLocation;

    // ---------------------------------------------------------------------------------------------
    // VIEWS
    // ---------------------------------------------------------------------------------------------
    private GoogleMap gmaps;
    private SupportMapFragment supportMapFragment;
    private EZLoadingView loading;
    private TopSearchView topsearchview;
    private View topBar;
    /**
     * Found by the same view id as topsearchview, so both fields hold one view.
     */
    private TopSearchView topSearchView;

    // ---------------------------------------------------------------------------------------------
    // VIEWS
    // ---------------------------------------------------------------------------------------------
    private SeekBar seekbar;
    private MapTypeChooser mapTypeChooser;
    private View locationPicker;
    private TextView selected_coordinatesTV;

    // ---------------------------------------------------------------------------------------------
    // LISTENERS
    // ---------------------------------------------------------------------------------------------
    private GoogleMap.OnInfoWindowClickListener infoWindowClicked = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // 1. Get the right item from markers
            if (CommonAuxiliary.$(marker)) {

                // markers is keyed by conference id, so finding the id for a marker needs a linear
                // scan comparing values. The id stays -1 if the marker is not one of them.
                int id = -1;
                for (int i=0;i<markers.size();i++){
                    int thisId = markers.keyAt(i);
                    Marker value = markers.get(thisId);
                    if (marker.equals(value)){
                        id = thisId;
                        break;
                    }
                }
                // A marker outside the markers array ends the handler here with a log entry.
                if (id < 0) {
                    Log.wtf(TAG, "Cannot find that marker on the markers list");
                    return;
                }
                WSMap._Data data = all_maps.get(id);
            }
        }
    };
    /**
     * Keeps the past/future chooser hidden while the search bar is open, and records the filter
     * text so chooser toggles can reapply it.
     */
    private TopSearchView.SearchListener searchListener = new TopSearchView.SearchListener() {
        @Override
        public void onSearchShown() {
            mapTypeChooser.setVisibility(View.GONE);
        }

        @Override
        public void onSearchHidden() {
            mapTypeChooser.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFilterChanged(String oldFilter, String newFilter) {
            // Stored before filtering because the chooser callback in onCreate reruns
            // performFilter with this value.
            currentFilter = newFilter;
            performFilter(newFilter);
        }
    };
    private String currentFilter = null;
    /**
     * Previews a radius while the seek bar is dragged: a circle appears on touch, grows with
     * progress and is removed on release.
     */
    private SeekBar.OnSeekBarChangeListener seekbarlistener = new SeekBar.OnSeekBarChangeListener() {
        private Circle circle;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Hide circle
            if (CommonAuxiliary.$(circle)) circle.remove();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Show circle
            CircleOptions circleOptions = new CircleOptions()
                .center(new LatLng(40.0, -8.1)).radius(0); // In meters
            // No circle is drawn if the map is not ready yet.
            if (CommonAuxiliary.$(gmaps)) {
                circle = gmaps.addCircle(circleOptions);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each step is ten meters, so progress 25 gives a 250 m radius.
            int meters = progress * 10;
            if (CommonAuxiliary.$(circle)) circle.setRadius(meters);
        }
    };

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonAuxiliary.setStatusBarTransparent(this);
        setContentView(R.layout.activity_map);
        // The map fragment must come from the layout before tryInitGMaps runs, since that method
        // asks it for the map.
        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        loading = (EZLoadingView) findViewById(R.id.loading);
        topsearchview = (TopSearchView) findViewById(R.id.topSearchView);
        topBar = findViewById(R.id.topBar);
        topSearchView = (TopSearchView) findViewById(R.id.topSearchView);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        mapTypeChooser = (MapTypeChooser) findViewById(R.id.mapTypeChooser);
        locationPicker = findViewById(R.id.locationPicker);
        selected_coordinatesTV = (TextView) findViewById(R.id.selected_coordinatesTV);

        // Toggling past or future reapplies the current text filter, then fits the camera to
        // whatever markers remain visible. Exceptions are printed rather than propagated.
        mapTypeChooser.setCallback(new MapTypeChooser.Callback(){
            @Override
            public void onStateChange(boolean isPastActive, boolean isFutureActive) {
                Log.i(TAG, "onStateChange:" + isPastActive + ", " + isFutureActive);
                try {
                    performFilter(currentFilter);
                    zoomToCoverAllMarkers(markers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        seekbar.setOnSeekBarChangeListener(seekbarlistener);
        topsearchview.setStyle(TopSearchView.STYLE.WHITE);
        topsearchview.setListener(searchListener);
        loading.setProgressVisible(false);
        loading.setStyle(EZLoadingView.STYLE.BLUE);
        // Requests the map; the intent's action is applied once the map is ready, not here.
        tryInitGMaps();
        initIntent(getIntent());
    }

    private void initIntent(Intent intent) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent: " + intent);
        // Stored so getIntent returns the newest intent, which tryInitGMaps uses when the map is
        // obtained again after a resume.
        this.intent = intent;
        initIntent(intent);
        // If the map is currently null the action is not applied now; it runs later, when
        // tryInitGMaps gets the map.
        initGmapsAction(intent);
    }

    private Intent intent = null;
    @Override
    public Intent getIntent() {
        // Falls back to the launching intent until onNewIntent has stored one.
        return intent != null ? intent : super.getIntent();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause sets gmaps to null, so this requests the map again and reloads the data for the
        // current intent.
        tryInitGMaps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing removes every marker and circle from the map. gmaps is nulled so the next
        // resume goes through getMapAsync again.
        if (CommonAuxiliary.$(gmaps)) {
            gmaps.clear();
            gmaps = null;
        }
        // filtered_maps may still be the same array as all_maps, so both clears can hit one array.
        all_maps.clear();
        filtered_maps.clear();
        if (CommonAuxiliary.$(markers)) markers.clear();
        countVisibleMarkers = 0;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Runs in two passes. With no map it only requests one; the ready callback stores the map and
     * calls this method again, which then takes the second branch.
     */
    private void tryInitGMaps() {
        if (!CommonAuxiliary.$(gmaps)) {
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    gmaps = googleMap;
                    tryInitGMaps();
                }
            });
        }
        if (CommonAuxiliary.$(gmaps)) {
            // Connect the infoWindowClicked listener when we have a gmaps
            gmaps.setOnInfoWindowClickListener(infoWindowClicked);
            gmaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // Map taps only matter in location-picker mode. The point is stored and shown to five
            // decimals (40.123456 becomes 40.12346), the confirm panel is shown and a marker is
            // placed there.
            gmaps.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                private Marker m;

                @Override
                public void onMapClick(LatLng latLng) {
                    if (isLocationPicker){
                        selectedLocation = latLng;
                        selected_coordinatesTV.setText(""
                            + String.format("%.5f", latLng.latitude)
                            + ", " + String.format("%.5f", latLng.longitude));
                        locationPicker.setVisibility(View.VISIBLE);

                        // The previous pick marker is hidden rather than removed, and m always
                        // points to the newest one.
                        if (CommonAuxiliary.$(m)) m.setVisible(false);
                        if (CommonAuxiliary.$(gmaps)) {
                        m = gmaps.addMarker(new MarkerOptions()
                            .position(latLng)
                        );
                        }
                    }
                }
            });
            // Applied on every pass that has a map, so each time the map is obtained again the
            // intent's action loads its data again.
            initGmapsAction(getIntent());
            try {
                if (CommonAuxiliary.$(gmaps)) gmaps.setIndoorEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initGmapsAction(Intent intent) {
        if (CommonAuxiliary.$(gmaps)) {
            String action = intent.getAction();
            Log.v(TAG, "initGmapsAction: " + action);
            // all_maps is emptied here only once markers exist, that is after a first rebuild.
            if (CommonAuxiliary.$(markers)) {
                all_maps.clear();
            }
            if (ACTION_SHOW_INSTALLED_CONFERENCES.equals(action)) {
                init_showInstalledConferences();
            } else if (ACTION_SHOW_ALL_CONFERENCES.equals(action)) {
                init_showAllConferences();
            } else if (ACTION_PICK_LOCATION.equals(action)){
                // Picker mode loads no conferences. It only hides the loading view and search bar
                // and lets map taps select a point.
                loading.setVisibility(View.GONE);
                isLocationPicker = true;
                topSearchView.setVisibility(View.GONE);
            } else {

                topSearchView.setVisibility(View.GONE);
                // Any other action expects one serialized conference under BUNDLE_ITEM_DETAILS.
                // Both past and future are switched on so performFilter never hides it, and the
                // chooser stays hidden.
                WSMap._Data item = (WSMap._Data) intent.getSerializableExtra("BUNDLE_ITEM_DETAILS");
                CommonAuxiliary.check$("item details passed on BUNDLE", item);
                all_maps.put(item.id, item);
                mapTypeChooser.setVisibility(View.GONE);
                mapTypeChooser.setPastActive(true);
                mapTypeChooser.setFutureActive(true);
                notifyMapsChanged();
            }
        }
    }

    /**
     * Set only by ACTION_PICK_LOCATION and never reset in this class, so picker mode lasts for the
     * life of the activity instance.
     */
    private boolean isLocationPicker = false;

    /**
     * Loads future conferences along with bought ones, then past ones, and shows both together.
     */
    private void init_showAllConferences() {
        LoginServiceImpl login = LoginAux.getLoginService(activity);
        loading.setVisibility(View.VISIBLE);
        mapTypeChooser.setVisibility(View.VISIBLE);
        WSMap.getMapsFUTUREwithBought_w_cache(activity, WSMap.CATEGORY.CONFERENCE, login, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(final Object response) {
                super.onSuccess(response);
                // The cached and the fresh answers come on other threads, while notifyMapsChanged
                // reads all_maps on the UI thread, so all_maps is changed there too.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        all_maps.clear();
                        for (WSMap._Data conf : (WSMap._Data[])response) {
                            all_maps.put(conf.id, conf);
                        }
                    }
                });
                // The past request starts only after future results arrive, so its UI-thread work
                // is queued after the block that clears and refills all_maps. Past entries are
                // added on top, keyed by id.
                WSMap.getMapsPAST_useCacheMaybe(activity, WSMap.CATEGORY.CONFERENCE, new RestJsonCall.SimpleCommunicationListener() {
                    @Override
                    public void onSuccess(final Object response) {
                        super.onSuccess(response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (WSMap._Data conf : (WSMap._Data[]) response) {
                                    all_maps.put(conf.id, conf);
                                }
                                notifyMapsChanged();
                            }
                        });
                    }

                    @Override
                    public void onUnableToConnect() {
                        super.onUnableToConnect();
                        onFailure();
                    }

                    @Override
                    public void onFailure() {
                        super.onFailure();
                        // If past conferences fail to load, markers are still rebuilt from the
                        // future conferences already in all_maps, and an error toast follows.
                        notifyMapsChanged();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.error_message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onUnableToConnect() {
                super.onUnableToConnect();
                onFailure();
            }

            @Override
            public void onFailure() {
                super.onFailure();
                // Nothing was loaded, so only the loading view is hidden and the map keeps
                // whatever markers it had.
                loading.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.error_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the map markers from all_maps, red for past conferences
     */
    private void notifyMapsChanged() {
        // Posted to the UI thread so loaders can call it from any thread; all_maps is read there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                if (CommonAuxiliary.$(gmaps)) gmaps.clear();
                // A new array replaces the old one, so earlier marker references are dropped along
                // with the cleared map.
                markers = new SparseArray<Marker>();
                if (all_maps.size() <= 0) {
                    Toast.makeText(activity, "No results found", Toast.LENGTH_LONG).show();
                }
                for (int j = 0; j<all_maps.size(); j++){
                    int i = all_maps.keyAt(j);
                    WSMap._Data item = all_maps.get(i);
                    LatLng latLng = new LatLng(item.latitude, item.longitude);
                    // If the map is gone mid-loop the rebuild stops, leaving the chooser state and
                    // the camera unchanged.
                    if (!CommonAuxiliary.$(gmaps)) return;
                    Marker marker = gmaps.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(item.title)
                        .snippet("" + item.description)
                        .icon(BitmapDescriptorFactory.fromResource(
                                (item.isPast()) ? R.drawable.map_marker_red : R.drawable.map_marker)
                        )
                    );
                    // Keyed by conference id: conferences 7 and 12 give markers under keys 7 and
                    // 12, matching all_maps.
                    markers.put(item.id, marker);
                }
                // With no conferences the past/future chooser is disabled.
                if (all_maps.size() <= 0)
                    mapTypeChooser.setEnabled(false);
                else
                    mapTypeChooser.setEnabled(true);
                // A single conference gets its info window opened automatically.
                if (all_maps.size() == 1 && markers.size() == 1) {
                    Marker marker = markers.get(all_maps.keyAt(0));
                    marker.showInfoWindow();
                }
                // Every marker is visible at this point, since no filter is applied during the
                // rebuild.
                zoomToCoverAllMarkers(markers);
            }
        });
    }

    /**
     * 1. Iterate through all maps to see if they match the filterText
     * 2. If there is a match and the past/future choice allows it, set on visible
     *    If not, set to invisible
     */
    private void performFilter(String filterText) {
        Log.v(TAG, "performFilter. AllMaps: " + all_maps);
        // Recounted from zero on each pass. Only markers that pass both the text filter and the
        // chooser are counted.
        countVisibleMarkers = 0;
        SparseArray<WSMap._Data> filtered = new SparseArray<WSMap._Data>();

        for (int j=0; j< all_maps.size(); j++) {
            int i = all_maps.keyAt(j);
            WSMap._Data map = all_maps.get(i);
            // Looked up by conference id; a conference with no marker is skipped by the null
            // checks below.
            Marker marker = markers.get(map.id);
            // A null or empty filter lets everything through. With filter "lis", only conferences
            // whose verifiesFilter accepts it go on to the past/future check.
            if (!CommonAuxiliary.$(filterText) || filterText.length() <= 0 || map.verifiesFilter(filterText)){
                boolean shouldAdd = false;
                if (map.isPast()){
                    if (mapTypeChooser.isPastActive())
                        shouldAdd = true;
                }else{
                    if (mapTypeChooser.isFutureActive())
                        shouldAdd = true;
                }
                if (CommonAuxiliary.$(marker)) {
                    if (shouldAdd) {
                        countVisibleMarkers++;
                        marker.setVisible(true);
                    } else {
                        marker.setVisible(false);
                    }
                }
            }else{
                // Doesn't pass the filter. Hide it
                if (CommonAuxiliary.$(marker)){
                    marker.setVisible(false);
                }
            }
        }
        filtered_maps = filtered;
    }

    private int countVisibleMarkers = 0;

    /**
     * Fits the camera to the visible markers. None leaves the camera alone, one centers on it at
     * zoom 14, and two or more frame them all with 60 px padding.
     */
    private void zoomToCoverAllMarkers(SparseArray<Marker> markers) {
        try {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            int countZoom = 0;
            Marker only = null;
            // Hidden markers are left out so the camera frames only what the filter shows.
            if (CommonAuxiliary.$(markers)) for (int j=0; j< markers.size(); j++) {
                int i = markers.keyAt(j);
                Marker marker = markers.get(i);
                if (!marker.isVisible()) {
                } else {
                    countZoom++;
                    b.include(marker.getPosition());
                    if (!CommonAuxiliary.$(only)) only = marker; // prepare for count==1
                }
            }
            // Building bounds with no points would throw, so the empty case skips both camera
            // moves.
            if (countZoom == 0) {
                // Do nothing
            } else if (countZoom == 1) {
                // A single point has no extent for bounds, so a fixed zoom is used instead.
                int ZOOM = 14;
                if (CommonAuxiliary.$(gmaps))
                    gmaps.animateCamera(CameraUpdateFactory.newLatLngZoom(only.getPosition(), ZOOM));
            } else {
                LatLngBounds bounds = b.build();
                int padding = 60;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                if (CommonAuxiliary.$(gmaps)) gmaps.animateCamera(cu);
            }
        } catch (Exception e) {
            // Any exception from the bounds or camera calls is logged here instead of propagating.
            Log.e(TAG, "Error on zoomToCoverAllMarkers");
            e.printStackTrace();
        }
    }



    /**
     * Shows only the conferences the user has bought. Past and future are both switched on first
     * so none are hidden.
     */
    private void init_showInstalledConferences() {
        LoginServiceImpl login = LoginAux.getLoginService(activity);
        loading.setVisibility(View.VISIBLE);
        mapTypeChooser.setVisibility(View.VISIBLE);
        mapTypeChooser.setPastActive(true);
        mapTypeChooser.setFutureActive(true);
        WSStore.getBoughtMapsOfCategory_w_cache(activity, login, WSMap.CATEGORY.CONFERENCE, false, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(final Object response) {
                super.onSuccess(response);
                // all_maps is changed on the UI thread, where notifyMapsChanged reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces all_maps with the response and rebuilds the markers in the same
                        // UI-thread block.
                        all_maps.clear();
                        for (WSMap._Data conf : (WSMap._Data[])response) {
                            all_maps.put(conf.id, conf);
                        }
                        notifyMapsChanged();
                    }
                });
            }

            @Override
            public void onUnableToConnect() {
                super.onUnableToConnect();
                onFailure();
            }

            @Override
            public void onFailure() {
                super.onFailure();
                loading.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.error_message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    // ---------------------------------------------------------------------------------------------
    // USER INTERACTION
    // ---------------------------------------------------------------------------------------------

    public void close(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar; only a second press leaves the activity.
        if (topsearchview.isOpen()) {
            topsearchview.hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    public void moreButtonClicked(View v) {

    }

    /**
     * Reloads in place, replacing all_maps without changing the intent.
     */
    public void showAllMapsButtonClicked(View v) {
        init_showAllConferences();
    }

    public void showInstalledMapsButtonClicked(View v) {
        init_showInstalledConferences();
    }

    /**
     * Needs a map tap in picker mode first, since selectedLocation is set only there. Returns the
     * point to the caller with RESULT_OK.
     */
    public void locationPicked(View v) {
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_LAT, selectedLocation.latitude);
        intent.putExtra(BUNDLE_LNG, selectedLocation.longitude);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void backButtonClicked(View v) {
        finish();
    }
}
