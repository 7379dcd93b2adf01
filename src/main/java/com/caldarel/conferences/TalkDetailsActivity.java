/*
 * Shows one conference talk, which is a program entry of a map. From it the user can star the talk
 * into a personal schedule, download its presentation or article, see its most-liked picture, and
 * edit or delete it. The talk arrives as a serialized extra or, failing that, as an id that is
 * resolved once ProgramScheduleSingleton has loaded the schedule. updateTalkData resets the screen
 * to defaults, fills it from talkToShow and rebuilds talkToShow_editted, which edit-mode dialogs
 * and picker results in onActivityResult change instead of talkToShow. Save and delete hand both
 * objects back to the caller through setResult and finish, while a Handler-posted runnable rotates
 * speaker pictures until onPause sets canceled.
 */
package com.caldarel.conferences;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralrorix.android.filechooser.FileChooser;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.Utils;
import com.caldarel.access.database.FilesDataSource;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.camera.MediaManager;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.modules_extensions.WSEvent;
import com.caldarel.conferences.visual.EZAnimations;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.data_structure.CreatedGuideMark;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.ui.ReverseInterpolator;
import com.obtedor.parallaxlistview.ParallaxScollView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_talk_details)
public class TalkDetailsActivity extends EZDrawerActivity {

    /**
     * Intent extra keys. BUNDLE_TALK carries the talk in and the edited copy out. BUNDLE_TALK_OLD
     * carries the unedited talk back on save or delete. BUNDLE_TALK_ID is the fallback id.
     * BUNDLE_NEW_DATE seeds the times of a new talk, BUNDLE_SHOW_EMPTY opens the edit prompt, and
     * the two face keys give the start coordinates read in init.
     */
    public static final String
            BUNDLE_TALK = "BUNDLE_TALK", BUNDLE_MAP_ID = "BUNDLE_MAP_ID", BUNDLE_TALK_ID = "BUNDLE_TALK_ID", BUNDLE_TALK_OLD = "BUNDLE_TALK_OLD",
            BUNDLE_FACE_TOP = "BUNDLE_FACE_TOP", BUNDLE_FACE_LEFT = "BUNDLE_FACE_LEFT",
            BUNDLE_NEW_DATE = "BUNDLE_NEW_DATE", BUNDLE_SHOW_EMPTY = "BUNDLE_SHOW_EMPTY";
    private static final String TAG = "TalkDetailsActivity";
    /**
     * Custom codes passed to setResult instead of Activity.RESULT_OK, so the caller must compare
     * against these values to tell a save from a deletion.
     */
    public static final int RESULTCODE_SAVE = 1004, RESULTCODE_DELETED = 1005;
    /**
     * Tell the four picker results apart in onActivityResult. Every result is first forwarded to
     * mmanager as well, whatever its code.
     */
    private static final int REQUESTCODE_CHOOSE_SPEAKERS = 7726, REQUESTCODE_SELECT_PRESENTATION = 1002, REQUESTCODE_SELECT_ARTICLE = 1003, REQUESTCODE_SELECT_TIME = 7727;
    /**
     * String resources shown for a field that has no value. initWithDefaultValues applies all of
     * them, and the edit callbacks fall back to them when the user clears a field.
     */
    private static final int
            DEFAULT_TEXT_TITLE = R.string.default_talk_title, DEFAULT_TEXT_SPEAKER = R.string.default_talk_speaker, DEFAULT_TEXT_ROOM = R.string.default_talk_room, DEFAULT_TEXT_TIME = R.string.default_talk_time,
            DEFAULT_TEXT_PAPER = R.string.default_talk_paper, DEFAULT_TEXT_PRESENTATION = R.string.default_talk_presentation, DEFAULT_TEXT_DESCRIPTION = R.string.default_talk_description;

    /**
     * Overlay used by animateFace and by the download-to-notification animation; animateFace hides
     * it again when its animation ends.
     */
    @ViewById
    RelativeLayout animationContainer;
    /**
     * container receives the inflated header at index 0 in init. initWithDefaultValues,
     * toggleEditionState and the talk-removal handlers hide every child of middle_bar_container
     * together.
     */
    @ViewById
    ViewGroup container, middle_bar_container;
    @ViewById
    ViewGroup contentContainer;
    @ViewById
    View talkInfo;
    @ViewById
    ParallaxScollView parallaxScrollView;
    /**
     * removeButton, removeConfirmation and joinButton swap visibility between them to give a
     * two-step unstar and a one-step star.
     */
    @ViewById
    View removeConfirmation, joinButton;
    @ViewById
    View removeButton, spaceContainer;
    @ViewById
    View presentationContainer, articleContainer, downloadPresentationTV, descriptionIndicator, downloadArticleTV,
            removeTalkButton, removeTalkContainer, removePresentation, removeArticle, speakersContainer;
    @ViewById
    TextView space, speakersTV, speakersIndicator, articleName, articlePath, presentationName;
    @ViewById
    TextView time, presentationPath, description, seeMorePictureTV, picturesTitle;
    @ViewById
    View spaceIcon, timespace, root;
    @ViewById
    ImageView presentationIcon, articleIcon;
    @ViewById
    ViewGroup pictureTimelineContainer;
    /**
     * Set to true by updateTalkData when the talk has a usable article or presentation URL.
     * toggleEditionState reads them to decide whether to show the matching remove control.
     */
    private boolean articleExists = false, presentationExists = false;

    /* Data */
    private WSMap._Data_program talkToShow, talkToShow_editted;
    /**
     * Fallback id read from BUNDLE_TALK_ID, with -1 when absent. It is used only when no talk
     * object came with the intent, once the schedule has loaded.
     */
    private int talkToShowID;
    /**
     * Start coordinates for animateFace, read in init with -1 when the extras are missing.
     */
    private int faceLeft, faceTop;
    private ImageView face_bg;
    private TextView talkName, speakerNameSwich;
    /**
     * Set in onCreate from getMap. map.id keys the schedule load and, with map.title, the records
     * of downloaded files.
     */
    private WSMap._Data map;

    /* UI */
    private ProgramScheduleSingleton programSingleton;
    /**
     * Alias of this, so that anonymous listeners can pass the activity as a Context without
     * writing TalkDetailsActivity.this.
     */
    private TalkDetailsActivity activity = this;
    /**
     * True between onPause and onResume. initSpeakers checks it before posting the next picture
     * rotation.
     */
    private boolean canceled = false;
    /**
     * Header views looked up in init; editButton and cancelEditButton switch visibility with
     * editingButtons in toggleEditionState.
     */
    private View backButton, editButton, cancelEditButton;
    private View editingButtons;
    /**
     * Created anew on each takePicture call. onActivityResult forwards results to it once it
     * exists.
     */
    private MediaManager mmanager;

    /**
     * Grows by one on each rotation. initSpeakers takes it modulo the speaker count, so with 3
     * speakers the value 4 selects index 1.
     */
    private int currentSpeaker = 0;
    /**
     * Static, so it is shared by all instances of this activity. initSpeakers removes only this
     * instance's rotation runnable before posting a new one.
     */
    private static final Handler handler = new Handler();

    /**
     * Reads the talk and its fallback id before the layout exists. init then builds the screen
     * from these values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // takePicture's own manager answers for the talk's pictures, not the drawer's.
        mediaManager.disable();
        // Null when only an id, or nothing, was passed. With no talk, updateTalkData treats the
        // screen as the creation of a new talk.
        talkToShow = (WSMap._Data_program) getIntent().getSerializableExtra(BUNDLE_TALK);
        talkToShowID = getIntent().getIntExtra(BUNDLE_TALK_ID, -1);
        // init reads map.id as soon as the views are bound, so map must already be set here.
        map = getMap();
    }

    /**
     * Replaces the talk and rebuilds the screen. updateTalkData still reads BUNDLE_SHOW_EMPTY and
     * BUNDLE_NEW_DATE through getIntent(), which keeps returning the launching intent because
     * setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        talkToShow = (WSMap._Data_program) intent.getSerializableExtra(BUNDLE_TALK);
        talkToShowID = intent.getIntExtra(BUNDLE_TALK_ID, -1);

        updateTalkData();
    }

    /**
     * Runs once the layout is bound. It builds the header, wires the click handlers and fills the
     * screen from the intent's talk, then starts the schedule load, which can refill the screen
     * later.
     */
    @AfterViews
    public void init() {
        // Inflated without a parent and inserted at index 0 of container, so the header sits above
        // the talk content inside the parallax scroll view.
        View header = View.inflate(activity, R.layout.program_details_header, null);
        face_bg = (ImageView) header.findViewById(R.id.face_bg);
        speakerNameSwich = (TextView) header.findViewById(R.id.speakerNameSwich);
        talkName = (TextView) header.findViewById(R.id.talkName);
        backButton = header.findViewById(R.id.backButton);
        editButton = header.findViewById(R.id.editButton);
        editingButtons = header.findViewById(R.id.editingButtons);
        cancelEditButton = header.findViewById(R.id.cancelEditButton);
        View saveEditButton = header.findViewById(R.id.saveEditButton);
        // Parallax uses face_bg but stays off until a picture has loaded; initSpeakers turns it on
        // one second after a successful load.
        parallaxScrollView.setParallaxImageView(face_bg);
        parallaxScrollView.setEnabledParallax(false);

        container.addView(header, 0);

        faceLeft = getIntent().getIntExtra(BUNDLE_FACE_LEFT, -1);
        faceTop = getIntent().getIntExtra(BUNDLE_FACE_TOP, -1);

        face_bg.setAlpha(0.3f);
        timespace.setAlpha(0.6f);

        /* Handle events */

		saveEditButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveEditButtonClicked();
			}
		});
		
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode starts only after the user confirms the hint dialog that editButton
                // shows.
                editButton();
            }
        });

        cancelEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving edit mode through cancel drops talkToShow_editted and rebuilds the
                // screen from talkToShow, so unsaved changes are lost.
                toggleEditionState();
            }
        });

        talkName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title is editable only in edit mode. Changes go to talkToShow_editted and
                // the label, never to talkToShow.
                if (isEditing) {
                    editTextField(talkToShow_editted.title,
                            getString(R.string.choose_a_title_for_this_entry), new CallbackSimple() {

                                @Override
                                public void onSuccess(Object response) {
                                    super.onSuccess(response);
                                    // An empty answer stores "" and shows the default title. A
                                    // cleared title therefore makes validateData reject the save
                                    // with title_mandatory.
                                    if ($(response) && response.toString().length() > 0) {
                                        talkToShow_editted.title = response.toString();
                                        talkName.setText(response.toString());
                                    } else {
                                        talkToShow_editted.title = "";
                                        talkName.setText(DEFAULT_TEXT_TITLE);
                                    }
                                }
                            });
                }
            }
        });

        space.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEditing) {
                    // Same pattern as the title. A cleared room stores "" and shows the default
                    // room text.
                    editTextField(talkToShow_editted.eventLocation, getString(R.string.in_which_room_is_this_talk_), new CallbackSimple() {

                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            if ($(response) && response.toString().length() > 0) {
                                talkToShow_editted.eventLocation = response.toString();
                                space.setText(response.toString());
                            } else {
                                space.setText(DEFAULT_TEXT_ROOM);
                                talkToShow_editted.eventLocation = "";
                            }
                        }
                    });
                }
            }
        });

        time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEditing) {
                    // Sends the copy's current start and end Dates. The picker returns Calendar
                    // values under the same keys, which the REQUESTCODE_SELECT_TIME branch of
                    // onActivityResult converts back to Dates.
                    Intent intent = new Intent(activity, TalkTimeSelectorActivity_.class);
                    intent.putExtra("BUNDLLE_START_TIME", talkToShow_editted.startEvent);
                    intent.putExtra("BUNDLLE_END_TIME", talkToShow_editted.endEvent);
                    startActivityForResultEZ(intent, REQUESTCODE_SELECT_TIME);
                }
            }
        });

        description.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isEditing) {
                    String hint = getString(R.string.describe_the_content_of_this_talk);

                    // Prefills the dialog with the copy's description. An empty answer stores ""
                    // and restores the default text.
                    editTextField(talkToShow_editted.description, hint, new CallbackSimple() {

                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            if ($(response) && response.toString().length() > 0) {
                                talkToShow_editted.description = response.toString();
                                description.setText(response.toString());
                            } else {
                                description.setText(DEFAULT_TEXT_DESCRIPTION);
                                talkToShow_editted.description = "";
                            }
                        }
                    });
                }
            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller gets RESULT_CANCELED and no talk data.
                finish();
            }
        });

        /* Add animations */
        LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(activity, R.anim.slide_up));
        // Each child of contentContainer starts its slide_up animation one tenth of the
        // animation's duration after the previous one.
        controller.setDelay(0.1f);
        contentContainer.setLayoutAnimation(controller);

        // Fills the screen now from the intent's talk, or with defaults. The schedule listener
        // below may run this again once data arrives.
        updateTalkData();

        // Loads the schedule of map.id. The listener may fire later, and the existing comments
        // below describe the cases it handles.
        programSingleton = ProgramScheduleSingleton.getInstance(
                activity, map.id, new RestJsonCall.SimpleCommunicationListener() {

                    public void onSuccess(Object response) {
                        super.onSuccess(response);

                        // When no talk object came in the intent but an id did (-1 means none),
                        // the talk is looked up in the loaded schedule and the screen is rebuilt.
                        // A talk handed on (event details carry no stars) takes the loaded
                        // program's star.
                        WSMap._Data_program loaded = $(talkToShow) ? ProgramScheduleSingleton.findItem((Map) response, talkToShow.mapPointID) : null;
                        // Example cases: a talk handed in with starred false whose loaded entry
                        // has starred true takes the star, and the screen is rebuilt. With no talk
                        // and an id of 12, entry 12 is looked up. A talk whose star already
                        // matches, or no talk with id -1, returns without rebuilding.
                        if ($(loaded) && loaded.starred != talkToShow.starred)
                            talkToShow.starred = loaded.starred;
                        else if (!$(talkToShow) && talkToShowID >= 0)
                            talkToShow = ProgramScheduleSingleton.findItem((Map) response, talkToShowID);
                        else
                            return;
                        // A program loaded from the server answers on the network's thread; the
                        // screen is rebuilt on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTalkData();
                            }
                        });
                    }
                });

        LoginAux.getLoginService(activity);
    }

    // Method that updates all the data for the talk
    public void updateTalkData() {
        //reset fields
        initWithDefaultValues();

        // Opens the edit prompt on every rebuild outside edit mode. Because leaving edit mode
        // calls updateTalkData with isEditing false, such a screen shows the prompt again after an
        // edit ends.
        if (getIntent().getBooleanExtra(BUNDLE_SHOW_EMPTY, false) && !isEditing)
            editButton();

        if ($(talkToShow)) {
            // Edit handlers write only to talkToShow_editted. talkToShow stays the version that is
            // displayed, and saving returns it as BUNDLE_TALK_OLD.
            talkToShow_editted = WSMap._Data_program.copy(talkToShow);
        } else {
            // If creating new talk
            talkToShow_editted = new WSMap._Data_program();

            // A new talk gets the same Date as both start and end. validateData rejects equal
            // times with fastest_talk_ever until the time picker changes one of them.
            Date dateTab = (Date) getIntent().getSerializableExtra(BUNDLE_NEW_DATE);
            if ($(dateTab)) {
                talkToShow_editted.startEvent = dateTab;
                talkToShow_editted.endEvent = dateTab;
                setTime();
            }
        }

        // Everything below runs only for an existing talk. A new talk keeps the defaults set by
        // initWithDefaultValues.
        if ($(talkToShow)) {
            root.setBackgroundColor(getResources().getColor(R.color.white_grayed));
            // With no title, the label keeps the default text written by initWithDefaultValues and
            // is made visible.
            if ($(talkToShow.title) && talkToShow.title.length() > 0)
                talkName.setText(talkToShow.title);
            else
                talkName.setVisibility(View.VISIBLE);

            // Plural label only for more than one speaker: 2 speakers gives the speakers text,
            // while 1 or 0 gives the speaker text.
            speakersIndicator.setText((talkToShow_editted.getSpeakersCount() > 1) ? R.string.speakers : R.string.speaker);
            String speakerName = talkToShow.getSpeakerName();
            if ($(speakerName) && speakerName.length() > 0)
                speakersTV.setText(speakerName);
            else {
                speakersTV.setText(DEFAULT_TEXT_SPEAKER);
                speakersContainer.setVisibility(View.GONE);
            }

            // Starts the picture rotation at the first speaker. onResume restarts it the same way.
            initSpeakers(talkToShow.getSpeakers(), 0);

            if ($(description) && $(talkToShow) && $(talkToShow.description) && talkToShow.description.length() > 0)
                description.setText(talkToShow.description);
            else {
                descriptionIndicator.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
                description.setText(DEFAULT_TEXT_DESCRIPTION);
            }

            /* Render join/remove button */
            if (talkToShow.starred) {
                removeButton.setVisibility(View.VISIBLE);
            } else
                joinButton.setVisibility(View.VISIBLE);

            // Reads talkToShow_editted.startEvent, which was just rebuilt from talkToShow.
            setTime();

            //location
            Log.v(TAG, "#space: " + space.getText() + " len: " + space.length());
            // With no location, the room row and its icon are hidden. Entering edit mode makes
            // them visible again so the room can be set.
            if ($(talkToShow.eventLocation) && talkToShow.eventLocation.length() > 0) {
                Log.v(TAG, "#space VISIBLE");
                spaceIcon.setVisibility(View.VISIBLE);
                spaceContainer.setVisibility(View.VISIBLE);
                space.setText(talkToShow.eventLocation);
            } else {
                Log.v(TAG, "#space GONE");
                space.setVisibility(View.GONE);
                space.setText(DEFAULT_TEXT_ROOM);
                spaceIcon.setVisibility(View.GONE);
                spaceContainer.setVisibility(View.GONE);
            }

            /* Setup clickable document field */
            /* Pdf of presentation field */
            presentationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three cases. In edit mode a file chooser opens, filtered to presentation
                    // formats. An authorized viewer downloads the file. Anyone else is asked for
                    // authorization. The listener is replaced on every rebuild.
                    if (isEditing) {
                        // The chooser returns the picked path under the "fileSelected" extra,
                        // which onActivityResult reads for REQUESTCODE_SELECT_PRESENTATION.
                        Intent intent = new Intent(activity, FileChooser.class);
                        ArrayList<String> extensions = new ArrayList<String>();
                        extensions.add(".pdf");
                        extensions.add(".ppt");
                        extensions.add(".pptx");
                        extensions.add(".pps");
                        extensions.add(".ppsx");
                        extensions.add(".zip");
                        intent.putStringArrayListExtra("filterFileExtension", extensions);

                        startActivityForResult(intent, REQUESTCODE_SELECT_PRESENTATION);
                    } else if (userAuthorized) {
                        // The file name is built from the title, a suffix and the mapPointID.
                        // Title "Intro", mapPointID 42 and an extension of pdf give
                        // "Intro_presentation42.pdf".
                        String ext = "." + CommonAuxiliary.getExtension(talkToShow.presentationURL);
                        destinationPath = Utils.getDefaultDownloadFolder(talkToShow.title + "_presentation" + talkToShow.mapPointID + ext);
                        fileDescription = "Presentation \"" + talkToShow.title + "\"";
                        // The container is disabled while downloading, so a second tap cannot
                        // start a second download. The callback enables it again.
                        presentationContainer.setEnabled(false);
                        presentationName.setText(R.string.downloading_);
                        EZAnimations.animateViewToNotification(activity, animationContainer, presentationIcon);
                        Utils.downloadFile(activity, talkToShow.presentationURL, destinationPath, fileDescription, callback, MyDownloadsActivity_.class);
                    } else {
                        requestUserAuthorization();
                    }
                }

                // Kept on the listener so that the callback, which runs when the download ends,
                // records the same path and description that the download used.
                private String destinationPath, fileDescription;

                private final Utils.Callback callback = new Utils.Callback() {
                    @Override
                    public void onSuccess(File f) {
                        // Indicate downloaded file
                        LoginServiceImpl loginService = LoginAux.getLoginService(activity);
                        // The download is recorded under the logged-in user's id with the map's id
                        // and title. The description gets the map title appended, e.g.
                        // Presentation "Intro" (title).
                        if (loginService != null) {
                            FilesDataSource.add_downloadedFile_async(activity, loginService.getUserId(), activity.map.id, activity.map.title, fileDescription + " (" + activity.map.title + ")",
                                    destinationPath);
                            presentationName.setText(R.string.download_complete_);
                            presentationContainer.setEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure() {
                        presentationName.setText(R.string.problem_downloading_file);
                        presentationContainer.setEnabled(true);
                    }
                };
            });
            // Hidden when the URL is missing, empty or one of the placeholder values
            // "NoPresentation" and "url". Otherwise the label shows the file_submitted text with
            // the extension, and presentationExists is set for edit mode.
            if (!$(talkToShow.presentationURL) || talkToShow.presentationURL.length() <= 0 ||
                    "NoPresentation".equals(talkToShow.presentationURL) || "url".equals(talkToShow.presentationURL)) {
                presentationContainer.setVisibility(View.GONE);
                presentationPath.setText(R.string.nothing_selected);
            } else {
                presentationContainer.setVisibility(View.VISIBLE);
                String fileName = getString(R.string.file_submitted, CommonAuxiliary.getExtension(talkToShow.presentationURL));
                presentationPath.setText($(fileName) ? fileName : talkToShow.presentationURL);
                presentationExists = true;
            }

			/* Pdf of article field */
            articleContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same three cases as the presentation field, but the chooser accepts only
                    // .pdf files.
                    if (isEditing) {
                        Intent intent = new Intent(activity, FileChooser.class);
                        ArrayList<String> extensions = new ArrayList<String>();
                        extensions.add(".pdf");
                        intent.putStringArrayListExtra("filterFileExtension", extensions);

                        startActivityForResult(intent, REQUESTCODE_SELECT_ARTICLE);
                    } else if (userAuthorized) {
                        String ext = "." + CommonAuxiliary.getExtension(talkToShow.articleURL);
                        Log.v(TAG, "article ext=" + ext);
                        // Unlike the presentation name, this one has underscores around the word:
                        // title "Intro", id 42 and pdf give "Intro_article_42.pdf".
                        destinationPath = Utils.getDefaultDownloadFolder(talkToShow.title + "_article_" + talkToShow.mapPointID + ext);
                        fileDescription = "Article \"" + talkToShow.title + "\"";
                        articleContainer.setEnabled(false);
                        articleName.setText(R.string.downloading_);
                        EZAnimations.animateViewToNotification(activity, animationContainer, articleIcon);
                        Utils.downloadFile(activity, talkToShow.articleURL, destinationPath, fileDescription, callback, MyDownloadsActivity_.class);
                    } else {
                        requestUserAuthorization();
                    }
                }

                private String destinationPath, fileDescription;

                private final Utils.Callback callback = new Utils.Callback() {
                    @Override
                    public void onSuccess(File f) {
                        // Indicate downloaded file
                        LoginServiceImpl loginService = LoginAux.getLoginService(activity);
                        if (loginService != null) {
                            FilesDataSource.add_downloadedFile_async(activity, loginService.getUserId(), activity.map.id, activity.map.title,
                                    fileDescription + " (" + activity.map.title + ")",
                                    destinationPath);
                            articleName.setText(R.string.download_complete_);
                            articleContainer.setEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure() {
                        articleName.setText(R.string.problem_downloading_file);
                        articleContainer.setEnabled(true);
                    }
                };
            });
            // Only "NoArticle" counts as a placeholder here, besides a missing or empty URL.
            if (!$(talkToShow.articleURL) || talkToShow.articleURL.length() <= 0
                    || "NoArticle".equals(talkToShow.articleURL)) {
                articleContainer.setVisibility(View.GONE);
                articlePath.setText(R.string.nothing_selected);
            } else {
                articleContainer.setVisibility(View.VISIBLE);
                String fileName = getString(R.string.file_submitted, CommonAuxiliary.getExtension(talkToShow.articleURL));
                articlePath.setText($(fileName) ? fileName : talkToShow.articleURL);
                articleExists = true;
            }

            // get the «best» picture for this item

            WSGuidemarks.getGuideMarksMapPointType_useCacheMaybe(activity, talkToShow.mapPointID, CreatedGuideMark.GUIDEMARK_TYPE.PICTURE.toString(), 0, 30, new RestJsonCall.SimpleCommunicationListener() {

                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);

                    // The response is cast to a guidemark array, so the picture call must answer
                    // with WSGuidemarks._Data[].
                    final WSGuidemarks._Data[] res = (WSGuidemarks._Data[]) response;
                    // With no pictures nothing is posted, and the picture area keeps whatever the
                    // layout shows.
                    if (res.length > 0) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Picks the most-liked picture, and a tie keeps the earlier one.
                                // Likes of 3, 7 and 7 select index 1.
                                WSGuidemarks._Data bestPicture = res[0];
                                for (int i = 0; i < res.length; i++) {
                                    if (res[i].numLikes > bestPicture.numLikes)
                                        bestPicture = res[i];
                                }

                                setTimelineSinglePicture(bestPicture);
                                // "See more" appears only when at least two pictures exist. The
                                // title is always shown here because the array is not empty.
                                CommonAuxiliary.visible(seeMorePictureTV, res.length > 1);
                                CommonAuxiliary.visible(picturesTitle, res.length > 0);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows the map image when there are no speakers. Otherwise it shows the picture of
     * speakers[speakerIndex modulo count], then changes the header name and enables parallax after
     * the load, and schedules the next rotation.
     */
    private void initSpeakers(final List<WSMap._Data_speaker_basic> speakers, int speakerIndex) {
        // Drops any pending rotation, so that calls from updateTalkData, onResume and the runnable
        // itself never leave two rotations running.
        handler.removeCallbacks(changeSpeakerPictureRun);

        // With no speakers no rotation is posted, so the map image stays.
        if (speakers.size() <= 0) {//if there are no speakers, default image
            Log.v(TAG, "#loadingdefaulttalkpic: " + getMap().image);
            Picasso.with(activity).load(getMap().image)
                    .resize(300, 300).centerCrop()
                    .into(face_bg, new Callback() {

                        @Override
                        public void onSuccess() {//DO AFTER LOADING PICTURE
                            // Parallax is turned on one second after the picture loads. Any
                            // exception from the scroll view is printed and ignored.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        parallaxScrollView.setViewsBounds(2);
                                        parallaxScrollView.setEnabledParallax(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                        }

                        @Override
                        public void onError() {
                            Log.v(TAG, "on#error #loadingdefaulttalkpic: " + getMap().image);
                            // Retries the same image with no callback, so parallax stays off when
                            // this second load is used.
                            Picasso.with(activity).load(getMap().image).resize(300, 300).centerCrop().into(face_bg);
                        }
                    });
        } else {//there are speakers, rotate
            // The modulo keeps any growing index valid: with 3 speakers an index of 4 picks the
            // second speaker.
            final WSMap._Data_speaker_basic thisSpeaker = speakers.get(speakerIndex % speakers.size());
            String urlpic = "https://cdn.example/EZconferences_deafultUser";
            // A fixed default picture is used unless the speaker has an image, which first passes
            // through fixProfilePicLink.
            if ($(thisSpeaker.getImage()))
                urlpic = CommonAuxiliary.fixProfilePicLink(thisSpeaker.getImage());
            Picasso.with(activity).load(urlpic).resize(300, 300).centerCrop()
                    .into(face_bg, new Callback() {

                        @Override
                        public void onSuccess() {//DO AFTER LOADING PICTURE
                            // The name changes only after the picture has loaded, so the name and
                            // the face shown match.
                            speakerNameSwich.setText(thisSpeaker.name);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        parallaxScrollView.setViewsBounds(2);
                                        parallaxScrollView.setEnabledParallax(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                        }

                        @Override
                        public void onError() {
                            Log.v(TAG, "on#error #loadingdefaulttalkpic: " + getMap().image);
                            // When a speaker's picture fails, the map image is shown and the
                            // speaker's name is not updated.
                            Picasso.with(activity).load(getMap().image).resize(300, 300).centerCrop().into(face_bg);
                        }
                    });

            // Posts the next rotation in 4 seconds unless the activity is paused. The runnable
            // calls back into this method with the next index.
            if (!canceled) handler.postDelayed(changeSpeakerPictureRun, 4000);
        }
    }

    /**
     * Shows the WSEvent day key of the copy's start followed by its HH:mm time, e.g. a start at
     * 14:05 ends in "14:05". Any exception, such as a null start date, hides the time view
     * instead.
     */
    private void setTime() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            time.setText(WSEvent.getKey(talkToShow_editted.startEvent) + " " + format.format(talkToShow_editted.startEvent));
        } catch (Exception e) {
            e.printStackTrace();
            time.setVisibility(View.GONE);
        }
    }

    /**
     * Called every time the contents for the layout must be shown as defaults.
     */
    public void initWithDefaultValues() {
        // Resets every text field before the talk is applied, so values from an earlier talk never
        // stay on screen after a rebuild.
        talkName.setText(DEFAULT_TEXT_TITLE);
        speakersTV.setText(DEFAULT_TEXT_SPEAKER);
        space.setText(DEFAULT_TEXT_ROOM);
        time.setText(DEFAULT_TEXT_TIME);
        articlePath.setText(DEFAULT_TEXT_PAPER);
        presentationPath.setText(DEFAULT_TEXT_PRESENTATION);
        description.setText(DEFAULT_TEXT_DESCRIPTION);

        // Hides the join, remove and confirmation bars. updateTalkData then makes visible only the
        // one that fits the star state.
        for (int i = 0; i < middle_bar_container.getChildCount(); i++)
            middle_bar_container.getChildAt(i).setVisibility(View.GONE);

        // Both file rows start visible. updateTalkData hides any row whose URL is missing or a
        // placeholder.
        presentationContainer.setVisibility(View.VISIBLE);

        articleContainer.setVisibility(View.VISIBLE);
    }

    public void openContactDetails(View v) {

    }

    /**
     * Needs talkToShow set, since the new manager is bound to the talk's mapPointID. Its result
     * comes back through onActivityResult.
     */
    public void takePicture(View unused) {
        mmanager = new MediaManager(this, false);
        mmanager.setMapPointID(talkToShow.mapPointID);
        mmanager.choosePictureOrGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches mmanager first, whatever the request code, once a picture has been
        // requested.
        if ($(mmanager)) {
            mmanager.onActivityResult(requestCode, resultCode, data);
        }

        // Stores the chosen speakers in the copy and shows their names joined by ", ". Speakers X
        // and Y give "X, Y", and an empty list shows the default speaker text.
        if (requestCode == REQUESTCODE_CHOOSE_SPEAKERS && resultCode == Activity.RESULT_OK) { //coming from choose speakers activity
            @SuppressWarnings("unchecked")
            final List<WSMap._Data_speaker_basic> speakers = (List<WSMap._Data_speaker_basic>) data.getSerializableExtra("BUNDLE_SPEAKERS");
            if ($(speakers)) {
                talkToShow_editted.setSpeakers(speakers);
                // Render layout
                String tmp = "";
                for (int i = 0; i < speakers.size(); i++) {
                    tmp += speakers.get(i).name;
                    if (i != speakers.size() - 1)
                        tmp += ", ";
                }

                if ($(tmp) && tmp.length() > 0) {
                    speakersTV.setText(tmp);
                } else {
                    speakersTV.setText(DEFAULT_TEXT_SPEAKER);
                }
            }
        } else if (requestCode == REQUESTCODE_SELECT_PRESENTATION && resultCode == Activity.RESULT_OK) {
            // Only the part after the last '/' is shown. "/sdcard/talk.pdf" gives "talk.pdf", and
            // a path with no '/' is shown whole because lastIndexOf gives -1.
            final String newPresentation = data.getStringExtra("fileSelected");
            if ($(newPresentation)) {
                final String fname = newPresentation.substring(newPresentation.lastIndexOf('/') + 1);
                presentationPath.setText(getString(R.string.file_selected, fname));
                removePresentation.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUESTCODE_SELECT_ARTICLE && resultCode == Activity.RESULT_OK) {
            final String newArticle = data.getStringExtra("fileSelected");
            if ($(newArticle)) {
                final String fname = newArticle.substring(newArticle.lastIndexOf('/') + 1);
                articlePath.setText(getString(R.string.file_selected, fname));
                removeArticle.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == REQUESTCODE_SELECT_TIME && resultCode == Activity.RESULT_OK && $(data)) {
            // Converts the returned Calendars to Dates on the copy. A missing value leaves that
            // end of the talk unchanged, and setTime then refreshes the label.
            final Calendar endTime = (Calendar) data.getSerializableExtra("BUNDLLE_END_TIME");
            final Calendar startTime = (Calendar) data.getSerializableExtra("BUNDLLE_START_TIME");
            if ($(endTime)) {
                talkToShow_editted.endEvent = endTime.getTime();
            }

            if ($(startTime)) {
                talkToShow_editted.startEvent = startTime.getTime();
            }

            setTime();
        }
    }

    /**
     * An authorized user stars the talk at once. Anyone else gets a dialog whose text depends on
     * whether someone is logged in, and its positive button asks for authorization.
     */
    @Click
    void joinButton() {
        if (userAuthorized) {
            joinButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);

            // Also marks talkToShow, so a later rebuild shows the remove button. The schedule
            // entry is keyed by the day of the talk's start.
            talkToShow.starred = true;
            programSingleton.addToSchedule(activity, WSEvent.getKey(talkToShow.startEvent), talkToShow.mapPointID);
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);

        } else {
            if (LoginAux.isSomeoneLogged(activity))
                new AlertDialog.Builder(activity).setTitle(R.string.almost_there_).setMessage(R.string.action_without_buy_warning)
                        .setPositiveButton(R.string.accessFUp, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestUserAuthorization();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            else
                new AlertDialog.Builder(activity).setTitle(R.string.almost_there_).setMessage(R.string.action_without_login_warning)
                        .setPositiveButton(R.string.loginFUp, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestUserAuthorization();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
        }
    }

    /**
     * First step of unstarring: only the confirmation bar is shown, and nothing changes until
     * removeConfirmed.
     */
    @Click
    void removeButton() {
        Log.v(TAG, "removeButton clicked");
        removeButton.setVisibility(View.GONE);
        removeConfirmation.setVisibility(View.VISIBLE);
    }

    /**
     * Unstars the talk locally and removes it from the schedule under its start day and
     * mapPointID.
     */
    @Click
    void removeConfirmed() {
        removeConfirmation.setVisibility(View.GONE);
        joinButton.setVisibility(View.VISIBLE);

        talkToShow.starred = false;
        programSingleton.removeFromSchedule_byMapPointID(activity, WSEvent.getKey(talkToShow.startEvent), talkToShow.mapPointID);
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
    }

    /**
     * Returns to the state before removeButton was pressed, and the talk stays starred.
     */
    @Click
    void removeCancel() {
        removeButton.setVisibility(View.VISIBLE);
        removeConfirmation.setVisibility(View.GONE);
    }

    /**
     * Clears canceled before restarting the rotation. Otherwise initSpeakers would not post the
     * next change.
     */
    @Override
    protected void onResume() {
        super.onResume();
        canceled = false;
        if ($(talkToShow))
            initSpeakers(talkToShow.getSpeakers(), 0);
    }

    /**
     * Stops further rotations. A run already posted still fires once, but it does not post another
     * because canceled is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        canceled = true;
    }

    /**
     * Draws a bitmap copy of faceView in the overlay and animates it from the given top coordinate
     * to the view's position relative to the scroll view. Opening uses 500 ms with overshoot.
     * Closing fades in with a reversed interpolator over 250 ms, then finishes the activity with
     * no transition.
     */
    private void animateFace(final HexagonalImageView faceView, int faceLeft, int faceTop, final boolean closingActivity) {
        int face2Left = CommonAuxiliary.getRelativeLeft(faceView, parallaxScrollView);
        int face2Top = CommonAuxiliary.getRelativeTop(faceView, parallaxScrollView);
        Log.v(TAG, "face start X: " + faceLeft);
        Log.v(TAG, "face end X: " + face2Left);
        Log.v(TAG, "face start Y: " + faceTop);
        Log.v(TAG, "face end Y: " + face2Top);

        // The real view is hidden while the copy moves, so only one face is visible during the
        // animation.
        ImageView iv = new ImageView(activity);
        iv.setImageBitmap(CommonAuxiliary.getBitmapFromView(faceView));

        animationContainer.removeAllViews();
        animationContainer.addView(iv);

        // The three animators run only as listed in playTogether below.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(iv, "translationX", new float[]{faceLeft, face2Left});
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(iv, "translationY", new float[]{faceTop, face2Top});
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(iv, "alpha", new float[]{0f, 1f});
        int animationtime;
        if (closingActivity) animationtime = 250;
        else animationtime = 500;
        anim1.setDuration(animationtime);
        anim2.setDuration(animationtime);

        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                faceView.setVisibility(View.INVISIBLE);
                animationContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // When closing, the real face stays hidden, because the activity finishes right
                // after.
                animationContainer.removeAllViews();
                if (!closingActivity)
                    faceView.setVisibility(View.VISIBLE);
                animationContainer.setVisibility(View.GONE);
                if (closingActivity) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });

        if (closingActivity) set.playTogether(anim2, anim3);
        else set.playTogether(anim2);

        if (closingActivity) set.setInterpolator(new ReverseInterpolator());
        else
            set.setInterpolator(new OvershootInterpolator(1f));
        set.start();
    }

    @Click
    void time() {

    }

    /**
     * Shows the hint first; edit mode begins only when the dialog's button is pressed.
     */
    @Click
    void editButton() {
        new AlertDialog.Builder(activity).setMessage(R.string.touch_any_item_to_change_it)
                .setNeutralButton(R.string.understood, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        toggleEditionState();
                    }
                }).create().show();
    }

    /**
     * Same dialog without an initial value.
     */
    private void editTextField(String message, CallbackSimple callbackSimple) {
        editTextField(null, message, callbackSimple);
    }

    /**
     * @param initialValue    The text shown in the field at the beginning
     * @param message         Guiding message
     * @param callbackSimple  Receives the entered text when confirmed
     */
    private void editTextField(String initialValue, String message, final CallbackSimple callbackSimple) {
        // Cancel does nothing. OK passes the text, possibly empty, to the callback, and the field
        // handlers treat empty text as clearing the value.
        final EditText et = new EditText(activity);
        if ($(initialValue))
            et.setText(initialValue);
        new AlertDialog.Builder(activity).setMessage(message)
                .setView(et).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Appending "" turns the Editable into a String for the callback.
                        callbackSimple.onSuccess(et.getText() + "");
                    }
                }).create().show();
    }

    /**
     * True while edit mode is on. The field click handlers, speakersContainer and the file rows
     * check it before opening an editor.
     */
    private boolean isEditing = false;

    /**
     * Switches between view and edit mode. Entering shows the editing buttons and every field row,
     * including the empty ones. Leaving drops the copy and rebuilds from talkToShow, or finishes
     * when the talk was never created.
     */
    private void toggleEditionState() {
        if (!isEditing) {
            // Start editing
            isEditing = true;

            editingButtons.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);

            // The join, remove and confirmation bars are hidden in edit mode, except for
            // removeTalkButton, which is shown next.
            for (int i = 0; i < middle_bar_container.getChildCount(); i++) {
                View v = middle_bar_container.getChildAt(i);
                v.setVisibility(View.GONE);
            }

            // Enable editing
            removeTalkButton.setVisibility(View.VISIBLE);

            downloadArticleTV.setVisibility(View.GONE);
            downloadPresentationTV.setVisibility(View.GONE);

            articlePath.setVisibility(View.VISIBLE);
            presentationPath.setVisibility(View.VISIBLE);

            space.setVisibility(View.VISIBLE);
            spaceIcon.setVisibility(View.VISIBLE);
            spaceContainer.setVisibility(View.VISIBLE);
            Log.v(TAG, "#space 2 VISIBLE");

            speakersContainer.setVisibility(View.VISIBLE);

            descriptionIndicator.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            // A remove control appears only for a file that updateTalkData found on the talk.
            if (articleExists) removeArticle.setVisibility(View.VISIBLE);
            else removeArticle.setVisibility(View.GONE);

            if (presentationExists) removePresentation.setVisibility(View.VISIBLE);
            else removePresentation.setVisibility(View.GONE);

            articleContainer.setVisibility(View.GONE);
            presentationContainer.setVisibility(View.GONE);
        } else {
            // Stop edition
            isEditing = false;
            // Edits are discarded here. updateTalkData below builds a fresh copy from talkToShow.
            talkToShow_editted = null;

            editingButtons.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);

            // Disable editing
            downloadArticleTV.setVisibility(View.VISIBLE);
            downloadPresentationTV.setVisibility(View.VISIBLE);

            articlePath.setVisibility(View.GONE);
            presentationPath.setVisibility(View.GONE);
            removePresentation.setVisibility(View.GONE);
            removeArticle.setVisibility(View.GONE);

            for (int i = 0; i < middle_bar_container.getChildCount(); i++) {
                View v = middle_bar_container.getChildAt(i);
                v.setVisibility(View.GONE);
            }

            // A new talk has no talkToShow to go back to, so cancelling its creation closes the
            // screen.
            if ($(talkToShow))
                updateTalkData();
            else
                finish();
        }
    }


    /**
     * Temporarily replaces the drawer media manager's listener to pick a cover image. Both
     * outcomes restore the default listener, and a chosen image is only displayed in face_bg.
     */
    public void coverClicked(View v) {
        Log.v(TAG, "coverClicked");
        mediaManager.overrideListener(new ImageChooserListener() {

            @Override
            public void onImageChosen(final ChosenImage image) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Posted to the UI thread before face_bg is touched, since the listener's
                        // thread is not fixed by this code.
                        Picasso.with(activity).load(new File(image.getFileThumbnail())).into(face_bg);
                        mediaManager.setDefaultListener();
                    }
                });
            }

            @Override
            public void onError(String reason) {
                mediaManager.setDefaultListener();
            }
        });
        mediaManager.choosePictureOrGallery();
    }

    /**
     * Deletes the talk after confirmation. A talk still being created simply closes.
     */
    @Click
    void removeTalkConfirmed() {
        Log.i(TAG, "removeTalkConfirmed");

        for (int i = 0; i < middle_bar_container.getChildCount(); i++) {
            View v = middle_bar_container.getChildAt(i);
            v.setVisibility(View.GONE);
        }

        // A talk still being created has nothing to delete on the server.
        if (!$(talkToShow)) {
            finish();
            return;
        }

        // proceed with removal of talk
        WSEvent.deleteEvent(activity, LoginAux.getLoginService(activity),
                getMap().id, talkToShow.id, new RestJsonCall.SimpleCommunicationListener() {

                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                    }
                });
        // The delete request's answer is not awaited. The caller gets RESULTCODE_DELETED with the
        // talk under BUNDLE_TALK_OLD right away.
        Intent data = new Intent();
        data.putExtra(BUNDLE_TALK_OLD, talkToShow);
        setResult(RESULTCODE_DELETED, data);
        finish();
    }

    /**
     * Hides the confirmation bar and shows the delete button again.
     */
    @Click
    void removeTalkCancel() {
        for (int i = 0; i < middle_bar_container.getChildCount(); i++) {
            middle_bar_container.getChildAt(i).setVisibility(View.GONE);
        }

        removeTalkButton.setVisibility(View.VISIBLE);
    }

    /**
     * First step of deleting: the button is replaced by its confirmation container.
     */
    @Click
    void removeTalkButton() {
        removeTalkButton.setVisibility(View.GONE);
        removeTalkContainer.setVisibility(View.VISIBLE);
    }

    /**
     * In edit mode, opens the speaker picker with the copy's current speakers. The result is
     * handled by the REQUESTCODE_CHOOSE_SPEAKERS branch of onActivityResult.
     */
    @Click
    void speakersContainer() {
        if (isEditing) {
            Intent intent = new Intent(activity, SelectSpeakersActivity_.class);
            // The cast lets the list travel as a Serializable extra under BUNDLE_SPEAKERS, the
            // same key the picker's result is read from.
            intent.putExtra("BUNDLE_SPEAKERS", (Serializable) talkToShow_editted.getSpeakers());
            startActivityForResultEZ(intent, REQUESTCODE_CHOOSE_SPEAKERS);
        }
    }

    @Click
    void removePresentation() {
        Log.i(TAG, "removePresentation");
    }

    /**
     * Needs a network connection. When online and the copy validates, it returns the edited and
     * original talks to the caller with RESULTCODE_SAVE and finishes.
     */
    private void saveEditButtonClicked() {
        Log.i(TAG, "saveEditButton");
        
        // Offline, only an explanatory dialog is shown and the copy stays as it is for a later
        // try.
        if(!InternetAccessManager.isNetworkAvailable(activity)){
            new AlertDialog.Builder(activity).
                    setMessage("Submitting events in offline mode is a feature coming soon.\n\nMake sure you have internet connection and try again.").
                    setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }else if ($(talkToShow_editted)) {
            // On failure validateData has already shown its dialog, and the screen stays in edit
            // mode.
            if (validateData(talkToShow_editted)) {
                Intent data = new Intent();
                // BUNDLE_TALK_OLD holds the talk as displayed, which is null when a new talk is
                // being created.
                data.putExtra(BUNDLE_TALK, talkToShow_editted);
                data.putExtra(BUNDLE_TALK_OLD, talkToShow);
                setResult(RESULTCODE_SAVE, data);
                finish();
            }
        } else
            Log.wtf(TAG, "Saving talk but needed data not consistent. Nothing done!");
    }

    /**
     * Verify that the talk object has all required data; shows an error dialog otherwise.
     *
     * @param talk - talk to check.
     * @return true if there is no issue for sending the talk to the server.
     */
    private boolean validateData(WSMap._Data_program talk) {
        // Checks run in order, and only the first failure is reported. With both dates set and an
        // empty title, the result is title_mandatory even if start equals end.
        boolean valid = true;
        int errorMessageResId = -1;

        // Both dates must be present before the title check, and before the equality test below,
        // which calls equals on startEvent.
        if (!($(talk.startEvent) && $(talk.endEvent))) {
            errorMessageResId = R.string.talk_date_mandatory;
        } else if (!($(talk.title) && talk.title.length() > 0)) {
            errorMessageResId = R.string.title_mandatory;
        } else if (talk.startEvent.equals(talk.endEvent)) {
            errorMessageResId = R.string.fastest_talk_ever;
        }

        if (errorMessageResId >= 0) {
            new AlertDialog.Builder(activity).
                    setMessage(errorMessageResId).
                    setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        // False exactly when an error message was chosen. valid is never changed, so otherwise
        // this returns true.
        return errorMessageResId >= 0 ? false : valid;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Replaces the picture area with a single card for the item: its counts, description, poster
     * name and a rotated thumbnail. Tapping the card opens the full timeline, as "see more" does.
     */
    public void setTimelineSinglePicture(WSGuidemarks._Data item) {
        ViewGroup v = (ViewGroup) View.inflate(activity, R.layout.timeline_item_big, null);
        ImageView image = ((ImageView) v.findViewById(R.id.image));
        final ImageView statusImg = ((ImageView) v.findViewById(R.id.statusImage));
        TextView title = ((TextView) v.findViewById(R.id.title));
        View title_container = v.findViewById(R.id.title_container);
        TextView quoteText = ((TextView) v.findViewById(R.id.quote_text));
        View quoteView = v.findViewById(R.id.quote);
        View overlayView = v.findViewById(R.id.overlay);
        TextView poster_username = ((TextView) v.findViewById(R.id.poster_username));
        View commentsIcon = v.findViewById(R.id.commentsIcon);
        TextView numComments = ((TextView) v.findViewById(R.id.numComments));
        TextView numLikes = ((TextView) v.findViewById(R.id.numLikes));

        numComments.setText("" + item.numComments);
        numLikes.setText("" + item.numLikes);

        // The rotation angle comes from the item's orientation extra, so the thumbnail is shown
        // upright.
        int exifRotation = CommonAuxiliary.getAngleToRotate(item.getDataExtra().orientation);

        // The thumbnail is resized to 300x200 and center-cropped. A failed load reveals the status
        // image.
        Picasso.with(activity.getApplicationContext()).load(item.thumbnail).resize(300, 200).rotate(exifRotation).centerCrop()
                .into(image, new Callback() {

                    @Override
                    public void onError() {
                        statusImg.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess() {
                    }
                });

        title.setText(item.description);
        title_container.setVisibility(View.VISIBLE);
        if (item.username != null) {
            poster_username.setText(item.username);
            poster_username.setVisibility(View.VISIBLE);
        }

        // Any earlier card is removed, so the container never holds more than one picture.
        pictureTimelineContainer.removeAllViews();
        pictureTimelineContainer.addView(v);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seeMorePictureTVClicked();
            }
        });
    }

    /**
     * Opens the timeline filtered to this talk, which is passed whole under
     * BUNDLE_FILTER_MAPPOINT.
     */
    @Click
    void seeMorePictureTVClicked() {
        Intent intent = new Intent(activity, TimelineActivity_.class);
        intent.putExtra("BUNDLE_FILTER_MAPPOINT", talkToShow);
        startActivity(intent);
    }

    // Shows the next speaker's picture each time it runs
    private final Runnable changeSpeakerPictureRun = new Runnable() {

        @Override
        public void run() {
            // Post-increment passes the current index and then advances it. The first run after
            // initSpeakers(..., 0) passes 0 again, so the first speaker stays for two periods
            // before the second appears.
            initSpeakers(talkToShow.getSpeakers(), currentSpeaker++);
        }
    };
}
