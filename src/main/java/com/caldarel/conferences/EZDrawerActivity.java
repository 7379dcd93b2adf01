/*
 * Base activity that wraps each subclass screen in a navigation drawer and carries the current
 * conference map from screen to screen. onCreate inflates the drawer layout, sends later
 * setContentView calls into content_frame, wires the drawer entries and reads the map and user
 * from the launching intent. onResume starts a notification poll that repeats every 15 seconds,
 * decides whether the drawer may open by checking the user's bought maps, registers a status
 * receiver and records the current screen in shared preferences; onPause undoes that work. The
 * overridden startActivity adds the map as the BUNDLE_ITEM_DETAILS extra, network broadcasts dim
 * the online-only entries, and location updates go through a Google API client.
 */
package com.caldarel.conferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldarel.access.NotePadSingleton;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSUser;
import com.caldarel.camera.MediaManager;
import com.caldarel.conferences.store.ManagedMapsActivity;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.socket.TextMessage;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

import static com.caldarel.statics.access.CommonAuxiliary.$;

/**
 * Implements the location and GoogleApiClient callback interfaces itself, so this activity is
 * registered as the listener and is the object unregistered in onPause and onDestroy.
 */
public class EZDrawerActivity
        extends FragmentActivity
        implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Preference key under which onResume stores the class name of the last resumed screen;
     * SplashScreenActivity instances do not write it.
     */
    public static final String SP_CURRENT_ACTIVITY = "SP_CURRENT_ACTIVITY";
    /**
     * Preference key for the id of that screen's map; -1 is written when there is no map.
     */
    public static final String SP_CURRENT_MAP_ID = "SP_CURRENT_MAP_ID";
    /**
     * Boolean preference read in onResume; when it is true, a delayed task resets it to false
     * after 5 seconds.
     */
    public static final String SP_HAS_RESTARTED = "SP_HAS_RESTARTED";
    private static final String TAG = "EZDrawerActivity";
    /**
     * Persisted once a permission request ends with either location permission denied, and read
     * back in onCreate, so startLocationUpdates does not prompt again in later sessions.
     */
    private static final String SP_LOCATION_PERMISSION_ASKED = "SP_LOCATION_PERMISSION_ASKED";
    static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 100;
    /**
     * Interval in milliseconds (20 seconds) passed to LocationRequest.setInterval in
     * startLocationUpdates.
     */
    static final long MINIMUM_TIME_BETWEEN_UPDATES = 20000;
    /**
     * Extra set by the drawer's home button together with CLEAR_TOP and a zero transition.
     */
    protected static final String BUNDLE_NO_HOME_ANIMATION = "BUNDLE_NO_HOME_ANIMATION";
    public static final int REQUESTCODE_LOGIN = 226;
    /**
     * Static, so one handler is shared by all instances of this class and its subclasses. onPause
     * removes its callbacks and sets it to null, which ends the polling chain; onResume assigns a
     * new Handler when the current one fails the $ check.
     */
    private static Handler notificationHandler;

    private static final boolean USE_LOCATION = false;
    /**
     * Reference to the activity for use inside the anonymous listeners and runnables, where plain
     * this would mean the inner object.
     */
    private EZDrawerActivity this_ = this;

    /**
     * Created in onCreate; updateMapData gives it the current map id, and onActivityResult
     * forwards results to it.
     */
    public MediaManager mediaManager;

    /**
     * Current conference map. setMap writes it on the UI thread, getMap reads it, and open and
     * startActivity forward it as BUNDLE_ITEM_DETAILS.
     */
    protected WSMap._Data item = null;
    private DrawerLayout drawer_layout;
    private ViewGroup content_frame;

    private HexagonalImageView face;
    private ImageView faceBg;
    private TextView user_name;
    private View confDataContainer;
    private TextView conferenceName;
    private View notPublished;
    private TextView programCounter;
    private TextView pollsCounter;
    private TextView contactsCounter;
    private TextView chatCounter;
    private TextView timelineCounter;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Starts from the SP_LOCATION_PERMISSION_ASKED preference and becomes true after any location
     * permission result, so startLocationUpdates asks at most once per session.
     */
    private boolean locationPermissionAsked;

    private ToggleButton onOffNotifTB;
    private TextView onOffNotifTV;

    private TextView managedCounter;
    private View adminConf;
    private View administrationBT;
    private View administration_expandables;
    private View arrowExpandAdmin;


    /**
     * Latest intent from onNewIntent. getIntent prefers it, so _initIntent and subclasses read the
     * newest extras instead of the extras of the intent that created the activity.
     */
    private Intent thisIntent;

    /**
     * One poll for the current map: it fetches notification counters and syncs the notepad. Each
     * success or failure of the notification call reposts this runnable after 15000 ms, so
     * onResume starts a loop that onPause ends.
     */
    private Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {
            LoginServiceImpl login = LoginAux.getLoginService(this_);
            // Captures the handler in use when the poll starts. scheduleRun compares against it,
            // so a response that arrives after onPause (handler null) or after a later onResume (a
            // new handler) does not start a second, parallel chain.
            final Handler handler = notificationHandler;
            // When this check fails nothing is reposted, and polling stays stopped until the next
            // onResume calls run again.
            if ($(login, getMap())) {
                WSNotification.get(login.getUserId(), login.getToken(), getMap().id, new RestJsonCall.SimpleCommunicationListener() {
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        List<WSNotification._Data> notifs = (List<WSNotification._Data>) response;
                        // Badges are refreshed before the next poll is scheduled.
                        onNotificationUpdate(notifs);
                        scheduleRun();
                    }

                    public void scheduleRun() {
                        if ($(notificationHandler) && notificationHandler == handler) {
                            notificationHandler.postDelayed(notificationRunnable, 15000);
                        }
                    };

                    @Override
                    public void onFailure() {
                        super.onFailure();
                        scheduleRun();
                    }

                    @Override
                    public void onUnableToConnect() {
                        // An unreachable server is handled like any other failure, so the loop
                        // keeps polling.
                        onFailure();
                    }
                });
                // Also pulls the map's notepad from the server on each poll; both callbacks only
                // call super, so this class does nothing with the result.
                NotePadSingleton.getInstance().pullFromServer_async(getApplicationContext(), getMap().id, new CallbackSimple() {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        super.onFail(errorMessage);
                    }
                });
            }
        }
    };

    /**
     * Actions that are disabled while offline
     */
    private List<View> onlyOnlineActions = new LinkedList<>();
    /**
     * Gates the drawer. onResume resets it to false; it becomes true when the bought-maps lookup
     * finds the current map, or at once when there is no map.
     */
    protected boolean userAuthorized;
    /**
     * Profile loaded in _initIntent; getLoggedUserMoreInfo returns it, so it stays unset until
     * that call has succeeded.
     */
    private WSUser._Data user;
    /**
     * Registered in onResume and unregistered in onPause. It passes the OnOffStatus found in the
     * BUNDLE_ITEM extra to onOffStatusChanged.
     */
    private BroadcastReceiver statusMessageReceivedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextMessage.OnOffStatus message = (TextMessage.OnOffStatus) intent.getSerializableExtra("BUNDLE_ITEM");
            onOffStatusChanged(message);
        }
    };
    /**
     * Set by requireLogin after it has sent the user to the splash screen. post checks it to skip
     * picture picking, and onCreate and _initIntent reset it.
     */
    protected boolean $CancelLifeCycle$ = false;
    /**
     * Read from the BUNDLE_MUST_UPDATE_BOUGHT extra; onResume passes its negation to
     * getBoughtMapsOfCategory_w_cache.
     */
    private boolean mustUpdateBought = false;
    public static final String BUNDLE_MUST_UPDATE_BOUGHT = "BUNDLE_MUST_UPDATE_BOUGHT";


    /**
     * Hides all five badges, then shows each notification's counter on the badge for its type. A
     * type with no case here, or a counter of zero or less, leaves the badge hidden. Example:
     * [chat 3, polls 0] shows "3" on chatCounter and keeps the others gone. If two entries share a
     * type, the later one decides.
     */
    void onNotificationUpdate(List<WSNotification._Data> notifs) {
        resetCounters();
        for (WSNotification._Data n : notifs) {
            if ($(n.type)) {
                TextView t = null;
                switch (n.type) {
                    case contact:
                        t = contactsCounter;
                        break;
                    case chat:
                        t = chatCounter;
                        break;
                    case program:
                        t = programCounter;
                        break;
                    case polls:
                        t = pollsCounter;
                        break;
                    case timeline:
                        t = timelineCounter;
                        break;
                }
                if ($(t)) {
                    if (n.counter > 0) {
                        t.setText("" + n.counter);
                        t.setVisibility(View.VISIBLE);
                    } else {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Requires initCounters to have run; before that these fields are null.
     */
    private void resetCounters() {
        contactsCounter.setVisibility(View.GONE);
        chatCounter.setVisibility(View.GONE);
        programCounter.setVisibility(View.GONE);
        pollsCounter.setVisibility(View.GONE);
        timelineCounter.setVisibility(View.GONE);
    }

    /**
     * The empty body does not call super, so nothing is written to outState and no view state is
     * saved through this method.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Empty hook for subclasses, called by statusMessageReceivedBR for each status broadcast.
     */
    protected void onOffStatusChanged(TextMessage.OnOffStatus message) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts each new instance with the lifecycle not cancelled, so post works until
        // requireLogin fires.
        $CancelLifeCycle$ = false;
        // Installed here and in onResume, cleared in onPause.
        Thread.setDefaultUncaughtExceptionHandler(new RestartUncaughtException(getApplication()));
        // Calls super.setContentView because this class's own setContentView inflates into
        // content_frame, which does not exist until this layout is set.
        super.setContentView(R.layout.activity_drawer);
        // Matched by the unregisterReceiver call in onDestroy, so network changes are followed for
        // the whole life of the activity.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mediaManager = new MediaManager(this, true);
        content_frame = (ViewGroup) findViewById(R.id.content_frame);
        face = (HexagonalImageView) findViewById(R.id.face);
        user_name = (TextView) findViewById(R.id.name);
        conferenceName = (TextView) findViewById(R.id.conferenceName);
        confDataContainer = findViewById(R.id.conf_links);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        onOffNotifTB = (ToggleButton) findViewById(R.id.onOffNotifTB);
        onOffNotifTV = (TextView) findViewById(R.id.onOffNotifTV);
        administrationBT = findViewById(R.id.administration);
        faceBg = (ImageView) findViewById(R.id.faceBg);
        managedCounter = (TextView) findViewById(R.id.managedCounter);
        arrowExpandAdmin = findViewById(R.id.arrow_expand_admin);
        // Starts at -90 degrees for the collapsed admin section; the administration click handler
        // switches between 0 and -90.
        arrowExpandAdmin.setRotation(-90f);
        administration_expandables = findViewById(R.id.administration_expandables);

        notPublished = findViewById(R.id.notPublished);
        // Must run after face, user_name, onOffNotifTB and the admin views are found, because its
        // listeners and the toggle's initial state use them.
        initButtons();
        // Badge views must be found before the first poll, which onResume starts.
        initCounters();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        locationPermissionAsked = sp.getBoolean(SP_LOCATION_PERMISSION_ASKED, false);

        // Replaces the media manager's listener. A chosen picture opens TalkPictureDetailsActivity
        // with its path, the current map id and point id 0; errors go to the manager's default
        // listener.
        this.mediaManager.overrideListener(new ImageChooserListener() {
            @Override
            public void onImageChosen(ChosenImage image) {
                Intent intent = new Intent(this_, TalkPictureDetailsActivity.class);
                intent.putExtra("PICTURE_PATH", image.getFilePathOriginal());
                intent.putExtra("BUNDLE_MAP_ID", getMap().id);
                intent.putExtra("BUNDLE_MAP_POINT_ID", 0);
                this_.startActivity(intent);
            }

            @Override
            public void onError(String reason) {
                mediaManager.DEFAULT_LISTENER.onError(reason);
            }
        });
        // Runs last so the header views that the user callback fills are already found.
        _initIntent();
    }

    /**
     * Reads the map and the bought-update flag from getIntent, then loads the logged user through
     * a cached call and fills the drawer header on the UI thread. onCreate and onNewIntent both
     * call it.
     */
    protected void _initIntent() {
        $CancelLifeCycle$ = false;
        final Intent intent = getIntent();
        setMap((WSMap._Data) intent.getSerializableExtra("BUNDLE_ITEM_DETAILS"));
        mustUpdateBought = intent.getBooleanExtra(BUNDLE_MUST_UPDATE_BOUGHT, false);
        LoginServiceImpl login = LoginAux.getLoginService(this);
        if ($(login)) {
            WSUser.getUser_w_cache(getApplicationContext(), login.getUserId(), new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(final Object response) {
                    super.onSuccess(response);
                    this_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            user = (WSUser._Data) response;
                            String urlpic = user.getThumbnail();
                            // Uses a fixed default picture when the thumbnail fails the $ check.
                            if (!$(urlpic)) {
                                urlpic = "https://static.example/default_user";
                            }
                            face.setImage(Uri.parse(urlpic));
                            // The same picture is also loaded into faceBg, resized to 200x200 and
                            // center-cropped.
                            Picasso.with(this_.getApplicationContext()).load(urlpic).resize(200, 200).centerCrop().into(faceBg);
                            // Shows, for example, "Ana Ruiz" on one line and "(@aruiz)" on the
                            // next.
                            user_name.setText(user.firstName + " " + user.lastName + "\n(@" + user.username + ")");
                        }
                    });
                }
            });
        }
    }

    /**
     * Once an intent has come through onNewIntent and passes the $ check, every caller of
     * getIntent in this class and its subclasses sees that intent.
     */
    @Override
    public Intent getIntent() {
        return $(thisIntent) ? thisIntent : super.getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored before _initIntent runs, so that its getIntent call reads the new extras;
        // _initIntent then calls setMap again with the same map.
        thisIntent = intent;
        setMap((WSMap._Data) intent.getSerializableExtra("BUNDLE_ITEM_DETAILS"));
        _initIntent();
    }

    private void initCounters() {
        contactsCounter = (TextView) findViewById(R.id.contactsCounter);
        chatCounter = (TextView) findViewById(R.id.chatCounter);
        programCounter = (TextView) findViewById(R.id.programCounter);
        pollsCounter = (TextView) findViewById(R.id.pollsCounter);
        timelineCounter = (TextView) findViewById(R.id.timelineCounter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Installed again because onPause clears the default handler each time.
        Thread.setDefaultUncaughtExceptionHandler(new RestartUncaughtException(getApplication()));
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        if (!$(notificationHandler)) {
            notificationHandler = new Handler();
        }
        // Called directly, so the first poll runs now and later ones follow every 15 seconds on
        // the handler.
        notificationRunnable.run();
        // The drawer is locked until authorization is settled.
        userAuthorized = false;
        drawerEnabledStateUpdate();
        LoginServiceImpl login = LoginAux.getLoginService(this_);
        // With an unvalidated map, or with nobody logged in, userAuthorized stays false and the
        // drawer stays locked; the no-map case is handled below.
        if ($(getMap()) && $(login) && LoginAux.isSomeoneLogged(this_) && getMap().validated) {
            WSStore.getBoughtMapsOfCategory_w_cache(this_.getApplicationContext(), login, WSMap.CATEGORY.CONFERENCE, !mustUpdateBought, new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    WSMap._Data[] res = (WSMap._Data[]) response;
                    for (WSMap._Data map : res) {
                        // Maps are compared by id; the first match unlocks the drawer and stops
                        // the loop.
                        if (map.id == getMap().id) {
                            userAuthorized = true;
                            drawerEnabledStateUpdate();
                            break;
                        }
                    }
                }
            });
        }
        // With no map, the conference links are hidden and the drawer is unlocked without any
        // purchase check.
        if (!$(getMap())) {
            confDataContainer.setVisibility(View.GONE);
            userAuthorized = true;
        } else {
            confDataContainer.setVisibility(View.VISIBLE);
        }
        drawerEnabledStateUpdate();
        // On Android 13 (TIRAMISU) and later, the receiver is registered with
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(statusMessageReceivedBR, new IntentFilter("com.caldarel.socket.actions.BROADCAST_ACTION_STATUS_MESSAGE_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(statusMessageReceivedBR, new IntentFilter("com.caldarel.socket.actions.BROADCAST_ACTION_STATUS_MESSAGE_RECEIVED"));
        // Reports the concrete subclass name to the application as the current screen.
        report().screen(this.getClass().getSimpleName());
        // The splash screen is skipped, so the stored values describe the last content screen.
        if (!SplashScreenActivity.class.isInstance(this)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SP_CURRENT_ACTIVITY, getClass().getName());
            edit.putInt(SP_CURRENT_MAP_ID, $(getMap()) ? getMap().id : -1);
            // commit writes synchronously, so the values are on disk before the delayed reset
            // below is posted.
            edit.commit();
            // After a restart the flag stays true for 5 seconds. If the activity pauses first,
            // onPause removes this pending reset along with the poll, and the next onResume posts
            // it again.
            if (sp.getBoolean(SP_HAS_RESTARTED, false) && notificationHandler != null) {
                notificationHandler.postDelayed(new Runnable() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void run() {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this_);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean(SP_HAS_RESTARTED, false);
                        edit.commit();
                    }
                }, 5000);
            }
            ;
        }
    }

    /**
     * Casts the application object, so the app's Application class must be EZApplication;
     * otherwise a ClassCastException is thrown here.
     */
    public EZApplication report() {
        return (EZApplication) getApplication();
    }

    /**
     * Does nothing when the user is already authorized. Otherwise it sends a logged-out user to
     * the splash screen with BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE set, and a logged-in user to
     * StoreItemActivity with BUNDLE_NEED_DOWNLOAD_MAP set; the startActivity override adds the
     * current map to either intent.
     */
    protected void requestUserAuthorization() {
        if (!userAuthorized) {
            if (!LoginAux.isSomeoneLogged(this_)) {
                Intent intent = new Intent(this_, SplashScreenActivity_.class);
                intent.putExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", true);
                this.startActivity(intent);
            } else {

                Intent intent = new Intent(this_, StoreItemActivity.class);
                intent.putExtra("BUNDLE_NEED_DOWNLOAD_MAP", true);
                this.startActivity(intent);
            }
        }
    }

    /**
     * Wires the drawer entries. Most go through open, which passes the map and closes the drawer.
     * Proceedings, polls, contacts and chat are also collected in onlyOnlineActions for
     * onInternetOn and onInternetOff.
     */
    private void initButtons() {
        View store = findViewById(R.id.store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(this_, StoreMainActivity.class);
                // Passes item even when it is null; because the extra is then present, the
                // startActivity override does not add it again.
                intent.putExtra("BUNDLE_ITEM_DETAILS", item);
                closeDrawer();
                startActivity(intent);
            }
        });
        View createConf = findViewById(R.id.createConf);
        createConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(CreateConferenceActivity.class);
            }
        });
        adminConf = findViewById(R.id.adminConf);
        adminConf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EZDrawerActivity.this.open(ManagedMapsActivity.class);
            }
        });
        View post = findViewById(R.id.post);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        View proceedings = findViewById(R.id.proceedings);
        proceedings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ContentsActivity_.class);
            }
        });
        onlyOnlineActions.add(proceedings);
        View timeline = findViewById(R.id.timeline);
        timeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(TimelineActivity_.class);
            }
        });
        View program = findViewById(R.id.program);
        program.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ProgramActivity_.class);
            }
        });
        View starred = findViewById(R.id.starred);
        starred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(this_, Schedule2Activity_.class);
                intent.putExtra("BUNDLE_ITEM_DETAILS", item);
                // Opens the schedule screen with ACTIVITY_TYPE.SCHEDULE, which separates it from
                // the program entry.
                intent.putExtra("BUNDLE_TYPE", ProgramActivity.ACTIVITY_TYPE.SCHEDULE);
                closeDrawer();
                startActivity(intent);
            }
        });
        View polls = findViewById(R.id.polls);
        polls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(PollsActivity_.class);
            }
        });
        onlyOnlineActions.add(polls);
        View contacts = findViewById(R.id.contacts);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(ContactsActivity_.class);
            }
        });
        onlyOnlineActions.add(contacts);
        View chat = findViewById(R.id.chat);
        chat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open(ChatListActivity_.class);

            }
        });
        onlyOnlineActions.add(chat);

        View home = findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(this_, ConferenceHomeActivity.class);
                intent.putExtra("BUNDLE_ITEM_DETAILS", item);
                intent.putExtra(BUNDLE_NO_HOME_ANIMATION, true);
                // With CLEAR_TOP, an existing home screen in the task is reused and the screens
                // above it are closed. The REORDER_TO_FRONT flag that startActivity adds is
                // ignored when CLEAR_TOP is set.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                closeDrawer();
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        // A positive fixed_map_id resource marks a build tied to one conference, and then the
        // store, admin and create entries are hidden and made transparent. Integer.valueOf throws
        // NumberFormatException if the resource is not a number.
        final boolean FIXED_CONF_APP = Integer.valueOf(getString(R.string.fixed_map_id)) > 0;
        if (FIXED_CONF_APP) {
            store.setVisibility(View.GONE);
            store.setAlpha(0f);
            adminConf.setVisibility(View.GONE);
            adminConf.setAlpha(0f);
            createConf.setVisibility(View.GONE);
            createConf.setAlpha(0f);
        }

        View downloads = findViewById(R.id.downloads);
        downloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(MyDownloadsActivity_.class);
            }
        });

        //administration buttons
        View manage_proceedings = findViewById(R.id.manage_proceedings);
        manage_proceedings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closeDrawer();
                // The admin proceedings screen opens 800 ms after the drawer starts closing, with
                // no transition animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        open(AdminProceedingsActivity_.class);
                        overridePendingTransition(0, 0);
                    }
                }, 800);
            }
        });

        View manage_content = findViewById(R.id.manage_content);
        manage_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the store item screen with BUNDLE_EDITING set; the current map is added by
                // the startActivity override.
                Intent intent = new Intent(this_, StoreItemActivity.class);
                intent.putExtra("BUNDLE_EDITING", true);
                closeDrawer();
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        View manage_communication = findViewById(R.id.manage_communication);
        manage_communication.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                open(AdminCommunicationActivity_.class);
                overridePendingTransition(0, 0);

            }
        });

        View manage_users = findViewById(R.id.manage_users);
        manage_users.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                open(AdminUsersActivity_.class);
                overridePendingTransition(0, 0);
            }
        });
        View notes = findViewById(R.id.notes);
        notes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                open(NotePadActivity_.class);
                overridePendingTransition(0, 0);
            }
        });

        View about = findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open(AboutActivity_.class);
                overridePendingTransition(0, 0);
            }
        });

        View administration = findViewById(R.id.administration);
        administration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonAuxiliary.toggleVisibleGone(administration_expandables);
                // 0 degrees means expanded and -90 means collapsed, which matches the value set in
                // onCreate.
                arrowExpandAdmin.setRotation((administration_expandables.getVisibility()==View.VISIBLE)? 0:-90);
            }
        });

        View termsOfUse = findViewById(R.id.termsOfUse);
        View privacyPolicy = findViewById(R.id.privacyPolicy);
        termsOfUse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This also goes through the startActivity override, so the browser intent gets
                // the map extra and the REORDER_TO_FRONT flag.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://conferences.example/termsOfUse"));
                startActivity(browserIntent);
            }
        });
        privacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://conferences.example/privacyPolicy"));
                startActivity(browserIntent);
            }
        });

        // The picture and the name both open the profile screen.
        face.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open(Profile2Activity_.class);
            }
        });

        user_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open(Profile2Activity_.class);
            }
        });

        // The toggle and its label start from the setting stored by WSService; each click saves
        // the new state and updates the label.
        boolean backgroundNotificationActive = WSService.getBackgroundNotificationActive(this);
        onOffNotifTB.setChecked(backgroundNotificationActive);
        onOffNotifTV.setText(backgroundNotificationActive ? getString(R.string.background_notif_ON)
                : getString(R.string.background_notif_OFF));
        onOffNotifTB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOffNotifTV.setText(onOffNotifTB.isChecked() ? getString(R.string.background_notif_ON)
                        : getString(R.string.background_notif_OFF));
                WSService.setBackgroundNotificationActive(this_, onOffNotifTB.isChecked());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and installed again in onResume and onCreate.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(statusMessageReceivedBR);
        if ($(notificationHandler)) {
            // Removes the queued poll and any pending SP_HAS_RESTARTED reset. Setting the handler
            // to null then makes an in-flight poll response skip rescheduling.
            notificationHandler.removeCallbacksAndMessages(null);
        }
        notificationHandler = null;
        // Location errors are only printed, so the disconnect step below still runs.
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(networkChangeReceiver);
        if (mGoogleApiClient != null) {
            try {
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                mGoogleApiClient.unregisterConnectionFailedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each connectivity broadcast into onInternetOn or onInternetOff, depending on
     * InternetAccessManager's current answer.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InternetAccessManager.isNetworkAvailable(this_)) {
                onInternetOn();
            } else {
                onInternetOff();
            }
        }
    };

    /**
     * Restores full opacity and enables each online-only entry.
     */
    protected void onInternetOn() {
        Log.i(TAG, "onInternetOn");
        for (View v : onlyOnlineActions) {
            v.setAlpha(1f);
            v.setEnabled(true);
        }
    }

    /**
     * Drops each online-only entry to half opacity and disables it, so its click listener is not
     * called.
     */
    protected void onInternetOff() {
        Log.i(TAG, "onInternetOff");
        for (View v : onlyOnlineActions) {
            v.setAlpha(0.5f);
            v.setEnabled(false);
        }
    }

    /**
     * Shared launcher for drawer entries: it sets the current map as BUNDLE_ITEM_DETAILS, closes
     * the drawer, then starts the activity through the overridden startActivity.
     */
    private void open(Class<? extends Activity> theclass) {
        Intent intent = new Intent(this_, theclass);
        intent.putExtra("BUNDLE_ITEM_DETAILS", item);
        closeDrawer();
        startActivity(intent);
    }

    /**
     * Subclass layouts are inflated into content_frame instead of replacing the window, so the
     * drawer stays around every screen. This works only after this class's onCreate has found
     * content_frame.
     */
    @Override
    public void setContentView(int layoutResID) {
        View.inflate(this, layoutResID, content_frame);
    }

    @Override
    public void setContentView(View view) {
        content_frame.addView(view);
    }

    /**
     * The params argument is ignored; the view is added with the layout params it already has, if
     * any.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setContentView(view);
    }

    /**
     * A missing map is only logged with Log.wtf, and the field is still set. runOnUiThread runs
     * the update at once on the UI thread and posts it from other threads, so item can still hold
     * the old map when setMap returns.
     */
    public void setMap(final WSMap._Data item) {
        if (!$(item)) {
            Log.wtf(TAG, "MAP NOT PASSED AS PARAMETER");
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                this_.item = item;
                updateMapData();
                drawerEnabledStateUpdate();
            }
        });
    }

    /**
     * The menu key toggles the drawer and is consumed; opening is still subject to the
     * authorization and lock checks.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (!isDrawerOpen()) {
                    openDrawer();
                } else {
                    closeDrawer();
                }
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    private void closeDrawer() {
        drawer_layout.closeDrawers();
    }

    /**
     * Opens only when the user is authorized and the drawer is not locked closed; otherwise the
     * call does nothing.
     */
    private void openDrawer() {
        if (this.userAuthorized
                && drawer_layout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawer_layout.openDrawer(Gravity.LEFT);
        }
    }

    public boolean isDrawerOpen() {
        return drawer_layout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Takes a View so a layout onClick attribute can call it; the view is not used.
     */
    public void openDrawer(View v) {
        openDrawer();
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED closes an open drawer and blocks opening it by swipe. Subclasses
     * learn the new state through drawerStatusChanged.
     */
    protected final void setDrawerEnabled(boolean b) {
        if (b) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        drawerStatusChanged(b);
    }

    /**
     * Empty hook for subclasses, called after each lock mode change.
     */
    public void drawerStatusChanged(boolean enabled) {

    }

    /**
     * Keeps the drawer lock in step with userAuthorized; it is called after each change to that
     * flag or to the map.
     */
    public void drawerEnabledStateUpdate() {
        if (this.userAuthorized) {
            this.setDrawerEnabled(true);
        } else {
            this.setDrawerEnabled(false);
        }
    }

    public WSMap._Data getMap() {
        return this.item;
    }

    /**
     * With a map, it passes the map id to mediaManager and shows the title; with none, it hides
     * the conference links. This method does not show them again; onResume does that when a map is
     * present.
     */
    private void updateMapData() {
        if (!$(item)) {
            confDataContainer.setVisibility(View.GONE);
        } else {
            if ($(mediaManager)) {
                this.mediaManager.setMapID(item.id);
            }
            this.conferenceName.setText(item.title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also passed to mediaManager, whose image chooser uses this route.
        super.onActivityResult(requestCode, resultCode, data);
        if ($(mediaManager)) {
            this.mediaManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds the current map unless the caller set BUNDLE_ITEM_DETAILS, and always adds
     * REORDER_TO_FRONT, so a running instance of the target is brought forward instead of a new
     * one being created.
     */
    @Override
    public void startActivity(Intent intent) {
        if (!intent.hasExtra("BUNDLE_ITEM_DETAILS")) {
            intent.putExtra("BUNDLE_ITEM_DETAILS", this_.item);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        super.startActivity(intent);
    }

    /**
     * Same extra and flag handling as startActivity, for callers that need a result.
     */
    public void startActivityForResultEZ(Intent intent, int requestCode) {
        if (!intent.hasExtra("BUNDLE_ITEM_DETAILS")) {
            intent.putExtra("BUNDLE_ITEM_DETAILS", this_.item);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Goes straight to the framework call without the map extra or the reorder flag.
     */
    public void startActivity_(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * requireLogin may start the splash screen and set $CancelLifeCycle$, and then the picker is
     * skipped. Otherwise the picker opens with the map's image as background.
     */
    public void post() {
        requireLogin(getString(R.string.session_expired));
        if (!$CancelLifeCycle$ && $(mediaManager, getMap())) {
            this.mediaManager.choosePictureOrGalleryWithBackground(getMap().image);
        }
    }

    private static final int REQUEST_LOCATION_PERMISSIONS = 232;
    private boolean startLocationUpdatesOnConnect;

    /**
     * Without either location permission, it requests both, unless they were already asked for.
     * With permission, it requests balanced-power updates every 20 seconds when the client is
     * connected, or sets a flag so onConnected retries.
     */
    protected synchronized void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!locationPermissionAsked) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);
            }
        } else {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationRequest mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(MINIMUM_TIME_BETWEEN_UPDATES);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                startLocationUpdatesOnConnect = false;
            } else {
                startLocationUpdatesOnConnect = true;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Returns null unless the client is connected and at least one location permission is granted.
     */
    public Location getLastKnownLocation() {
        if ($(mGoogleApiClient) && mGoogleApiClient.isConnected() && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        return null;
    }

    /**
     * Updates start only when both permissions are granted. Any denial persists
     * SP_LOCATION_PERMISSION_ASKED. Example: fine denied and coarse granted give p1ok false and
     * p2ok true, so the flag is saved and no updates start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            locationPermissionAsked = true;
            boolean p1ok = false, p2ok = false;
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    p1ok = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                    p2ok = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            if (p1ok && p2ok) {
                startLocationUpdates();
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(SP_LOCATION_PERMISSION_ASKED, true);
                edit.commit();
            }
        }
    }

    /**
     * Completes a startLocationUpdates call that found the client not yet connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "#location #gms onConnected startLocationUpdatesOnConnect?" + startLocationUpdatesOnConnect);
        if (startLocationUpdatesOnConnect) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(TAG, "#location #gms onConnectionFailed: " + connectionResult);
    }

    /**
     * Acts at most once until $CancelLifeCycle$ is reset. When nobody is logged in, it marks the
     * lifecycle cancelled and opens the splash screen with CLEAR_TOP and SINGLE_TOP, passing the
     * message only when it passes the $ check.
     */
    protected void requireLogin(String message) {
        if (!$CancelLifeCycle$ && !LoginAux.isSomeoneLogged(this_)) {
            $CancelLifeCycle$ = true;

            Intent intent = new Intent(this_, SplashScreenActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if ($(message)) {
                intent.putExtra("BUNDLE_MESSAGE", message);
            }
            startActivity(intent);
        }
    }

    /**
     * Returns the profile loaded in _initIntent; before that callback runs, the field has not been
     * assigned.
     */
    WSUser._Data getLoggedUserMoreInfo() {
        return this.user;
    }


    /**
     * Takes a View so a layout onClick attribute can call it; the logout itself is done by
     * Profile2Activity.logout.
     */
    public void logoutClicked(View v) {
        Profile2Activity.logout(this_);
    }
}
