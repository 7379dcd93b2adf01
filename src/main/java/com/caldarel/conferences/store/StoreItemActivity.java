/*
 * Shows the store page of a single conference. From it a visitor can unlock and open the
 * conference, and its owner can edit fields and send them to the server. onCreate takes the
 * conference from the intent, binds the views and clears them, then requests the details through
 * loadMapDetailsListener. That listener fills the page and starts the follow-up loads: program
 * keynotes, the user's own maps and recent tweets. The download button is a small state machine
 * held in buttonState: each handler sets the field and then calls updateButton, and
 * downloadClickListener moves from a purchase check through code validation to opening
 * ConferenceHomeActivity. Edit mode records pending values in the new* fields and the kinds of
 * change in changeList, and saveEdition sends them and returns the edited item as the activity
 * result.
 */
package com.caldarel.conferences.store;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.gmaps.WSPlaces;
import com.caldarel.access.gmaps.WSPlaces._Data_location;
import com.caldarel.access.services.WSAnalytics;
import com.caldarel.access.services.WSEventbrite;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMap.ATTRS;
import com.caldarel.access.services.WSMap.UPDATE_FIELD;
import com.caldarel.access.services.WSMap._Data_attributes;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.access.services.WSSocial;
import com.caldarel.access.services.WSStore;
import com.caldarel.conferences.ConferenceDateFragment;
import com.caldarel.conferences.ConferenceHomeActivity;
import com.caldarel.conferences.EZDrawerActivity;
import com.caldarel.conferences.EZWebviewClient;
import com.caldarel.conferences.LocationPickerActivity_;
import com.caldarel.conferences.MapActivity;
import com.caldarel.conferences.PreviewEventActivity;
import com.caldarel.conferences.Profile2Activity;
import com.caldarel.modules.login.LoginFragment;
import com.caldarel.conferences.ProgramActivity_;
import com.caldarel.conferences.R;
import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.data.Sponsor;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.CircleTransform;
import com.caldarel.statics.ui.EZProgressButton;
import com.caldarel.statics.ui.RoundedTransformation;
import com.obtedor.parallaxlistview.ParallaxScollView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.wefika.flowlayout.FlowLayout;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static android.text.format.DateFormat.format;
import static com.caldarel.statics.access.CommonAuxiliary.$;
import static com.caldarel.statics.access.CommonAuxiliary.check$;
import static com.caldarel.statics.access.CommonAuxiliary.scrollToTop;
import static com.caldarel.statics.access.CommonAuxiliary.setStatusBarTransparent;
import static com.caldarel.statics.login.LoginAux.getLoginService;
import static com.caldarel.statics.login.LoginAux.isSomeoneLogged;

/**
 * Screen for one conference item. The fields below are shared by many asynchronous callbacks, so
 * any callback may read a value another one set earlier, above all item and buttonState.
 */
public class StoreItemActivity extends EZDrawerActivity {

    /**
     * Intent extra key for the serialized WSMap._Data. onCreate reads the conference from it, and
     * this class puts the item under the same key when it opens the map, the conference home and
     * the program screens.
     */
    public static final String BUNDLE_ITEM_DETAILS = "BUNDLE_ITEM_DETAILS";
    /**
     * Style block placed in front of every HTML fragment in loadWebView, so that each attribute
     * web view gets the same font, centered text and colour classes whatever markup the server
     * sends.
     */
    public static final String CSS_STYLING = "<style> a{ color: #222; } body{font-family: 'Noto Sans', sans-serif; font-size: " +
            "14px; text-align: center; } .wysiwyg-color-gray{ color: #808080; } .wysiwyg-color-silver{ color: #C0C0C0; } " +
            ".wysiwyg-color-maroon{ color: #800000; } .wysiwyg-color-red{ color: #FF0000; } .wysiwyg-color-purple{ color: #800080; } " +
            ".wysiwyg-color-green{ color: #008000; } .wysiwyg-color-olive{ color: #808000; } .wysiwyg-color-navy{ color: #000080; } " +
            ".wysiwyg-color-blue{ color: #0000FF; } .wysiwyg-color-orange{ color: #FFA500; } </style>";
    /**
     * Boolean extra read by initFromIntent; when true it clicks the edit button, which shows the
     * edit hint dialog.
     */
    public static final String BUNDLE_EDITING = "BUNDLE_EDITING";
    /**
     * Boolean extra read by initFromIntent; when true the download button is clicked at once,
     * which starts the same flow as a user tap.
     */
    public static final String BUNDLE_NEED_DOWNLOAD_MAP = "BUNDLE_NEED_DOWNLOAD_MAP";
    /**
     * Boolean extra stored in openedAutomatically; onBackPressed uses it to decide whether to ask
     * about opening this conference automatically again.
     */
    public static final String BUNDLE_AUTOMATICNOW_OPEN = "BUNDLE_AUTOMATICNOW_OPEN";
    /**
     * Preference key for a string of map ids, each wrapped in dashes, for example "-12--40-". The
     * surrounding dashes make contains("-4-") miss "-40-", so one id never matches part of
     * another.
     */
    public static final String SP_DONT_ALERT_MAPIDS = "SP_DONT_ALERT_MAPIDS";
    /**
     * Extra and result code that saveEdition uses to return the edited item to the caller.
     */
    public static final String BUNDLE_MAP_EDITTED = "BUNDLE_MAP_EDITTED";
    public static final int RESULTCODE_MAP_EDITED = 9880;
    /**
     * Preference key for the id list written by the "stop" choice in onBackPressed, in the same
     * dash-wrapped format as SP_DONT_ALERT_MAPIDS.
     */
    public static final String SP_DONT_OPEN_MAPIDS = "SP_DONT_OPEN_MAPIDS";
    private static final String TAG = "StoreItemActivity";
    /**
     * Request codes passed to startActivityForResult and friends so that onActivityResult can tell
     * the returning screens apart; the login and location picker results are handled below.
     */
    private static final int REQUEST_CODE_LOGIN = 9876;
    private static final int REQUESTCODE_FILE_SELECT_LOGO = 9877;
    private static final int REQUESTCODE_LOCATION_PICKER = 9878;
    private static final int REQUEST_WEBSITE_URL = 9879;
    /**
     * Static Handler created without a Looper argument, so it is bound to the looper of the thread
     * that loads this class. startDownload and the details failure path post work to it.
     */
    private static Handler handler = new Handler();
    private TextView activeTimeV;
    private TextView address;
    private View authorsContainer;
    private WebView authorsWebView;
    private ViewGroup bottomContainerFL;
    private View callForPapersContainer;
    private WebView callForPapersWebView;
    private View cancelEditButton;
    private TextView city;
    private View committeeContainer;
    private WebView committeeWebView;
    private ConferenceDateFragment conferenceDateFragment;
    private View confirmNewDate;
    private View contactsContainer;
    private WebView contactsWebView;
    ImageView cover;
    private View dataPrivacyChooser;
    private TextView date;
    private ViewGroup datePickerContainer;
    private ViewGroup datePickerFragmentContainer;
    private TextView descrTV;
    private View directionsButtoin;
    private EZProgressButton downloadButton;
    private View editButton;
    private View editProgramButton;
    private View editingButtons;
    private View eventbriteTicketButton;
    private WebViewClient ezWebviewClient;
    private View hamburguer_icon;
    private View importantDatesContainer;
    private WebView importantDatesWebView;
    /**
     * Set by the refresh menu action. While it is true, cached detail responses are dropped so
     * they cannot overwrite the fresh data about to arrive.
     */
    private boolean isRefreshingPreview;
    /**
     * Current conference. onCreate seeds it from the intent and each detail response replaces it;
     * almost every method reads item.id from here.
     */
    private WSMap._Data item;
    private FlowLayout keynotesBox;
    private View keynotesContainer;
    private View loadingTickets;
    private EZLoadingView loadingV;
    private View locationContainer;
    ImageView logoImg;
    private View mapInfoContainer;
    private ImageView mapImageView;
    private View mapLocationContainer;
    private View mapPublishedContainer;
    /**
     * The new*Date fields mirror whatever setDates last displayed, and the details listener also
     * seeds them from the server dates.
     */
    private Date newEndDate;
    private WSPlaces._Data_result newLocation;
    private Date newStartDate;
    private View noInternetV;
    private View normalTicketButton;
    private View openProgramContainer;
    private View otherContainer;
    private WebView otherWebView;
    private ParallaxScollView parallaxscollview;
    private TextView place;
    private View planSubscriptionV;
    private Switch publishedSwitch;
    private View root;
    private View saveEditButton;
    private String siteurl;
    private TextView slogan;
    private View sponsorsContainer;
    private CirclePageIndicator sponsorsPagerIndicator;
    private ViewPager sponsorsViewPager;
    private TextView stateTV;
    private ViewGroup tags;
    private ViewGroup ticketInfoContainer;
    private TextView title;
    private AlertDialog tmpAlert;
    private View twitterContainer;
    private CirclePageIndicator twitterPagerIndicator;
    private ViewPager twitterViewPager;
    private View unpublishedConf;
    private View upgradeButton;
    private View venueContainer;
    private WebView venueWebView;
    /**
     * Bought flag remembered from the previous detail response. It lets a later response, or an
     * offline failure, keep the button in the opened state.
     */
    private boolean wasBought;
    private View websiteContainer;
    private WebView websiteWebview;
    StoreItemActivity this_ = this;
    /**
     * Kinds of pending edits. As a LinkedHashSet it holds each kind at most once and keeps the
     * order in which they were first made, so editing a title twice sends one update carrying the
     * latest newTitle.
     */
    private Set<CHANGE_ITEM> changeList = new LinkedHashSet<>();
    private String newTitle = null;
    private String newDescription = null;
    private String newSlogan = null;
    private String newWebsite = null;
    /**
     * Tracks whether the description is expanded past four lines; resetViews sets it back to
     * false.
     */
    private boolean allDescShown = false;
    /**
     * Set by any touch on the scroll view. onBackPressed uses it together with openedAutomatically
     * to decide whether to ask about automatic opening.
     */
    private boolean userShownInterest = false;
    private boolean openedAutomatically = false;
    /**
     * Adapter created with the activity. onCreate attaches it to the twitter pager, and the tweets
     * request fills it later.
     */
    private _TweetsAdapter tweetsAdapter = new _TweetsAdapter();
    /**
     * Set to true when the logged user's conference map list contains this item's id.
     */
    boolean isMyMap = false;
    /**
     * Shared by locationContainer and mapImageView. Outside edit mode it opens the map screen for
     * this item; in edit mode it opens the location picker, whose result comes back under
     * REQUESTCODE_LOCATION_PICKER.
     */
    private View.OnClickListener mapClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!editing)/* open map activity */ {
                Intent intent = new Intent(this_, MapActivity.class);
                intent.setAction("ACTION_SHOW_ONE_CONFERENCE");
                intent.putExtra(BUNDLE_ITEM_DETAILS, item);
                startActivity(intent);
            } else/* open map chooser */ {
                Intent intent = new Intent(this_, LocationPickerActivity_.class);
                startActivityForResult(intent, REQUESTCODE_LOCATION_PICKER);
            }
        }
    };
    /**
     * Single source of truth for the download button. Every change is followed by updateButton,
     * which turns it into a label and an EZProgressButton state.
     */
    private STATE buttonState = STATE.INITIAL;
    /**
     * Set by startDownload once a code is accepted and passed to the conference home as
     * BUNDLE_MUST_UPDATE_BOUGHT; onNewIntent clears it.
     */
    private boolean mapWasBoughtNow = false;
    /**
     * Core of the unlock flow. It runs from user taps, from performClick and, with a null view,
     * from its own callback, so it must not rely on its View argument. Each pass reads
     * buttonState, which decides whether to open, retry, check the purchase or ask for a login.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "#open downloadClicked. Button state: " + String.valueOf(buttonState));
            if ($(item))
                Log.i(TAG, "validated? " + item.validated);
            // Terminal branch. It records the map entry in analytics and opens the conference home
            // with the item and the bought-now flag, passing zero animations to
            // overridePendingTransition so the switch is instant.
            if (buttonState == STATE.DOWNLOAD_COMPLETE)/* opens the map activity */ {
                if ($(item))/* download is complete. Now it should open activity */ {
                    WSAnalytics.mapEnter(this_, getLoginService(this_), item.id, null);
                    Log.v(TAG, "opening conferenceHome with itemID:" + item.id);
                    Intent intent = new Intent(this_, ConferenceHomeActivity.class);
                    intent.putExtra(BUNDLE_ITEM_DETAILS, item);
                    intent.putExtra("BUNDLE_MUST_UPDATE_BOUGHT", mapWasBoughtNow);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    Toast.makeText(this_, R.string.no_connection, Toast.LENGTH_LONG).show();
                }
            } else/* button normally patterned */ {
                // Error and invalid-code states fall back to INITIAL, so the next tap after a
                // failure restarts the flow from the purchase check instead of leaving the button
                // stuck.
                if (buttonState == STATE.INVALID_CODE || buttonState == STATE.ERROR)
                    buttonState = STATE.INITIAL;

                if (buttonState == STATE.INITIAL) {/* the first time user clicks */
                    // An unvalidated conference stops the flow before any network call, and
                    // buttonState stays INITIAL. The owner, whose user id equals item.userID, gets
                    // an activation dialog; everyone else gets a plain "sorry" message.
                    if (!item.validated) { // map wasn't yet made available by organizer
                        AlertDialog.Builder alert = new AlertDialog.Builder(this_);
                        LoginServiceImpl login = getLoginService(this_);
                        int messageId = R.string.this_service_was_not_yet_made_available_by_the_conference_s_organizer;
                        if ($(login) && login.getUserId() == item.userID) {
                            alert.setTitle(R.string.buy_conference_title);
                            View inflate = View.inflate(this_, R.layout.buy_confences_owner_warning, null);
                            alert.setView(inflate);
                            // Both owner buttons open the same pricing page in a browser; they
                            // differ only in label.
                            alert.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://events.example/#pricing"));
                                    StoreItemActivity.this.startActivity_(browserIntent);
                                }
                            });
                            alert.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://events.example/#pricing"));
                                    StoreItemActivity.this.startActivity_(browserIntent);
                                }
                            });
                        } else {
                            alert.setTitle(R.string.sorry_);
                            alert.setMessage(messageId);
                            alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        alert.setCancelable(true);
                        alert.create().show();
                        return;
                    }

                    // Logged-in path. The button shows LOADING_DATA while the server is asked
                    // whether this user already owns the map.
                    if (isSomeoneLogged(StoreItemActivity.this.this_)) {
                        Log.v(TAG, "download clicked. IS SOMEONE LOGGED. userID=" + getLoginService(StoreItemActivity.this.this_).getUserId());

                        buttonState = STATE.LOADING_DATA;
                        updateButton();
                        LoginServiceImpl login = getLoginService(this_);
                        WSMap.isMapBought(this_, item.id, login.getUserId(), login.getToken(), new RestJsonCall.SimpleCommunicationListener() {
                            @Override
                            public void onSuccess(Object response) {
                                WSMap._Data_bought boughtInfo = (WSMap._Data_bought) response;
                                // Already bought: the state becomes DOWNLOAD_COMPLETE and the
                                // listener calls itself. Because of that state, the nested call
                                // takes the first branch and opens the conference home at once.
                                if (boughtInfo.bought) {
                                    item.bought = true;
                                    buttonState = STATE.DOWNLOAD_COMPLETE;
                                    updateButton();
                                    downloadClickListener.onClick(null);
                                } else {
                                    buttonState = STATE.INITIAL;
                                    updateButton();
                                    WSStore.clearBoughtMapsOfCateforyCache(StoreItemActivity.this.this_, getLoginService(StoreItemActivity.this.this_),
                            /* maps bought of conferences category */ WSMap.CATEGORY.CONFERENCE);
                                    askValidationCode();
                                }
                            }

                            @Override
                            public void onUnableToConnect() {
                                onFailure();
                            }

                            // Both a failed call and a failed connection end in ERROR; the next
                            // tap resets to INITIAL through the check above.
                            @Override
                            public void onFailure() {
                                buttonState = STATE.ERROR;
                                updateButton();
                            }
                        });
                    } else {
                        // No user logged in: the login screen is opened, and onActivityResult
                        // resumes the flow on REQUEST_CODE_LOGIN with a fresh purchase check.
                        requestLogin(getString(R.string.login_to_download));
                        Log.v(TAG, "download clicked. NO_ONE LOGGED");
                    }
                }
                // Runs on every non-complete path. For the asynchronous purchase check it still
                // shows LOADING_DATA unless the callback has already moved the state on.
                updateButton();
            }
        }
    };
    ChosenImage newLogoPath = null;
    private boolean showCity = true;
    String logoUrl = null;
    /**
     * Receives the program schedule requested through ProgramScheduleSingleton.getInstance in the
     * details listener. It preloads meetings only for a logged user, then collects every speaker
     * flagged keynote across all groups and talks and passes them to showKeynotes on the UI
     * thread.
     */
    private RestJsonCall.SimpleCommunicationListener programWSListener = new RestJsonCall.SimpleCommunicationListener() {
        @Override
        public void onSuccess(Object response) {
            super.onSuccess(response);

            ProgramScheduleSingleton program = ProgramScheduleSingleton.getInstance();
            // meetings are the logged user's: preloadMeetings reads the login (null for a visitor)
            if (program != null && isSomeoneLogged(this_))
                program.preloadMeetings(this_);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The response must be a map from group key to talk list; the cast is
                    // unchecked, so any other shape fails only when an entry is read.
                    Map<String, List<WSMap._Data_program>> map = (Map<String, List<WSMap._Data_program>>) response;
                    List<WSMap._Data_speaker_basic> keynotes = new LinkedList<WSMap._Data_speaker_basic>();

                    for (Map.Entry<String, List<WSMap._Data_program>> entry : map.entrySet()) {
                        for (WSMap._Data_program talk : entry.getValue()) {
                            for (WSMap._Data_speaker_basic speaker : talk.getSpeakers()) {
                                if (speaker.keynote)
                                    keynotes.add(speaker);
                            }
                        }
                    }
                    showKeynotes(keynotes);
                }
            });
        }
    };
    /**
     * Details listener used by updateMapInfo for cache-first loads and by the refresh action.
     * onCommunicationStarted shows the loading label before any answer arrives.
     */
    private RestJsonCall.SimpleCommunicationListener loadMapDetailsListener = new RestJsonCall.SimpleCommunicationListener() {
        @Override
        public void onCommunicationStarted() {
            buttonState = STATE.LOADING_DATA;
            updateButton();
        }

        @Override
        public void onSuccess(Object response) {
            if (isRefreshingPreview && isFromCache())/* refreshing: don't let cached data
                                                      overwrite the fresh data */ {
                return;
            } else if (!isFromCache()) {
                isRefreshingPreview = false;
            }

            item = (WSMap._Data) response;
            Log.v(TAG, "#test exists map: item.id=" + item.id);
            // A non-positive id means the server found no such event. A non-cancelable alert then
            // lets the user only close the preview, and the early return skips the preference
            // writes and the whole page update.
            if (item.id <= 0) {/* invalid event id */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "SHOWING ALERT BOX");
                        new AlertDialog.Builder(this_).
                                setTitle(R.string.invalid_event_id_title).
                                setMessage(R.string.invalid_event_id_description).
                                        setCancelable(false).
                                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closePreview();
                                    }
                                }).create().show();
                    }
                });
                return;
            }


            // The client key and the meetings flag go to the default preferences, where
            // closePreview later removes previewClientKey; commit writes synchronously on the
            // callback thread.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("previewClientKey", item.clientKey);
            edit.putBoolean("meetingsActive", item.meetings);
            edit.commit();


            // The item is passed to setMap before the program schedule is requested for item.id,
            // with programWSListener receiving the schedule.
            setMap(item);
            ProgramScheduleSingleton.getInstance(this_, item.id, programWSListener);

            // All view work below runs inside runOnUiThread, because this listener is not required
            // to be called on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapInfoContainer.setVisibility(View.VISIBLE);
                    logoImg.setVisibility(View.GONE);
                    showDescription(null);
                    showLocationName(null);
                    showLocationAddress(null);
                    if (wasBought && $(item))
                        item.bought = wasBought;// keep the bought state consistent
                    // The button starts at INITIAL and jumps to DOWNLOAD_COMPLETE only when the
                    // item is validated, someone is logged in and the item was bought before.
                    buttonState = STATE.INITIAL;
                    if ($(item) && item.validated && isSomeoneLogged(StoreItemActivity.this.this_)) {
                        if (wasBought) {
                            buttonState = STATE.DOWNLOAD_COMPLETE; /* to allow downloading */
                        }
                    }
                    updateButton();
                    updateAttributes();
                    loadingV.setVisibility(View.GONE);

                    Log.v(TAG, "item: " + item);

                    // Dates are stored as whole seconds, because getTime() is in milliseconds and
                    // integer division drops the remainder; for example 90500 ms is saved as 90.
                    newStartDate = item.startDate;
                    newEndDate = item.endDate;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this_);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if ($(item.startDate))
                        editor.putLong("mapStartTimeinterval", item.startDate.getTime() / 1000);
                    if ($(item.endDate))
                        editor.putLong("mapEndTimeinterval", item.endDate.getTime() / 1000);
                    editor.commit();
                    Log.v(TAG, "item.validated? " + item.validated);
                    // An unvalidated conference hides the program entry and the edit button; a
                    // validated one shows the program entry.
                    if (!item.validated)/* the map is not validated, so we must hide the program schedule */ {
                        openProgramContainer.setVisibility(View.GONE);
                        editButton.setVisibility(View.GONE);
                    } else/* the map is enabled */ {
                        openProgramContainer.setVisibility(View.VISIBLE);
                        if (isMyMap && !editing) {
                        }
                    }
                    // setDates also updates newStartDate and newEndDate again, and it hides the
                    // date view when the start date is missing.
                    setDates(item.startDate, item.endDate);

                    // item.description serves as the slogan under the header title; the longer
                    // "about" text is handled by updateAttributes.
                    if ($(item.description))/* show map's description */ {
                        slogan.setText(item.description);
                    } else/* no description */ {
                        slogan.setVisibility(View.GONE);
                    }
                    // Saved for the next detail response; see the restore step above.
                    wasBought = $(item.bought) ? item.bought : false;
                    // Loading look only until the updateButton call further down resets the button
                    // from buttonState.
                    downloadButton.setState(EZProgressButton.STATE.LOADING);
                    // The cover is loaded at 500x500 with center crop. Parallax is switched on
                    // only after the image arrives, and if setViewsBounds throws, parallax is
                    // switched off again so the header scrolls normally.
                    if (item.image != null && item.image.length() > 0) {
                        Picasso.with(this_)
                                .load(item.image)
                                .resize(500, 500)
                                .centerCrop()
                                .into(cover, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        parallaxscollview.setEnabledParallax(true);
                                        try {
                                            parallaxscollview.setViewsBounds(2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            parallaxscollview.setEnabledParallax(false);
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });
                    }

                    // Tags come as one comma-separated string. For "a,b" the row gets a bold title
                    // label followed by chips "#a" and "#b", and each chip opens a twitter search
                    // for its tag in a browser. With no tags the row is hidden.
                    tags.removeAllViews();
                    if ($(item.tags) && item.tags.length() > 0) {
                        TextView hashtagTitle = new TextView(StoreItemActivity.this.this_);
                        hashtagTitle.setText(R.string.twitter_tags_title);
                        hashtagTitle.setTextColor(getResources().getColor(R.color.gray_title));
                        hashtagTitle.setTextSize(13);
                        hashtagTitle.setTypeface(null, Typeface.BOLD);
                        hashtagTitle.setPadding(10, 0, 10, 0);
                        tags.addView(hashtagTitle);
                        for (final String tag : item.tags.split(",")) {
                            TextView tv = new TextView(StoreItemActivity.this.this_);
                            tv.setText("#" + tag);
                            tv.setBackgroundResource(R.drawable.tags_bg);
                            tv.setTextColor(getResources().getColor(android.R.color.white));

                            LinearLayout.LayoutParams lLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lLayout.setMargins(5, 0, 5, 0);
                            tv.setLayoutParams(lLayout);

                            tv.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    String url = "http://mobile.twitter.com/search?q=" + tag;
                                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity_(myIntent);
                                }
                            });

                            tags.addView(tv);

                        }

                        tags.setVisibility(View.VISIBLE);
                    } else {
                        tags.setVisibility(View.GONE);
                    }

                    title.setText(item.title);


                    // Starts reverse geocoding on a background thread; the city text appears
                    // later, unless a location name has set showCity to false.
                    loadCityName();

                    showMap();


                    updateButton();


                    // For a logged user, the user's conference maps are fetched. A matching id
                    // marks the map as the user's own, and in both outcomes the edit button ends
                    // up hidden.
                    LoginServiceImpl login = getLoginService(StoreItemActivity.this.this_);
                    if ($(login) && login.isSomeoneLogged()) {
                        WSMap.getMapsForUser_w_cache(StoreItemActivity.this.this_, login, WSMap.CATEGORY.CONFERENCE, false, new RestJsonCall.SimpleCommunicationListener() {
                            @Override
                            public void onSuccess(Object response) {
                                super.onSuccess(response);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WSMap._Data[] res = (WSMap._Data[]) response;
                                        for (WSMap._Data d : res) {
                                            if (d.id == item.id) {
                                                /* it's mine map */
                                                showSubscriptionPlan(d);
                                                isMyMap = true;
                                                if (d.validated) {

                                                }
                                                editButton.setVisibility(View.GONE); // always hidden

                                                return;
                                            }
                                        }
                                        // Reached only when no entry matched this item; the plan
                                        // view and the edit button are hidden unless the map is
                                        // the user's own and not in edit mode.
                                        if (!isMyMap || editing) {
                                            planSubscriptionV.setVisibility(View.GONE);
                                            editButton.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        });

                    }

                    // Requests up to 10 tweets for this map and parses response.toString() with
                    // Gson into a tweet list. setTweets shows the twitter section only when that
                    // list is not empty.
                    WSSocial.getTweetsForMap(this_, item.id, 10, new RestJsonCall.SimpleCommunicationListener() {
                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            if (response != null) {
                                Type listType = new TypeToken<ArrayList<WSSocial._Data_tweet>>() {
                                }.getType();
                                List<WSSocial._Data_tweet> data = new Gson().fromJson(response.toString(), listType);
                                Log.v(TAG, "#twitter data: " + data);
                                tweetsAdapter.setTweets(data);
                            }
                        }
                    });

                }
            });

        }

        // Failure path. The no-internet view replaces the loading view and the cover is stretched
        // to the root height with parallax off. Offline with an earlier purchase, the button still
        // allows opening; otherwise it shows ERROR.
        @Override
        public void onFailure() {
            Log.w(TAG, "#test exists map: ON FAILURE");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posting through the static handler defers this work by one more pass of that
                    // looper after runOnUiThread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parallaxscollview.setEnabledParallax(false);
                            cover.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, root.getHeight()));
                            loadingV.setVisibility(View.GONE);
                            noInternetV.setVisibility(View.VISIBLE);
                            if (!InternetAccessManager.isNetworkAvailable(StoreItemActivity.this.this_) && wasBought) {
                                buttonState = STATE.DOWNLOAD_COMPLETE;
                                updateButton();
                            } else {
                                buttonState = STATE.ERROR;
                                updateButton();

                            }
                        }
                    });

                }
            });
        }

        // An unreachable server is handled exactly like a failed response.
        @Override
        public void onUnableToConnect() {
            onFailure();
        }


    };
    /**
     * Edit-mode flag. Only editClicked toggles it, and most click handlers check it to choose
     * between viewing and editing.
     */
    boolean editing = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * The order below matters. Views are bound and listeners attached before resetViews and
     * updateMapInfo, so cached responses fill a cleared page, and initFromIntent comes last
     * because it uses performClick on buttons that must already have listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTransparent(this_);
        setContentView(R.layout.activity_store_item);
        // Every later request uses item.id, so this screen depends on the BUNDLE_ITEM_DETAILS
        // extra being present.
        item = (WSMap._Data) getIntent().getSerializableExtra(BUNDLE_ITEM_DETAILS);
        check$("item details passed on BUNDLE", item);

        parallaxscollview = (ParallaxScollView) findViewById(R.id.parallaxscollview);
        // The header is inflated on its own, its views are looked up in it, and it is inserted at
        // index 0 of the container further down; the other views come from the activity layout.
        View header = LayoutInflater.from(this).inflate(R.layout.store_item_header, null);
        View backButton = header.findViewById(R.id.backButton);
        title = (TextView) header.findViewById(R.id.title);
        slogan = (TextView) header.findViewById(R.id.slogan);
        cover = (ImageView) header.findViewById(R.id.layout_header_image);

        hamburguer_icon = header.findViewById(R.id.hamburguer_icon);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        city = (TextView) findViewById(R.id.city);
        descrTV = (TextView) findViewById(R.id.descr);
        stateTV = (TextView) findViewById(R.id.stateTV);
        mapImageView = (ImageView) findViewById(R.id.map);
        downloadButton = (EZProgressButton) findViewById(R.id.downloadButtonxxx);
        logoImg = (ImageView) findViewById(R.id.logoImg);
        date = (TextView) findViewById(R.id.date);
        openProgramContainer = findViewById(R.id.openProgramContainer);
        place = (TextView) findViewById(R.id.place);
        address = (TextView) findViewById(R.id.address);
        editButton = header.findViewById(R.id.editButton);
        saveEditButton = header.findViewById(R.id.saveEditButton);
        publishedSwitch = (Switch) findViewById(R.id.publishedSwitch);
        mapPublishedContainer = findViewById(R.id.mapPublishedContainer);
        cancelEditButton = header.findViewById(R.id.cancelEditButton);
        editingButtons = header.findViewById(R.id.editingButtons);
        locationContainer = findViewById(R.id.locationContainer);
        activeTimeV = (TextView) findViewById(R.id.activeTimeV);
        upgradeButton = findViewById(R.id.upgradeButton);
        planSubscriptionV = findViewById(R.id.planSubscriptionV);
        datePickerContainer = (ViewGroup) findViewById(R.id.datePickerContainer);
        datePickerFragmentContainer = (ViewGroup) findViewById(R.id.datePickFragmentContainer);
        confirmNewDate = findViewById(R.id.confirmNewDate);
        editProgramButton = findViewById(R.id.editProgram);
        mapInfoContainer = findViewById(R.id.mapInfoContainer);
        noInternetV = header.findViewById(R.id.noInternetV);
        bottomContainerFL = (ViewGroup) findViewById(R.id.bottomContainerFL);
        tags = (ViewGroup) findViewById(R.id.tags);
        root = findViewById(R.id.root);
        unpublishedConf = findViewById(R.id.unpublishedConf);
        dataPrivacyChooser = findViewById(R.id.dataPrivacyChooser);
        directionsButtoin = findViewById(R.id.directionsButtoin);
        eventbriteTicketButton = findViewById(R.id.eventbriteTicketButton);
        normalTicketButton = findViewById(R.id.normalTicketButton);
        ticketInfoContainer = (ViewGroup) findViewById(R.id.ticketInfoContainer);
        loadingTickets = findViewById(R.id.loadingTickets);
        sponsorsContainer = findViewById(R.id.sponsorsContainer);
        sponsorsViewPager = (ViewPager) findViewById(R.id.sponsorsViewPager);
        sponsorsPagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
        twitterContainer = findViewById(R.id.twitterContainer);
        twitterViewPager = (ViewPager) findViewById(R.id.twitterViewPager);
        twitterPagerIndicator = (CirclePageIndicator) findViewById(R.id.twitterPagerIndicator);
        contactsContainer = findViewById(R.id.contactsContainer);
        contactsWebView = (WebView) findViewById(R.id.contactsWebView);
        venueContainer = findViewById(R.id.venueContainer);
        venueWebView = (WebView) findViewById(R.id.venueWebView);
        callForPapersContainer = findViewById(R.id.callForPapersContainer);
        callForPapersWebView = (WebView) findViewById(R.id.callForPapersWebView);
        authorsContainer = findViewById(R.id.authorsContainer);
        authorsWebView = (WebView) findViewById(R.id.authorsWebView);
        otherContainer = findViewById(R.id.otherContainer);
        otherWebView = (WebView) findViewById(R.id.otherWebView);
        committeeContainer = findViewById(R.id.committeeContainer);
        committeeWebView = (WebView) findViewById(R.id.committeeWebView);
        importantDatesContainer = findViewById(R.id.importantDatesContainer);
        importantDatesWebView = (WebView) findViewById(R.id.importantDatesWebView);
        websiteContainer = findViewById(R.id.websiteContainer);
        websiteWebview = (WebView) findViewById(R.id.websiteWebview);
        keynotesBox = (FlowLayout) findViewById(R.id.keynotesBox);
        keynotesContainer = findViewById(R.id.keynotesContainer);
        mapLocationContainer = findViewById(R.id.mapLocationContainer);

        // Speed-dial actions. Info opens an email composer with the map id in the subject; close
        // ends the preview; refresh scrolls to the top, shows loading, marks the refresh so cached
        // answers are ignored, re-requests the details and reloads the meetings.
        final FabSpeedDial speedDial = (FabSpeedDial) findViewById(R.id.speedDial);
        speedDial.setMenuListener(new SimpleMenuListenerAdapter() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_info:
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@events.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support for Event with ID=" + getMap().id);
                        startActivity_(emailIntent);
                        break;
                    case R.id.action_close:
                        closePreview();
                        break;
                    case R.id.action_refresh:
                        scrollToTop(parallaxscollview);
                        buttonState = STATE.LOADING_DATA;
                        updateButton();
                        isRefreshingPreview = true;
                        WSMap.getMapDetails_ww_cache(this_, item.id, loadMapDetailsListener);
                        preloadMeetings();
                        break;
                }
                return false;
            }
        });
        // The same "open" label is used for the normal and the success state, so INITIAL and
        // DOWNLOAD_COMPLETE look alike; only the click behaviour differs.
        downloadButton
                .setBordersEnabled(false)
                .setText(R.string.open, EZProgressButton.STATE.NORMAL)
                .setText(R.string.open, EZProgressButton.STATE.SUCCESS);
        // The fixed map id comes from a string resource and is parsed with Integer.parseInt, so it
        // must be numeric. Example: a fixed id of 0 and no stored previewMapID (default -1) show
        // the back button; a positive value in either hides it.
        Integer fixed_map_id = Integer.parseInt(getString(R.string.fixed_map_id));
        int previewMapID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("previewMapID", -1);
        /* show back button only when it's neither a fixed map nor an open preview */
        if (fixed_map_id > 0 || previewMapID > 0) {
            backButton.setVisibility(View.GONE);
            backButton.setAlpha(0f);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        // The speed dial is hidden only for a fixed map; a preview alone keeps it.
        speedDial.setVisibility(fixed_map_id > 0 ? View.GONE : View.VISIBLE);

        // Directions use Locale.ENGLISH so the coordinates keep a dot as decimal separator (41.5,
        // not 41,5). The intent first targets the maps app class, then falls back to any viewer
        // for the same URI, and ends in a toast when neither exists.
        directionsButtoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", item.latitude, item.longitude, item.title);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    startActivity_(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(unrestrictedIntent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(this_, "Please install a maps application", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });


        // The title fades in over 500 ms after a 500 ms delay; the slogan then fades in and slides
        // down from 60 px above, starting at 1000 ms, so the two appear one after the other.
        title.setAlpha(0f);
        ObjectAnimator animTitle = ObjectAnimator.ofFloat(title, "alpha", 0, 1);
        animTitle.setDuration(500);
        animTitle.setStartDelay(500);
        animTitle.start();

        slogan.setAlpha(0f);
        slogan.setSelected(true);
        ObjectAnimator animSlogan = ObjectAnimator.ofFloat(slogan, "alpha", 0, 1);

        ObjectAnimator anim2Slogan = ObjectAnimator.ofFloat(slogan, "translationY", -60, 0);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.setStartDelay(1000);
        set.playTogether(animSlogan, anim2Slogan);
        set.start();


        // The loading view is inserted at index 0 of the bottom container and starts hidden; the
        // details success and failure paths hide it again.
        loadingV = new EZLoadingView(this_);
        loadingV.setStyle(EZLoadingView.STYLE.BLUE);
        loadingV.setProgressVisible(false);
        loadingV.setVisibility(View.GONE);
        bottomContainerFL.addView(loadingV, 0);

        twitterViewPager.setAdapter(tweetsAdapter);
        twitterPagerIndicator.setViewPager(twitterViewPager);

        // Applies the picker's dates through setDates and swaps the picker back for the date text.
        // saveEdition clicks this when the picker is still open.
        confirmNewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDates(conferenceDateFragment.getStartDate(), conferenceDateFragment.getEndDate());
                date.setVisibility(View.VISIBLE);
                datePickerContainer.setVisibility(View.GONE);
            }
        });

        // Title editing works only in edit mode. newTitle keeps the raw input, even when empty;
        // only the displayed text falls back to the "undefined" label.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    editTextField("" + StoreItemActivity.this.title.getText(), "conference's main title", new CallbackSimple() {
                        @Override
                        public void onSuccess(Object o) {
                            newTitle = (String) o;
                            changeList.add(CHANGE_ITEM.TITLE);
                            String text = "" + o;
                            if (text.length() == 0)
                                text = getString(R.string.undefined);
                            title.setText(text);
                        }
                    });
                }

            }
        });
        descrTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside edit mode a tap switches the description between four lines and
                // unlimited lines.
                if (!editing) {
                    if (allDescShown) {
                        descrTV.setMaxLines(4);
                    } else {
                        descrTV.setMaxLines(Integer.MAX_VALUE);
                    }

                    allDescShown = !allDescShown;
                } else {
                    // The dialog is prefilled with the pending newDescription, or else with the
                    // value of the "about" attribute found by indexOf using the probe object from
                    // _Data_attributes.dumb.
                    String about = StoreItemActivity.this.newDescription;
                    if (!$(about)) {
                        int iabout = item.atributes.indexOf(_Data_attributes.dumb(ATTRS.about.name()));
                        if (iabout >= 0) {
                            about = item.atributes.get(iabout).value;
                        }
                    }
                    editTextField(about, getString(R.string.full_description_), new CallbackSimple() {
                        @Override
                        public void onSuccess(Object o) {
                            newDescription = (String) o;
                            changeList.add(CHANGE_ITEM.DESCRIPTION);
                            String text = "" + o;
                            if (text.length() == 0) {
                                text = getString(R.string.undefined);
                            }
                            showDescription(text);
                        }
                    });
                }

            }
        });
        // A hint dialog comes first; edit mode starts only when the user confirms it, through
        // editClicked.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(this_).
                        setMessage(R.string.touch_any_item_to_change_it).
                        setNeutralButton(R.string.understood, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                editClicked();
                            }
                        }).
                        create().show();
            }
        });

        editProgramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(this_, ProgramActivity_.class);
                startActivity(intent);
            }
        });

        // editClicked runs right after saving and leaves edit mode even when saveEdition only
        // showed its offline dialog; the pending changes stay in changeList.
        saveEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveEdition();
                editClicked();
            }
        });

        cancelEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(new Intent(this_, StoreItemActivity.class));
            }
        });

        // Asks the parent not to intercept the touch, so the scroll view does not take the drag
        // from the switch; returning false lets the switch handle the event itself.
        publishedSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                publishedSwitch.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // The listener also fires for programmatic setChecked calls that change the state, such as
        // those in updateAttributes, publishClicked and unpublishedClicked.
        publishedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v(TAG, "published switched? " + isChecked);
                changeList.add(CHANGE_ITEM.PUBLISHED);
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    showFeatureCommingSoonMessage();
                }
            }
        });
        locationContainer.setOnClickListener(mapClickedListener);
        mapImageView.setOnClickListener(mapClickedListener);

        logoImg.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editing) {
                            showFeatureCommingSoonMessage();
                        }
                    }
                }
        );
        downloadButton.setOnClickListener(downloadClickListener);

        // The slogan editor starts from item.description. An empty input shows the "undefined"
        // label while newSlogan keeps the raw value.
        slogan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    editTextField(item.description, getString(R.string.choose_a_slogan_or_a_short_description_), new CallbackSimple() {
                        @Override
                        public void onSuccess(Object o) {
                            newSlogan = (String) o;
                            changeList.add(CHANGE_ITEM.SLOGAN);
                            if (!$(newSlogan)) {
                                slogan.setText(R.string.undefined);
                            } else {
                                slogan.setText("" + o);
                            }
                        }
                    });
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreItemActivity.this.onBackPressed();
            }
        });


        // Parallax stays off until the cover image has loaded in the details listener.
        parallaxscollview.setParallaxImageView(cover);
        parallaxscollview.setEnabledParallax(false);
        container.addView(header, 0);

        // The date picker view comes from calling the fragment's onCreateView directly and is
        // added to the container by hand. Any exception is printed and the container stays empty.
        try {
            conferenceDateFragment = new ConferenceDateFragment();
            datePickerFragmentContainer.addView(conferenceDateFragment.onCreateView(getLayoutInflater(), datePickerFragmentContainer, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page is cleared first, then the details are requested, then the intent flags run.
        // initFromIntent may click the download button while the details request is still pending.
        resetViews();
        updateMapInfo();
        initFromIntent(getIntent());
        /* load the meetings */
        preloadMeetings();
        /* check if the user was interested or just like passing by */
        parallaxscollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v(TAG, "onTouched");
                userShownInterest = true;
                return false;
            }
        });
    }

    /**
     * Leaves preview mode. Both preview keys are removed from preferences,
     * Profile2Activity.logoutBasic is called, and the preview entry screen replaces this one. Both
     * the invalid-id dialog and the close menu action use it.
     */
    private void closePreview() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("previewMapID");
        edit.remove("previewClientKey");
        edit.commit();
        Profile2Activity.logoutBasic(this_);
        Intent intent = new Intent(this_, PreviewEventActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Handles the launch flags and records a store view in analytics. Used both at creation and
     * when a new intent arrives.
     */
    private void initFromIntent(Intent intent) {
        boolean startAsEditing = intent.getBooleanExtra(BUNDLE_EDITING, false);
        Log.v(TAG, "startAsEditing? " + startAsEditing);
        if (startAsEditing)
            editButton.performClick();
        boolean startWithValidationCodeAlert = intent.getBooleanExtra(BUNDLE_NEED_DOWNLOAD_MAP, false);
        if (startWithValidationCodeAlert)
            downloadButton.performClick();
        openedAutomatically = intent.getBooleanExtra(BUNDLE_AUTOMATICNOW_OPEN, false);
        WSAnalytics.storeView(this_, getLoginService(this_), getMap().id, null);
    }

    /**
     * One dialog shared by the date, logo and cover taps in edit mode.
     */
    final void showFeatureCommingSoonMessage() {
        new AlertDialog.Builder(this_).
                setMessage(R.string.feature_comming_soon).
                setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Cache-first detail request. loadMapDetailsListener receives the result and, through
     * isFromCache, can tell a cached answer from a fresh one.
     */
    private void updateMapInfo() {
        WSMap.getMapDetails_w_cache(this_, item.id, loadMapDetailsListener);
    }

    /**
     * Handles a new intent delivered to the existing instance. It resets the per-conference flags
     * and views, requests the details again and reapplies attributes before handling the new
     * intent's flags.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        item = getMap();
        check$("item details passed on BUNDLE", item);
        showCity = true;
        mapWasBoughtNow = false;
        resetViews();
        updateMapInfo();
        updateAttributes();
        initFromIntent(intent);
    }

    /**
     * Clears text, images and optional sections so that a reused screen shows nothing from the
     * previous conference. updateAttributes shows a section again only when its attribute is
     * present.
     */
    private void resetViews() {
        cover.setImageDrawable(null);
        slogan.setText("");
        logoImg.setVisibility(View.GONE);
        logoImg.setImageResource(R.drawable.ic_no_image);
        descrTV.setText("");
        descrTV.setMaxLines(4);
        allDescShown = false;
        activeTimeV.setText("");
        planSubscriptionV.setVisibility(View.GONE);
        date.setText("");
        address.setText("");
        city.setText("");

        mapImageView.setImageDrawable(null);
        stateTV.setText("");
        tags.removeAllViews();
        unpublishedConf.setVisibility(View.GONE);
        removeAllTicketInfo();
        authorsContainer.setVisibility(View.GONE);
        callForPapersContainer.setVisibility(View.GONE);
        committeeContainer.setVisibility(View.GONE);
        importantDatesContainer.setVisibility(View.GONE);
        keynotesContainer.setVisibility(View.GONE);
        contactsContainer.setVisibility(View.GONE);
        otherContainer.setVisibility(View.GONE);
        sponsorsContainer.setVisibility(View.GONE);
        venueContainer.setVisibility(View.GONE);
        websiteContainer.setVisibility(View.GONE);
    }


    /**
     * Shows only what differs between the two dates before the full end date. Example: days 3 and
     * 5 of the same month and year give the start part "3" inside the conference_date string. Days
     * 28 and 2 of two months give "28" plus the month name. Equal day, month and year show the end
     * date alone.
     */
    private void setDates(Date startDate, Date endDate) {
        if ($(startDate)) {
            newStartDate = startDate;
            Calendar cstart = Calendar.getInstance();
            cstart.setTime(startDate);
            if ($(endDate)) {
                newEndDate = endDate;
                String startStr = "";
                boolean isOneDayEvent = true;
                Calendar cend = Calendar.getInstance();
                cend.setTime(endDate);

                int startDay = cstart.get(Calendar.DAY_OF_MONTH);
                if (cend.get(Calendar.DAY_OF_MONTH) != startDay) {
                    startStr += startDay;
                    isOneDayEvent = false;
                }
                if (cend.get(Calendar.MONTH) != cstart.get(Calendar.MONTH)) {
                    startStr += " " + format("MMMM", startDate);
                    isOneDayEvent = false;
                }
                if (cend.get(Calendar.YEAR) != cstart.get(Calendar.YEAR)) {
                    isOneDayEvent = false;
                }

                if (!isOneDayEvent) {
                    date.setText(getString(R.string.conference_date, startStr, format("d MMMM yyyy", endDate)));
                } else {
                    date.setText(format("d MMMM yyyy", endDate));
                }
            } else {
                date.setText(format("d MMMM yyyy", startDate));
            }
        } else {
            date.setVisibility(View.GONE);
        }
    }

    private void showMap() {
        showMap(item.latitude, item.longitude);
    }

    /**
     * The point (0,0) counts as "no location" and hides the map. Otherwise a static map image is
     * requested, centered at zoom 14 with a marker; the marker colour keeps the low 24 bits of the
     * colour resource, so 0xFF2196F3 becomes "0x2196F3", and %7C is the URL-encoded separator
     * between marker style and position.
     */
    private void showMap(double lat, double lng) {
        if (lat == 0 && lng == 0) {
            mapLocationContainer.setVisibility(View.GONE);
            return;
        }
        String position = lat + "," + lng;

        String color = String.format("0x%06X", (0xFFFFFF & getResources().getColor(R.color.blue)));
        String url = "http://maps.googleapis.com/maps/api/staticmap?center="
                + position + "&zoom=14&size=600x300&maptype=roadmap&markers=color:" + color + "%7C" +
                position;
        Picasso.with(this_).load(url).into(mapImageView);
        mapLocationContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the hamburger icon while the drawer is enabled. The null check is there because the
     * field is bound only in onCreate.
     */
    @Override
    public void drawerStatusChanged(boolean enabled) {
        super.drawerStatusChanged(enabled);
        final boolean finalEnabled = enabled;
        this_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hamburguer_icon != null)
                    hamburguer_icon.setVisibility(finalEnabled ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }


    private void editTextField(String message, CallbackSimple callbackSimple) {
        editTextField(null, message, callbackSimple);
    }

    /**
     * Generic text prompt. Cancel discards the input, and OK passes the text to the callback as a
     * String, which may be empty.
     */
    private void editTextField(String initialValue, String message, final CallbackSimple callbackSimple) {
        final EditText et = new EditText(this_);
        if ($(initialValue))
            et.setText(initialValue);
        new AlertDialog.Builder(this_).
                setMessage(message).
                setView(et).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbackSimple.onSuccess("" + et.getText());

            }
        }).
                create().show();
    }


    /**
     * Geocoding blocks, so it runs on a new thread and posts the result to the UI. Any exception,
     * including an empty geocoder result, is swallowed and the city text is left as it was.
     */
    private void loadCityName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String cityName = getLocalText(this_, item.latitude, item.longitude);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ($(cityName)) {
                                city.setText(cityName);
                                city.setVisibility(View.VISIBLE);
                            } else {
                                city.setVisibility(View.GONE);
                            }
                            // A location name shown earlier sets showCity to false, so a geocoder
                            // result that arrives later stays hidden.
                            if (!showCity) {
                                city.setVisibility(View.GONE);
                            }
                        }
                    });

                } catch (Exception e) {

                }
            }
        }).start();
    }


    /**
     * Uses only the first geocoder match. Locality "X" and country "Y" give "X, Y"; without a
     * locality only the country is returned. An empty result list makes get(0) throw, and
     * loadCityName catches that.
     */
    public static String getLocalText(Context cxt, double thisLat, double thisLon) throws IOException {
        Geocoder gcd = new Geocoder(cxt, Locale.getDefault());
        List<Address> addresses = gcd.getFromLocation(thisLat, thisLon, 1);

        Address address = addresses.get(0);
        String cityName = address.getLocality();
        String countryName = address.getCountryName();
        if ($(cityName)) {
            countryName = cityName + ", " + countryName;
        }
        return countryName;
    }

    /**
     * Opens the splash screen in login-and-return mode with a message. A confirmed login comes
     * back to onActivityResult under REQUEST_CODE_LOGIN.
     */
    private void requestLogin(String message) {
        Log.v(TAG, "requestLogin with itemID=" + item.id);
        // run SplashScreenActivity
        Intent intent = new Intent(this, SplashScreenActivity_.class);
        intent.putExtra("BUNDLE_MESSAGE", message);
        intent.putExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", true);
        startActivityForResultEZ(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * With validation required, a dialog asks for the code and offers a link to request one;
     * without it, the empty string is sent to the server at once. tmpAlert keeps the dialog so the
     * link can dismiss it.
     */
    private void askValidationCode() {
        if (item.requireValidation)/* requires a validation code */ {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    this_);

            alert.setTitle(R.string.enter_validation_code);
            alert.setMessage(R.string.this_code_is_provided_to_you_by_the_organization);

// Set a view with an EditText to get user input

            View v = View.inflate(this_, R.layout.ask_validation_code, null);
            final EditText input = (EditText) v.findViewById(R.id.code);
            TextView requestCodeButton = (TextView) v.findViewById(R.id.requestCodeButton);
            requestCodeButton.setText(Html.fromHtml(getString(R.string.request_code)));
            requestCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "request code clicked");
                    if ($(tmpAlert) && tmpAlert.isShowing())
                        tmpAlert.dismiss();
                    // Requesting a code resets the button and, for a logged user, sends the
                    // request and shows the acknowledgement dialog at once, without waiting for
                    // the result; a failure later shows a toast.
                    buttonState = STATE.INITIAL;
                    updateButton();
                    if (isSomeoneLogged(this_)) {
                        WSMap.requestValidationCode(this_, getMap().id, getLoginService(this_), getMap().title, getMap().image, new RestJsonCall.SimpleCommunicationListener() {
                            @Override
                            public void onUnableToConnect() {
                                super.onUnableToConnect();
                                onFailure();
                            }

                            @Override
                            public void onFailure() {
                                super.onFailure();
                                Toast.makeText(this_, R.string.problem_requesting_code_verify_your_internet_connection_, Toast.LENGTH_LONG).show();
                            }
                        });
                        new AlertDialog.Builder(this_).setMessage("Your request will be analized").setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                    } else {
                        requestLogin(getString(R.string.login_mandatory_to_request_your_code));
                    }
                }
            });
            alert.setView(v);

            alert.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            String value = input.getText().toString();
                            Log.v(TAG, "value: " + value);
                            _validateCodeOnServer(value);

                        }
                    });

            alert.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Cancelling the code dialog returns the button to INITIAL so the user
                            // can start again.
                            buttonState = STATE.INITIAL;
                            updateButton();
                        }
                    });
            tmpAlert = alert.create();
            tmpAlert.show();
        } else
            _validateCodeOnServer("");
    }

    /**
     * Sends the code to the server. A true response moves to DONWLOADING and startDownload, false
     * gives INVALID_CODE, and a failed call gives ERROR; the next tap retries from INITIAL.
     */
    private void _validateCodeOnServer(String value) {
        buttonState = STATE.VALIDATING_CODE;
        updateButton();
        LoginServiceImpl login = getLoginService(this_);
        WSStore.validateAndBuy(login, item.id, value, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                boolean validated = (boolean) response;

                if (validated)/* download the contents */ {
                    buttonState = STATE.DONWLOADING;
                    startDownload();
                } else {
                    buttonState = STATE.INVALID_CODE;
                }
                updateButton();
            }

            @Override
            public void onFailure() {
                super.onFailure();
                buttonState = STATE.ERROR;
                updateButton();
            }
        });
    }

    private void _buyMap() {
        WSStore.buyMap_(getLoginService(this_), item.id, new RestJsonCall.CommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                int id = (int) response;
                if (id > 0) {
                    buttonState = STATE.DOWNLOAD_COMPLETE;
                } else {
                    buttonState = STATE.ERROR;
                }
                updateButton();
            }

            @Override
            public void onFailure() {
                StoreItemActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonState = STATE.ERROR;
                        updateButton();
                    }
                });
            }

            @Override
            public void onCommunicationStarted() {

            }

            @Override
            public void onUnableToConnect() {
                StoreItemActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonState = STATE.ERROR;
                        updateButton();
                    }
                });

            }
        });
    }

    /**
     * Status text is shown only for the three in-progress states. INVALID_CODE and ERROR show an
     * error label, the loading states show a spinner, and INITIAL and DOWNLOAD_COMPLETE share the
     * success look. DONWLOADING reaches the default branch, so the button keeps its previous
     * state.
     */
    public void updateButton() {
        stateTV.setVisibility(View.VISIBLE);
        if (buttonState == STATE.VALIDATING_CODE) {
            stateTV.setText(R.string.validating_);
        } else if (buttonState == STATE.DONWLOADING) {
            stateTV.setText(R.string.installing);
        } else if (buttonState == STATE.LOADING_DATA) {
            stateTV.setText(R.string.loading_);
        } else {
            stateTV.setText("");
            stateTV.setVisibility(View.GONE);
        }

        switch (buttonState) {
            case INVALID_CODE:
                downloadButton.setText(R.string.invalid_code, EZProgressButton.STATE.ERROR);
                downloadButton.setState(EZProgressButton.STATE.ERROR);
                break;
            case ERROR:
                downloadButton.setText(R.string.error, EZProgressButton.STATE.ERROR);
                downloadButton.setState(EZProgressButton.STATE.ERROR);
                break;
            case VALIDATING_CODE:
                downloadButton.setState(EZProgressButton.STATE.LOADING);
                break;
            case LOADING_DATA:
                downloadButton.setState(EZProgressButton.STATE.LOADING);
                break;
            case INITIAL:
                downloadButton.setState(EZProgressButton.STATE.SUCCESS);
                break;
            case DOWNLOAD_COMPLETE:
                downloadButton.setState(EZProgressButton.STATE.SUCCESS);
                break;
            default:// do nothing here
        }
        downloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * The parallax bounds are recomputed each time the window gains focus, because views measured
     * before then may have had no size yet; errors are only printed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                parallaxscollview.setViewsBounds(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            downloadClickListener.onClick(null);
        }
        // After a confirmed login, the purchase is checked again and the download button is
        // clicked programmatically so the flow goes on without a second tap.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == LoginFragment.LOGIN_CONFIRMED) {
            final LoginServiceImpl login = getLoginService(this_);
            buttonState = STATE.LOADING_DATA;
            updateButton();
            WSMap.isMapBought(this_, item.id, login.getUserId(), login.getToken(), new RestJsonCall.CommunicationListener() {
                @Override
                public void onCommunicationStarted() {

                }

                @Override
                public void onUnableToConnect() {
                    onFailure();
                }

                @Override
                public void onSuccess(Object response) {
                    WSMap._Data_bought boughtInfo = (WSMap._Data_bought) response;
                    if (boughtInfo.bought) {
                        item.bought = true;
                        buttonState = STATE.DOWNLOAD_COMPLETE;
                        updateButton();
                    } else {
                        buttonState = STATE.INITIAL;
                    }
                    // With DOWNLOAD_COMPLETE this click opens the conference home. With INITIAL it
                    // re-enters the listener, which now sees a logged user and checks the purchase
                    // again.
                    downloadButton.performClick();
                }

                @Override
                public void onFailure() {
                    // Failure sets the button's text and state directly, without updateButton.
                    buttonState = STATE.ERROR;
                    downloadButton.setText(R.string.error, EZProgressButton.STATE.ERROR);
                    downloadButton.setState(EZProgressButton.STATE.ERROR);
                }
            });
        } else if (requestCode == REQUESTCODE_LOCATION_PICKER && resultCode == Activity.RESULT_OK) {
            if ($(data)) {
                newLocation = (WSPlaces._Data_result) data.getSerializableExtra("BUNDLE_SELECTED_LOCATION");
                changeList.add(CHANGE_ITEM.LOCATION);
                _Data_location position = newLocation.geometry.location;
                showMap(position.lat, position.lng);
                showLocationName(newLocation.name);
                showLocationAddress(newLocation.formatted_address);
            }
        }
    }

    /**
     * Marks the map as bought in this session and, one second later, sets DOWNLOAD_COMPLETE and
     * clicks the button, which opens the conference home.
     */
    private void startDownload() {
        mapWasBoughtNow = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonState = STATE.DOWNLOAD_COMPLETE;
                updateButton();
                downloadButton.performClick();
            }
        }, 1000);
    }

    /**
     * Rebuilds the keynote list on each call. Each speaker gets a circular 200x200 photo, and the
     * section is hidden when the list is empty.
     */
    private void showKeynotes(List<WSMap._Data_speaker_basic> keynotes) {
        keynotesBox.removeAllViews();
        for (WSMap._Data_speaker_basic keynote : keynotes) {
            View v = View.inflate(this_, R.layout.item_keynote, null);
            v.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
            ImageView speakerFace = (ImageView) v.findViewById(R.id.speaker_face);
            TextView speakerName = (TextView) v.findViewById(R.id.speaker_name);
            speakerName.setText(keynote.name);
            Picasso.with(this_).load(keynote.getImage()).resize(200, 200).centerCrop().transform(new CircleTransform()).into(speakerFace);
            keynotesBox.addView(v);
        }
        keynotesContainer.setVisibility(keynotes != null && keynotes.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * update attributes based on item details
     */
    private void updateAttributes() {
        // Each attribute type string is mapped to ATTRS with valueOf. An unknown type throws, the
        // exception is swallowed, type stays null and the attribute is skipped. Errors while
        // showing one attribute are printed and do not stop the others.
        if ($(item, item.atributes)) {
            for (WSMap._Data_attributes attr : item.atributes) {
                /* check if this attribute is one of the list */
                ATTRS type = null;
                try {
                    type = ATTRS.valueOf(attr.type);
                } catch (Exception e) {
                }
                try {
                    if ($(type))
                        switch (type) {
                            case logo:
                                logoUrl = attr.value;
                                if (logoUrl != null && logoUrl.length() > 0) {

                                    // INVISIBLE keeps the logo's space while it loads; the image
                                    // is then shown on success or removed on error.
                                    logoImg.setVisibility(View.INVISIBLE);
                                    Picasso.with(this_).load(logoUrl).into(logoImg, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            logoImg.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError() {
                                            logoImg.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                break;
                            case locationName:
                                showLocationName(attr.value);
                                break;
                            case locationAddress:
                                showLocationAddress(attr.value);
                                break;
                            case about:
                                showDescription(attr.value);
                                break;
                            case website:

                                siteurl = attr.value;
                                if ($(siteurl) && siteurl.length() > 0) {
                                    if (!siteurl.startsWith("http")) siteurl = "http://" + siteurl;

                                    String encodedSiteurl = TextUtils.htmlEncode(siteurl);
                                    String linkToSite = "<a href='" + encodedSiteurl + "'>" + encodedSiteurl + "</a>";
                                    loadWebView(websiteWebview, linkToSite);
                                    websiteContainer.setVisibility(View.VISIBLE);
                                }
                                break;
                            case registration:
                                showRegistration(attr.value);
                                break;
                            case sponsors:
                                showSponsors(attr.value);
                                sponsorsContainer.setVisibility(View.VISIBLE);
                                break;
                            case contacts:
                                loadWebView(contactsWebView, attr.value);
                                contactsContainer.setVisibility(View.VISIBLE);
                                break;
                            case venue:
                                loadWebView(venueWebView, attr.value);
                                venueContainer.setVisibility(View.VISIBLE);
                                break;
                            case callForPapers:
                                loadWebView(callForPapersWebView, attr.value);
                                callForPapersContainer.setVisibility(View.VISIBLE);
                                break;
                            case authorsInfo:
                                loadWebView(authorsWebView, attr.value);
                                authorsContainer.setVisibility(View.VISIBLE);
                                break;
                            case committee:
                                loadWebView(committeeWebView, attr.value);
                                committeeContainer.setVisibility(View.VISIBLE);
                                break;
                            case importantDates:
                                loadWebView(importantDatesWebView, attr.value);
                                importantDatesContainer.setVisibility(View.VISIBLE);
                                break;
                            case other:
                                loadWebView(otherWebView, attr.value);
                                otherContainer.setVisibility(View.VISIBLE);
                                break;
                        }
                } catch (Exception xx) {
                    xx.printStackTrace();
                }
            }
        }
        // After the loop, item.description fills the description as a fallback when no "about"
        // attribute made it visible.
        if (descrTV.getVisibility() != View.VISIBLE && $(item.description) && item.description.length() > 0) {
            descrTV.setText(item.description);
            descrTV.setVisibility(View.VISIBLE);
        }
        // The published state sets the switch and the "unpublished" banner; see the switch
        // listener about setChecked.
        publishedSwitch.setChecked(item.published);
        if (!item.published) {
            unpublishedConf.setVisibility(View.VISIBLE);
        } else {
            unpublishedConf.setVisibility(View.GONE);
        }
    }

    /**
     * One web view client is created on first use and shared by every attribute web view. The view
     * is hidden while the styled HTML loads with an empty base URL, then shown again.
     */
    private void loadWebView(WebView webView, String value) {
        Log.v(TAG, "updateAttributes~ loadWebView: " + value);
        if (ezWebviewClient == null)
            ezWebviewClient = new EZWebviewClient(this);
        webView.setVisibility(View.GONE);
        webView.loadDataWithBaseURL("", CSS_STYLING + value, "text/html", "UTF-8", "");
        webView.setWebViewClient(ezWebviewClient);
        webView.reload();
        webView.setVisibility(View.VISIBLE);

    }

    /**
     * Parses the sponsor JSON array with Gson and attaches a new pager adapter on each call.
     */
    private void showSponsors(String sponsorsJson) {
        Log.v(TAG, "sponsorsJson=" + sponsorsJson);
        Sponsor[] sponsors = new Gson().fromJson(sponsorsJson, Sponsor[].class);
        sponsorsViewPager.setAdapter(new _SponsorsAdapter(sponsors));
        sponsorsPagerIndicator.setViewPager(sponsorsViewPager);
    }

    /**
     * The registration attribute is JSON naming a provider and a URL. One provider value selects
     * eventbriteTicketButton and any other selects normalTicketButton; both open provider.data.url
     * in a browser. An empty value shows neither.
     */
    private void showRegistration(String value) {
        if ($(value) && value.length() > 0) {
            final WSMap._Data_attr_registration provider = new Gson().fromJson(value, WSMap._Data_attr_registration.class);
            if (provider.provider.equals("eventbrite")) {
                eventbriteTicketButton.setVisibility(View.VISIBLE);
                eventbriteTicketButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(provider.data.url));
                        startActivity_(browserIntent);
                    }
                });
            } else {
                normalTicketButton.setVisibility(View.VISIBLE);
                normalTicketButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(provider.data.url));
                        startActivity_(browserIntent);
                    }
                });
            }
        }
    }

    /**
     * Clears the ticket rows; resetViews calls it when the page is cleared.
     */
    private void removeAllTicketInfo() {
        ticketInfoContainer.removeAllViews();
    }

    private void addTicketInfo(WSEventbrite._Data_ticket_classes ticket) {
        if ($(ticket)) {
            View v = View.inflate(this_, R.layout.ticket_info_item, null);
            TextView tname = (TextView) v.findViewById(R.id.ticketName);
            TextView tprice = (TextView) v.findViewById(R.id.ticketPrice);
            tname.setText(ticket.name);
            tprice.setText(ticket.free ? getString(R.string.free) : ticket.cost.display);
            ticketInfoContainer.addView(v);
        }
    }

    /**
     * Any non-null name, even empty, replaces the geocoded city with the place name and sets
     * showCity to false. A null name shows the city and hides the place. The location container is
     * shown in both cases.
     */
    private void showLocationName(String name) {
        if (name != null) {
            showCity = false;
            city.setVisibility(View.GONE);
            place.setText(name);
            place.setVisibility(View.VISIBLE);
        } else {
            showCity = true;
            city.setVisibility(View.VISIBLE);
            place.setVisibility(View.GONE);
        }
        locationContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A null address hides only the address line and leaves the location container as it is.
     */
    private void showLocationAddress(String addr) {
        if (addr != null) {
            address.setText(addr);
            address.setVisibility(View.VISIBLE);
            locationContainer.setVisibility(View.VISIBLE);
        } else {
            address.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text hides the description view instead of showing a blank line.
     */
    private void showDescription(String value) {
        if (value != null && value.length() > 0) {
            descrTV.setText(value);
            descrTV.setVisibility(View.VISIBLE);
        } else {
            descrTV.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * In edit mode, leaving asks for confirmation. Otherwise, for a screen opened automatically
     * that the user never touched, and whose id is not yet in the SP_DONT_ALERT_MAPIDS list, a
     * dialog asks whether to keep opening it; willNotAlertAnymore is true when that id is absent
     * from the list.
     */
    @Override
    public void onBackPressed() {
        if (editing) {
            new AlertDialog.Builder(this_).setMessage(R.string.exit_without_saving_).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        } else {
            if (!userShownInterest && openedAutomatically) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_);
                final String mapsIdsDontShowDialogs = sp.getString(SP_DONT_ALERT_MAPIDS, "");
                final boolean willNotAlertAnymore = !mapsIdsDontShowDialogs.contains("-" + getMap().id + "-");
                Log.v(TAG, "Useless opening");
                if (willNotAlertAnymore) {
                    // The "no" button adds the id to the don't-alert list; the "yes, stop" button
                    // adds it to the don't-open list. Both then finish, as does cancelling.
                    new AlertDialog.Builder(this_).setTitle(R.string.alert_open_again_title).setMessage(R.string.alert_open_again_messages).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString(SP_DONT_ALERT_MAPIDS, mapsIdsDontShowDialogs + "-" + getMap().id + "-");
                            edit.commit();
                            dialog.dismiss();
                            finish();
                        }
                    }).setNegativeButton(R.string.yes_stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_);
                            SharedPreferences.Editor edit = sp.edit();
                            String mapsIdsNotToOpen = sp.getString(SP_DONT_OPEN_MAPIDS, "");
                            edit.putString(SP_DONT_OPEN_MAPIDS, mapsIdsNotToOpen + "-" + getMap().id + "-");
                            edit.commit();
                            dialog.dismiss();
                            finish();
                        }
                    }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
                    return;
                }
            }
            finish();
        }
    }

    /**
     * Restarts this screen with the same intent, so the whole load runs again from onCreate.
     */
    public void retryInternet(View view) {
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onInternetOn() {
        super.onInternetOn();
    }

    /**
     * Opens the program screen for the current item.
     */
    public void openProgram(View view) {
        Intent intent = new Intent(this_, ProgramActivity_.class);
        intent.putExtra(StoreItemActivity.BUNDLE_ITEM_DETAILS, item);
        startActivity(intent);
    }

    public void scheduleAutomaticSlide() {

    }


    /**
     * The single switch for edit mode: it flips editing and shows or hides the editing controls.
     */
    private void editClicked() {
        if (!editing) {
            editing = true;
            startEditMode();
        } else {
            editing = false;
            endEditMode();
        }

    }

    /**
     * Offline, nothing is sent and changeList is kept. Online, an open date picker is confirmed
     * first, then each recorded change is sent in the order it was made and copied into item at
     * once, without waiting for the server; _LogListener only logs the responses.
     */
    private void saveEdition() {
        if (!InternetAccessManager.isNetworkAvailable(this_)) {
            new AlertDialog.Builder(this_).setMessage(R.string.edit_conference_no_internet).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            if (date.getVisibility() != View.VISIBLE)
                confirmNewDate.performClick();
            for (CHANGE_ITEM c : changeList) {
                switch (c) {
                    case TITLE:
                        WSMap.updateMapField(this_, item.id, getLoginService(this_), UPDATE_FIELD.Title, StoreItemActivity.this.newTitle, new _LogListener("title"));
                        item.title = StoreItemActivity.this.newTitle;
                        break;
                    case SLOGAN:
                        // The slogan goes to the server's Description field and into
                        // item.description, while the long description below is sent as the
                        // "about" attribute.
                        WSMap.updateMapField(this_, item.id, getLoginService(this_), UPDATE_FIELD.Description, StoreItemActivity.this.newSlogan, new _LogListener("slogan"));
                        item.description = StoreItemActivity.this.newSlogan;
                        break;
                    case PUBLISHED:
                        boolean published = publishedSwitch.isChecked();
                        WSStore.publishUnpublishMap(getLoginService(this_), item.id, published, new _LogListener("published"));
                        item.published = published;
                        break;
                    case DESCRIPTION:
                        WSMap.addMapAttribute(this_, getLoginService(this_), item.id, ATTRS.about, newDescription, new _LogListener("description/about"));
                        // The local attribute list is updated the same way for every attribute: an
                        // existing entry found by indexOf gets the new value, otherwise a new
                        // entry is appended.
                        int idesc = item.atributes.indexOf(_Data_attributes.dumb(ATTRS.about.name()));
                        if (idesc >= 0) {
                            item.atributes.get(idesc).value = newDescription;
                        } else {
                            item.atributes.add(new _Data_attributes(ATTRS.about, newDescription));
                        }
                        break;
                    case LOCATION: {
                        // A location change needs three requests: the coordinates, the name
                        // attribute and the address attribute.
                        WSMap.updateMapLocation(this_, item.id, getLoginService(this_), newLocation.geometry.location.lat, newLocation.geometry.location.lng, new _LogListener("locationLatLng"));
                        WSMap.addMapAttribute(this_, getLoginService(this_), item.id, ATTRS.locationName, newLocation.name, new _LogListener("locationName"));
                        WSMap.addMapAttribute(this_, getLoginService(this_), item.id, ATTRS.locationAddress, newLocation.formatted_address, new _LogListener("locationAddress"));
                        int ilname = item.atributes.indexOf(_Data_attributes.dumb(ATTRS.locationName.name()));
                        if (ilname >= 0) {
                            item.atributes.get(ilname).value = newLocation.name;
                        } else {
                            item.atributes.add(new _Data_attributes(ATTRS.locationName, newLocation.name));
                        }
                        int iladd = item.atributes.indexOf(_Data_attributes.dumb(ATTRS.locationAddress.name()));
                        if (iladd >= 0) {
                            item.atributes.get(iladd).value = newLocation.formatted_address;
                        } else {
                            item.atributes.add(new _Data_attributes(ATTRS.locationAddress, newLocation.formatted_address));
                        }
                    }
                    break;
                    case WEBSITE: {
                        WSMap.addMapAttribute(this_, getLoginService(this_), item.id, ATTRS.website, newWebsite, new _LogListener("website"));
                        int iws = item.atributes.indexOf(_Data_attributes.dumb(ATTRS.website.name()));
                        item.atributes.get(iws).value = newWebsite;
                    }
                    break;
                }
            }
            // The edited item goes back to the caller under RESULTCODE_MAP_EDITED.
            Intent intent = new Intent();
            intent.putExtra(BUNDLE_MAP_EDITTED, item);
            setResult(RESULTCODE_MAP_EDITED, intent);
        }


    }

    private void showSubscriptionPlan(WSMap._Data d) {
    }

    /**
     * Restores the viewing controls and hides the editing-only views.
     */
    private void endEditMode() {
        editingButtons.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        mapPublishedContainer.setVisibility(View.GONE);
        datePickerContainer.setVisibility(View.GONE);
        planSubscriptionV.setVisibility(View.GONE);
        dataPrivacyChooser.setVisibility(View.GONE);
        openProgramContainer.setVisibility(View.VISIBLE);
        editProgramButton.setVisibility(View.GONE);
    }

    /**
     * Shows the editing controls and hides the download button and the read-only sections. An
     * empty description gets a "touch to add" placeholder so there is something to tap.
     */
    private void startEditMode() {
        editingButtons.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.GONE);
        mapPublishedContainer.setVisibility(View.VISIBLE);


        logoImg.setVisibility(View.VISIBLE);/* show the logo */
        dataPrivacyChooser.setVisibility(View.VISIBLE);
        openProgramContainer.setVisibility(View.GONE);
        editProgramButton.setVisibility(View.VISIBLE);

        if (descrTV.getText().length() <= 0) {
            descrTV.setText(R.string._touch_to_add_some_description_);
            descrTV.setVisibility(View.VISIBLE);
        }


        tags.setVisibility(View.GONE);
        authorsContainer.setVisibility(View.GONE);
        callForPapersContainer.setVisibility(View.GONE);
        committeeContainer.setVisibility(View.GONE);
        importantDatesContainer.setVisibility(View.GONE);
        keynotesContainer.setVisibility(View.GONE);
        contactsContainer.setVisibility(View.GONE);
        otherContainer.setVisibility(View.GONE);
        sponsorsContainer.setVisibility(View.GONE);
        venueContainer.setVisibility(View.GONE);
    }

    /**
     * Checks the switch, records PUBLISHED and shows the tag row again.
     */
    public void publishClicked(View v) {
        Log.v(TAG, "publishClicked");
        publishedSwitch.setChecked(true);
        changeList.add(CHANGE_ITEM.PUBLISHED);
        tags.setVisibility(View.VISIBLE);


    }

    /**
     * Unchecks the switch and records PUBLISHED; the change is sent by saveEdition.
     */
    public void unpublishedClicked(View v) {
        Log.v(TAG, "unpublishClicked");
        publishedSwitch.setChecked(false);
        changeList.add(CHANGE_ITEM.PUBLISHED);

    }

    /**
     * Has an effect only in edit mode, where it shows the "coming soon" message.
     */
    public void coverClicked(View v) {

        Log.v(TAG, "coverClicked");

        if (editing) {
            showFeatureCommingSoonMessage();
        }
    }

    /**
     * Button states, used as stated in updateButton; DONWLOADING is the name as declared.
     */
    private enum STATE {
        LOADING_DATA, INITIAL, ERROR, VALIDATING_CODE, INVALID_CODE, DONWLOADING, DOWNLOAD_COMPLETE
    }

    /**
     * Kinds of pending edits. saveEdition's switch handles TITLE, SLOGAN, PUBLISHED, DESCRIPTION,
     * LOCATION and WEBSITE; any other value in changeList matches no case.
     */
    private static enum CHANGE_ITEM {
        TITLE,
        SLOGAN,
        PUBLISHED,
        COVER,
        LOGO,
        STARTDATE,
        ENDDATE,
        DESCRIPTION,
        LOCATION,
        WEBSITE,
        ACCESS_PERMISSIONS
    }

    /**
     * One pager page per sponsor. A tap records the click in analytics, where the result is only
     * logged, then opens the sponsor link; a missing browser is caught and printed.
     */
    private class _SponsorsAdapter extends PagerAdapter {
        private Sponsor[] sponsors = {};

        private _SponsorsAdapter(Sponsor[] sponsors) {
            this.sponsors = sponsors;
        }

        @Override
        public int getCount() {
            return sponsors.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Sponsor getItem(int position) {
            return sponsors[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Sponsor item = getItem(position);
            final String sponsorID = item.getId();
            final String url;
            if (item.getLink().startsWith("http://") || item.getLink().startsWith("https://")) {
                url = item.getLink();
            } else {
                url = "http://" + item.getLink();
            }
            final ViewGroup v = (ViewGroup) View.inflate(container.getContext(), R.layout.view_item_sponsors, null);
            ImageView sponsorsLogo = (ImageView) v.findViewById(R.id.sponsorLogo);
            TextView sponsorName = (TextView) v.findViewById(R.id.sponsorName);
            sponsorName.setText(item.getName());
            Picasso.with(container.getContext()).load(item.getImage()).fit().centerInside().into(sponsorsLogo);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "opening link " + url);
                    try {
                        WSAnalytics.sponsorAddClick(this_, sponsorID, new RestJsonCall.CommunicationListener() {
                            @Override
                            public void onCommunicationStarted() {

                            }

                            @Override
                            public void onUnableToConnect() {
                                onFailure();
                            }

                            @Override
                            public void onSuccess(Object response) {
                                Log.v(TAG, "sponsorAddClick > onSuccess");
                            }

                            @Override
                            public void onFailure() {
                                Log.v(TAG, "sponsorAddClick > onFailure");
                            }
                        });
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity_(myIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            ((ViewPager) container).addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Shows at most three tweets: getCount is min(3, size), so 10 tweets give 3 pages and 2 tweets
     * give 2.
     */
    private class _TweetsAdapter extends PagerAdapter {
        private List<WSSocial._Data_tweet> tweets = new ArrayList<>();

        @Override
        public int getCount() {
            return Math.min(3, tweets.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * A null list becomes empty, which hides the twitter section; any other list replaces the
         * old one and refreshes the pager.
         */
        public void setTweets(List<WSSocial._Data_tweet> tweets) {
            this.tweets = tweets;
            if (this.tweets == null) this.tweets = new ArrayList<>();
            twitterContainer.setVisibility(this.tweets.size() > 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        public WSSocial._Data_tweet getItem(int position) {
            return tweets.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final WSSocial._Data_tweet item = getItem(position);
            View v = View.inflate(this_, R.layout.view_tweet_store_item, null);
            ImageView profilePic = (ImageView) v.findViewById(R.id.profilePic);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(item.text);
            name.setText(item.name);
            Picasso.with(container.getContext()).load(item.photo).transform(new RoundedTransformation(20, 0)).resize(100, 100).into(profilePic);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a tweet opens its status page, built from the author's username and
                    // the tweet id.
                    String url = "https://twitter.com/" + item.username + "/status/" + item.id;
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity_(myIntent);
                }
            });
            ((ViewPager) container).addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Listener for saveEdition requests. It logs each response under the given label; failures use
     * the superclass behaviour.
     */
    private class _LogListener extends RestJsonCall.SimpleCommunicationListener {
        private static final String TAG = "_LogListener";
        private String id;

        public _LogListener(String id) {
            this.id = id;
        }


        @Override
        public void onSuccess(Object response) {
            super.onSuccess(response);
            Log.v(TAG, id + " update: " + response);
        }
    }

    /**
     * Asks the server for this map's meeting tables. Only a positive count writes true under
     * "ezMapHasMeetings_<id>", for example "ezMapHasMeetings_42" with 3 tables; a count of 0
     * leaves any earlier value in place.
     */
    private void preloadMeetings() {
        WSMeetings.getTablesForMap(item.id, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                if (response != null) {
                    int numberTables = ((List) response).size();
                    if (numberTables > 0) {
                        Log.v(TAG, "map id=" + item.id + " number of tables: " + numberTables);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("ezMapHasMeetings_" + item.id, numberTables > 0);
                        edit.commit();
                    }
                }
            }
        });
    }
}
