/*
 * Builds a conference home screen of eight hexagon tiles around a profile picture, where each tile
 * or the picture opens a section activity. onCreateView binds the views and click listeners, then
 * calls initIntent, which takes the conference map object from the parent EZDrawerActivity,
 * staggers the entrance animations through a shared static Handler, loads the logged user's
 * thumbnail and starts background requests keyed by the map id. When the map lacks attributes,
 * loadMapDetails fetches it again and its listener replaces item and hands it back to the
 * activity. The hosting activity calls onInternetOff/onInternetOn, onNotificationUpdate and
 * onBackPressed; back handling combines the openedAutomatically argument with userShownInterest,
 * which every tile click sets, and stores the user's dialog choice as dash-delimited id lists in
 * default SharedPreferences.
 */
package com.caldarel.conferences;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.caldarel.access.NotePadSingleton;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.conferences.visual.HexagonView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.data_structure.CreatedGuideMark;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConferenceHexFragment extends Fragment {


    private static final String TAG = "ConferenceHexFragment";
    private HexagonalImageView profilePic;
    private TextView confName;
    private View titleContainer;
    /**
     * Static, so one Handler, bound to the looper of the thread that initializes the class, is
     * shared by every instance; initIntent posts its delayed animation runnables through it.
     */
    private static final Handler h = new Handler();
    /**
     * Conference map data, first taken from the parent activity and later replaced by the
     * loadMapDetails listener; its id keys every request and preference entry below.
     */
    private WSMap._Data item;
    /**
     * Array order is significant: index i selects the listener bound in onCreateView, the start
     * offset in getTranslX/getTranslY, the notification constants such as CONTACTS and the subset
     * disabled in onInternetOff.
     */
    private HexagonView[] hexs = new HexagonView[8];
    /**
     * Stays null until the user lookup in initIntent returns, so a profile click before then
     * passes a null user extra.
     */
    private WSUser._Data user;

    /**
     * The flag is stored in the arguments Bundle rather than a field, so it survives the framework
     * re-creating the fragment, and initIntent reads it back from there.
     */
    static ConferenceHexFragment init(boolean openedAutomatically) {
        ConferenceHexFragment frag = new ConferenceHexFragment();
        Bundle args = new Bundle();
        args.putBoolean("openedAutomatically", openedAutomatically);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the framework attaches the returned view
        // itself.
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_conference_hex, container, false);
        // Replaces the root's layout params so the screen fills its container in both directions,
        // whatever the layout file declares.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));

        hexs[0] = (HexagonView) v.findViewById(R.id.hex1);
        hexs[1] = (HexagonView) v.findViewById(R.id.hex2);
        hexs[2] = (HexagonView) v.findViewById(R.id.hex3);
        hexs[3] = (HexagonView) v.findViewById(R.id.hex4);
        hexs[4] = (HexagonView) v.findViewById(R.id.hex5);
        hexs[5] = (HexagonView) v.findViewById(R.id.hex6);
        hexs[6] = (HexagonView) v.findViewById(R.id.hex7);
        hexs[7] = (HexagonView) v.findViewById(R.id.hex8);
        confName = (TextView) v.findViewById(R.id.confName);
        titleContainer = v.findViewById(R.id.titleContainer);
        View info_icon = v.findViewById(R.id.info_icon);
        profilePic = (HexagonalImageView) v.findViewById(R.id.profilePic);

        // Tile-to-section mapping: 0 contacts, 1 timeline, 2 polls, 3 schedule, 4 program, 5 chat,
        // 6 notes, 7 proceedings; the notification indices further down rely on the same order.
        hexs[0].setOnClickListener(openContacts);
        hexs[1].setOnClickListener(openTimeline);
        hexs[2].setOnClickListener(openPolls);
        hexs[3].setOnClickListener(openSchedule);
        hexs[4].setOnClickListener(openProgram);
        hexs[5].setOnClickListener(openChat);
        hexs[6].setOnClickListener(openNotes);
        hexs[7].setOnClickListener(openProceedings);
        profilePic.setOnClickListener(openProfile);
        info_icon.setOnClickListener(openConferenceInfo);

        // Must run after every view above is bound, since it sets text and alpha on them and
        // queues their animations.
        initIntent();

        return v;
    }

    /**
     * Clears the title and picture so no stale values show while initIntent refills them.
     */
    private void resetViews() {
        confName.setText("");
        profilePic.setImageDrawable(null);
    }

    /**
     * Bought flag captured from the original map before loadMapDetails can replace item, so the
     * listener can restore it on the new object.
     */
    private boolean wasBought;
    /*
 * Init info from the map given by the parent activity
 */

    private void initIntent() {
        resetViews();
        // The map can come only from an EZDrawerActivity parent; with any other parent, only an
        // error is logged and item keeps whatever value it had.
        if (getActivity() instanceof EZDrawerActivity) {
            item = ((EZDrawerActivity) getActivity()).getMap();
        } else {
            Log.e(TAG, "Parent activity is not EZDrawerActivity .. so it cannot give me the map.");
        }

        final LoginServiceImpl login = LoginAux.getLoginService(getContext());
        wasBought = item.bought;
        openedAutomatically = getArguments().getBoolean("openedAutomatically");

        // Title and tiles start fully transparent so the delayed animations below are the only way
        // they appear.
        titleContainer.setAlpha(0f);
        confName.setText(item.title);

        // Tile i starts at i*100 ms and runs 700 ms: tile 0 runs from 0 to 700 ms, tile 7 from 700
        // to 1400 ms. thisI is a final copy because the anonymous Runnable cannot capture the
        // changing loop variable.
        for (int i = 0; i < hexs.length; i++) {
            hexs[i].setAlpha(0f);
            final int thisI = i;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateHex(thisI);
                }
            }, i * 100);
        }

        profilePic.setAlpha(0f);
        // Starts at 1100 ms, while the last tiles are still moving, and fades picture and title in
        // together over 800 ms, so both are fully visible at 1900 ms.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                int duration = 800;

                ObjectAnimator profilePicAnim = ObjectAnimator.ofFloat(profilePic, "alpha", 0f, 1f);
                profilePicAnim.setDuration(duration);
                profilePicAnim.start();

                ObjectAnimator titleAnim = ObjectAnimator.ofFloat(titleContainer, "alpha", 0f, 1f);
                titleAnim.setDuration(duration);
                titleAnim.start();
            }
        }, 1100);

        // A default picture is set at once, so one is shown when nobody is logged in and while the
        // user lookup is pending.
        profilePic.setImage(Uri.parse("https://files.example/default_user"));

        if (LoginAux.isSomeoneLogged(getContext())) {
            WSUser.getUser_w_cache(getContext(), login.getUserId(), new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(final Object response) {
                    super.onSuccess(response);
                    // The callback is ignored once the fragment is detached; otherwise its work is
                    // moved onto the UI thread, which view updates require.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                user = (WSUser._Data) response;
                                String urlpic = user.getThumbnail();
                                // When the thumbnail fails this check, the default picture address
                                // is used in its place.
                                if (!CommonAuxiliary.$(urlpic)) {
                                    urlpic = "https://files.example/default_user";
                                }
                                profilePic.setImage(Uri.parse(urlpic));
                            }
                        });
                    }
                }

            });
        }

        // init stuff that we will need in the next activities
        WSStore.getBoughtMapsOfCategory(getContext().getApplicationContext(), login, WSMap.CATEGORY.CONFERENCE, new RestJsonCall
                .SimpleCommunicationListener());
        // Each of these calls is keyed by item.id and given a null or plain listener, so this
        // fragment does not handle any of their results.
        ProgramScheduleSingleton.getInstance(getContext().getApplicationContext(), item.id, null);
        WSGuidemarks.getGuideMarksMapType(getContext().getApplicationContext(), item.id, CreatedGuideMark.GUIDEMARK_TYPE.PICTURE.toString(), 0, 30, null);

        NotePadSingleton.getInstance();
        NotePadSingleton.pullFromServer_async(getContext().getApplicationContext(), item.id, null);

        WSMap.isMapBought_w_cache(getContext(), false, item.id, login.getUserId(), login.getToken(), null);

        // needDetails is true unless both item and item.atributes pass the check, in which case
        // the map already carries its attributes and no reload is made.
        boolean needDetails = (CommonAuxiliary.$(item) && CommonAuxiliary.$(item.atributes)) ? false : true;
        if (needDetails) {
            loadMapDetails();
        }
    }

    private boolean openedAutomatically = false;
    private boolean userShownInterest = false;

    /**
     * Each tile moves from its getTranslX/getTranslY offset to its laid-out place while scaling
     * from 0 to 1 and fading in; OvershootInterpolator with tension 1 carries it slightly past the
     * end before settling. Also replayed by onInternetOn for tiles that are enabled again.
     */
    public void animateHex(int hexIndex) {
        AnimatorSet anim1 = new AnimatorSet();
        anim1.playTogether(ObjectAnimator.ofFloat(hexs[hexIndex], "translationX", getTranslX(hexIndex), 0f),
                ObjectAnimator.ofFloat(hexs[hexIndex], "translationY", getTranslY(hexIndex), 0f),
                ObjectAnimator.ofFloat(hexs[hexIndex], "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(hexs[hexIndex], "scaleY", 0f, 1f),
                ObjectAnimator.ofFloat(hexs[hexIndex], "alpha", 0f, 1f));
        anim1.setInterpolator(new OvershootInterpolator(1f));
        anim1.setDuration(700);
        anim1.start();
    }

    /**
     * Start offset in pixels on x: tiles 0, 4 and 5 come from 190 px to the left, all others from
     * 190 px to the right.
     */
    private int getTranslX(int position) {
        switch (position) {
            case 0:
            case 4:
            case 5:
                return -190;
            default:
                return 190;
        }
    }

    /**
     * Start offset on y: tiles 0 and 1 come from 90 px above, 2 and 5 stay level, the rest from 90
     * px below; for example tile 3 starts at (190, 90) and ends at (0, 0).
     */
    private int getTranslY(int position) {
        switch (position) {
            case 0:
            case 1:
                return -90;
            case 2:
            case 5:
                return 0;
            default:
                return 90;
        }
    }

    /**
     * Called only from initIntent when attributes are missing; the application context keeps the
     * request independent of this activity.
     */
    private void loadMapDetails() {
        WSMap.getMapDetails_w_cache(getContext().getApplicationContext(), item.id, loadMapDetailsListener);
    }

    /**
     * The response replaces item on the UI thread and is pushed back to EZDrawerActivity, so later
     * readers of getMap see the fresh copy.
     */
    private RestJsonCall.CommunicationListener loadMapDetailsListener = new RestJsonCall.SimpleCommunicationListener
            () {
        @Override
        public void onCommunicationStarted() {

        }

        @Override
        public void onSuccess(final Object response) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item = (WSMap._Data) response;

                    if (getActivity() instanceof EZDrawerActivity) {
                        ((EZDrawerActivity) getActivity()).setMap(item);
                    }

                    // Only a true flag is written back, so a bought state known before the reload
                    // is kept, while false never overwrites the new value.
                    if (wasBought && CommonAuxiliary.$(item)) {
                        item.bought = wasBought;
                    }

                    if (CommonAuxiliary.$(item, item.atributes)) {
                        for (WSMap._Data_attributes attr : item.atributes) {
                            // valueOf throws for a type name with no matching ATTRS constant;
                            // catching per attribute lets the loop go on with the remaining ones.
                            try {
                                WSMap.ATTRS type = WSMap.ATTRS.valueOf(attr.type);

                                if (CommonAuxiliary.$(type))
                                    switch (type) {
                                        case assistants_info:
                                            break;
                                        case program_info:
                                            break;
                                    }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onFailure() {
            Log.e(TAG, "Error loading map info");
        }

        @Override
        public void onUnableToConnect() {
            onFailure();
        }
    };

    /**
     * Every tile listener sets userShownInterest, so onBackPressed lets the activity handle back
     * without a dialog once any section has been opened.
     */
    private View.OnClickListener openContacts = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            open(v, ContactsActivity_.class);
        }
    };
    private View.OnClickListener openProgram = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            open(v, ProgramActivity_.class);
        }
    };
    private View.OnClickListener openTimeline = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            open(v, TimelineActivity_.class);
        }
    };

    /**
     * Schedule opens a different activity from program and passes the SCHEDULE type as an extra.
     */
    private View.OnClickListener openSchedule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            Intent intent = new Intent(ConferenceHexFragment.this.getContext(), Schedule2Activity_.class);
            intent.putExtra("BUNDLE_TYPE", ProgramActivity.ACTIVITY_TYPE.SCHEDULE);

            getActivity().startActivity(intent);
        }
    };

    /**
     * Request code matched in onActivityResult. Because the activity, not the fragment, starts the
     * profile screen, that result reaches onActivityResult below only if the activity passes it
     * on.
     */
    private static final int PROFILE_ACTIVITY = 125;
    private View.OnClickListener openProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            Intent intent = new Intent(getContext(), Profile2Activity_.class);
            intent.putExtra("BUNDLE_USER", user);
            intent.putExtra("BUNDLE_ITEM_DETAILS", item);
            getActivity().startActivityForResult(intent, PROFILE_ACTIVITY);
        }
    };
    private View.OnClickListener openPolls = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            open(v, PollsActivity_.class);
        }
    };
    private View.OnClickListener openNotes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            Intent intent = new Intent(getContext(), NotePadActivity_.class);
            getActivity().startActivity(intent);
        }
    };
    private View.OnClickListener openChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            open(v, ChatListActivity_.class);
        }
    };
    /**
     * Unlike the tiles, the info icon leaves userShownInterest unchanged, so back can still prompt
     * after it is used.
     */
    private View.OnClickListener openConferenceInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent1 = new Intent(getContext(), StoreItemActivity.class);
            getActivity().startActivity(intent1);
        }
    };
    private View.OnClickListener openProceedings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userShownInterest = true;
            open(v, ContentsActivity_.class);
        }
    };
    private View.OnClickListener backButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    private void open(View v, Class<?> theclass) {
        Intent intent = new Intent(getContext(), theclass);
        getActivity().startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Disables only tiles 0, 2, 5 and 7 (contacts, polls, chat, proceedings); the other four stay
     * usable offline.
     */
    public void onInternetOff() {
        if (hexs.length >= 8) {
            hexs[0].disable();
            hexs[2].disable();
            hexs[5].disable();
            hexs[7].disable();
        }

    }

    /**
     * Any tile found disabled is enabled again and replays its entrance animation; tiles that
     * stayed enabled are not animated.
     */
    public void onInternetOn() {
        for (int i = 0; i < hexs.length; i++) {
            if (!hexs[i].isEnabled()) {
                hexs[i].enable();
                animateHex(i);
            }
        }

    }

    /**
     * Indices into hexs for the tiles that can show notification counts, matching the listener
     * order set in onCreateView.
     */
    private int CONTACTS = 0, TIMELINE = 1, PROGRAM = 4, POLLS = 2, CHAT = 5;
    /**
     * Maps a tile index to the notifID of its pending notification; rebuilt from scratch on every
     * update.
     */
    private SparseArray<Integer> notificationIDs = new SparseArray<>();

    /**
     * Each notification's type selects a tile; types with no case keep index -2 and are skipped.
     * Example: a timeline notification with counter 3 and notifID 42 sets tile 1's count to 3 and
     * stores 1 → 42; a later entry for the same tile overwrites it, and a counter of 0 removes the
     * entry.
     */
    public void onNotificationUpdate(List<WSNotification._Data> notifs) {

        notificationIDs.clear();

        for (WSNotification._Data n : notifs) {
            int index = -2;

            if (CommonAuxiliary.$(n.type))
                switch (n.type) {
                    case timeline:
                        index = TIMELINE;
                        break;
                    case contact:
                        index = CONTACTS;
                        break;
                    case program:
                        index = PROGRAM;
                        break;
                    case polls:
                        index = POLLS;
                        break;
                    case chat:
                        index = CHAT;
                        break;
                }
            if (index >= 0) {
                hexs[index].setNotificationCount(n.counter);
                if (n.counter > 0) {
                    notificationIDs.put(index, n.notifID);
                } else {
                    notificationIDs.remove(index);
                }
            }
        }

    }

    /**
     * Returns true when it handled back by showing the dialog, false to let the activity handle
     * it. The dialog appears only when the screen was opened automatically and no tile has been
     * tapped.
     */
    public boolean onBackPressed() {
        if (userShownInterest || !openedAutomatically) {
            return false;
        } else {
            final String mapsIdsDontShowDialogs = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                    "SP_DONT_ALERT_MAPIDS", "");
            Log.v(TAG, "Useless opening");

            // Ids are stored wrapped in dashes, so "-7--12-" lists maps 7 and 12, and a search for
            // "-12-" does not match inside "-112-".
            if (mapsIdsDontShowDialogs.contains("-" + item.id + "-")) {
                //don't show dialog!
                return false;
            }

            // Every choice finishes the activity. The positive button, labelled no, adds this map
            // to SP_DONT_ALERT_MAPIDS so the dialog is skipped next time; the negative button adds
            // it to SP_DONT_OPEN_MAPIDS, a list that is not read in this file; cancelling only
            // finishes.
            new AlertDialog.Builder(getContext()).setTitle(R.string.alert_open_again_title).setMessage(R.string
                    .alert_open_again_messages).setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // set flag and close
                    dialog.dismiss();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor edit = sp.edit();
                    // Appends to the string read before the dialog was shown, and commit writes it
                    // synchronously before the activity finishes.
                    edit.putString("SP_DONT_ALERT_MAPIDS", (mapsIdsDontShowDialogs + "-" + item.id + "-"));
                    edit.commit();
                    dialog.dismiss();
                    getActivity().finish();
                }
            }).setNegativeButton(R.string.yes_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor edit = sp.edit();
                    String mapsIdsNotToOpen = sp.getString("SP_DONT_OPEN_MAPIDS", "");
                    edit.putString("SP_DONT_OPEN_MAPIDS", mapsIdsNotToOpen + "-" + item.id + "-");
                    edit.commit();

                    dialog.dismiss();
                    getActivity().finish();
                }
            }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            }).show();

            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code with result RESULT_CODE_PROFILE_PIC_CHANCHED carries
        // BUNDLE_PROFILE_PATH; the new path updates both the view and the loaded user.
        if (requestCode == PROFILE_ACTIVITY && resultCode == Profile2Activity.RESULT_CODE_PROFILE_PIC_CHANCHED) {
            String newpic = data.getStringExtra("BUNDLE_PROFILE_PATH");

            profilePic.setImage(new File(newpic));
            if (CommonAuxiliary.$(user)) user.setPhoto(newpic);
        }
    }
}
