/*
 * Shows one contact's profile and lets the logged-in user follow or unfollow them. onCreate reads
 * the contact from the intent, then the @AfterViews init builds the header (photo, name, online
 * dot), asks the server which contacts the user follows to settle item.imFollowing, and loads
 * profile attributes only when the contact follows the user back. Follow changes go through
 * follow(): it sets the waiting flag, and updateFollowing redraws the action buttons from waiting,
 * imFollowing and isMyFollower. A bound WSService is used after a successful follow to push a
 * message over the socket. onResume relabels the meeting button from the schedule singleton each
 * time the screen returns.
 */
package com.caldarel.conferences;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.visual.ContactDetailsItem;
import com.caldarel.conferences.visual.EZLoadingView;
import com.caldarel.conferences.visual.HexagonalImageView;
import com.caldarel.socket.OnlineUsersManager;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.obtedor.parallaxlistview.ParallaxScollView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_details)
public class ContactDetailsActivity extends EZDrawerActivity {
    private static final String TAG = "ContactDetailsActivity";
    /**
     * Intent key for the serialized WSContacts._Data; it is read in onCreate and passed on
     * unchanged to the chat screen.
     */
    public static final String BUNDLE_OTHER_USER_INFO = "BUNDLE_USER_INFO";
    /**
     * Alias of this, so the anonymous listeners below can reach the activity without qualifying
     * this.
     */
    private ContactDetailsActivity context = this;

    private ImageView cover;

    private TextView title;
    private TextView subtitle;

    /**
     * The contact on screen. Its imFollowing flag is rewritten by the getFollowing response and by
     * the follow and unfollow callbacks, and updateFollowing reads it.
     */
    private WSContacts._Data item;

    /**
     * True from the start of follow() until the server answers or the unfollow dialog is closed.
     * While it is set, updateFollowing shows only waitView.
     */
    private boolean waiting = false;

    @ViewById
    View chat, follow, followingView, waitView;
    @ViewById
    ViewGroup container;
    @ViewById
    EZLoadingView loading;
    @ViewById
    ParallaxScollView parallaxscollview;
    @ViewById
    LinearLayout tagsContainer;

    private View basicInfo; //header name and followers, hidden while pressing

    private View header; //header name and followers
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry the contact under BUNDLE_OTHER_USER_INFO. init reads item.mapID
        // and item.friendID with no null check.
        item = (WSContacts._Data) getIntent().getSerializableExtra(BUNDLE_OTHER_USER_INFO);
    }

    @AfterViews
    void init() {
        // The loader stays visible until one of the server callbacks below swaps it for
        // parallaxscollview.
        loading.setStyle(EZLoadingView.STYLE.BLUE);
        loading.setProgressVisible(false);
        Log.v(TAG, "calling getUserAttributes...");
        //check for following [isFollowing]
        LoginServiceImpl login = LoginAux.getLoginService(context);
        // The response is the list of contacts the user follows on item.mapID. The contact counts
        // as followed when an entry has the same friendID. If the user follows no one or someone
        // else, the code after the loop sets imFollowing to false.
        WSContacts.getFollowing(context,login.getUserId(), login.getToken(), item.mapID,new RestJsonCall.SimpleCommunicationListener(){
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                List<WSContacts._Data> res = (List<WSContacts._Data>) response;
                Log.v(TAG,"im following: "+res);
                //Iterate through the received contacts
                for(WSContacts._Data d : res){
                    // Only a matching friendID ends the loop. Both that path and the one after the
                    // loop hide the loader and show the content.
                    if(d.friendID!=item.friendID)continue;
                    else{
                        item.imFollowing = true;
                        updateFollowing();
                        loading.setVisibility(View.GONE);
                        parallaxscollview.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                //this performed only when we didn't get finished and returned in the above loop
                item.imFollowing = false;
                updateFollowing();
                loading.setVisibility(View.GONE);
                parallaxscollview.setVisibility(View.VISIBLE);
            }
        });
        // Draws the buttons at once from the imFollowing value carried in the intent; the
        // getFollowing callback redraws them when the list arrives.
        updateFollowing();

        //WSService bind
        wsservice = new Intent(this, WSService.class);
        // isBound takes the result of the bind request so onDestroy unbinds only a binding that
        // was made. myService stays null until onServiceConnected runs.
        isBound = bindService(wsservice, serviceConnectionListener, BIND_AUTO_CREATE);
        WSService.start(context);

        // Inflated with no parent, so its layout params are set by hand. It is inserted at index 0
        // at the top of container further down.
        header = View.inflate(this, R.layout.contacts_details_header, null);

        header.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
        basicInfo = header.findViewById(R.id.basicInfo);
        title = (TextView) header.findViewById(R.id.title);
        subtitle = (TextView) header.findViewById(R.id.subtitle);

        //extract views
        cover = (ImageView) header.findViewById(R.id.layout_header_image);
        parallaxscollview.setEnabledParallax(false);
        ImageView lineStateIndicator = (ImageView) header.findViewById(R.id.lineStateIndicator);
        String urlpic = "https://files.example/default_user";
        // Keeps the fixed default picture URL unless CommonAuxiliary.$ passes the thumbnail, which
        // is then run through fixProfilePicLink.
        if (CommonAuxiliary.$(item.getThumbnail())) {
            urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
        }

        // Picasso loads the image asynchronously. Both callbacks are empty, so a failed load
        // leaves cover as it was.
        Picasso.with(context).load(urlpic).into(cover, new com.squareup.picasso.Callback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
        // A press hides the name block and shows the photo at full opacity. Release or cancel
        // brings the block back and dims the photo to 0.25. Returning true claims the gesture so
        // the later UP or CANCEL events reach this listener.
        header.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        CommonAuxiliary.gone(basicInfo);
                        cover.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        CommonAuxiliary.visible(basicInfo);
                        cover.setAlpha(0.25f);
                        break;
                }
                return true;
            }
        });
        parallaxscollview.setParallaxImageView(cover);
        container.addView(header, 0);


        // With the meetings feature off, the button keeps whatever visibility the layout gives it.
        if (ProgramScheduleSingleton.isMeetingsFeatureActive(context)) {
            meetingButton.setVisibility(View.VISIBLE);
        }

        //load the user's name
        WSUser.getUser_w_cache(context, item.friendID, new RestJsonCall.CommunicationListener() {

            @Override
            public void onUnableToConnect() {
                onFailure();
            }

            @Override
            public void onSuccess(Object response) {
                final WSUser._Data user = (WSUser._Data) response;
                runOnUiThread(new Runnable() {
                    public void run() {
                        title.setText(user.firstName + " " + user.lastName);
                        subtitle.setText("(@" + user.username + ")");
                    }
                });

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onCommunicationStarted() {

            }
        });

        // Online state is read once here and is not refreshed while the screen is open.
        boolean isOnline = OnlineUsersManager.isOnline(context, item.friendID);
        if (isOnline) {
            lineStateIndicator.setImageResource(R.drawable.online_circle);
            lineStateIndicator.setVisibility(View.VISIBLE);
        } else {
            lineStateIndicator.setVisibility(View.GONE);
        }


        // Hands the follow view itself to follow(). follow() ignores its argument.
        follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                follow(follow);
            }

        });

        // Attributes are fetched only when isMyFollower is set and true. Otherwise only the
        // getFollowing callback hides the loader.
        if (CommonAuxiliary.$(item.isMyFollower) && item.isMyFollower) {
            WSUser.getUserAttributes(this, item.friendID, new RestJsonCall.SimpleCommunicationListener() {

                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    // Rebuilds the rows in the fixed order of mergeWithDefaultData. A tags row
                    // both fills tagsContainer and gets a ContactDetailsItem row like the other
                    // fields.
                    WSUser._UserAttributes[] d = (WSUser._UserAttributes[]) response;
                    List<WSUser._UserAttributes> dlist = mergeWithDefaultData(
                            item.friendID,
                            d);

                    //set the customized data
                    for (WSUser._UserAttributes data : dlist) {
                        if (!CommonAuxiliary.$(data)) continue;
                        if (data.type != null
                                && "tags".equals(data.type.toLowerCase())) {
                            addUserTags(data.value);
                        }
                        ContactDetailsItem view = new ContactDetailsItem(context);
                        view.init(data);
                        container.addView(view);
                    }

                    loading.setVisibility(View.GONE);
                    parallaxscollview.setVisibility(View.VISIBLE);
                }

                // Returns exactly one entry per listed field, in the array's order. For each field
                // it takes the first attribute whose lowercased type matches, or else a new
                // attribute holding the unknown string. Example: a server answer with only email
                // and tags gives phone1=unknown, phone2=unknown, email, site=unknown,
                // company=unknown, tags. Attributes of any other type are dropped.
                private List<WSUser._UserAttributes> mergeWithDefaultData(int userID,
                                                                   WSUser._UserAttributes[] d) {
                    List<WSUser._UserAttributes> list = new LinkedList<WSUser._UserAttributes>();
                    String[] fields = new String[]{WSMap.ATTR_TYPE.PHONE1.s(),
                            WSMap.ATTR_TYPE.PHONE2.s(),
                            WSMap.ATTR_TYPE.EMAIL.s(), WSMap.ATTR_TYPE.SITE.s(),
                            WSMap.ATTR_TYPE.COMPANY.s(),
                            WSMap.ATTR_TYPE.TAGS.s(),};
                    final String DEFAULT_STRING = context.getString(R.string.unknown);
                    boolean hasField;
                    for (String field : fields) {
                        hasField = false;
                        for (WSUser._UserAttributes attr : d) {
                            if (field.equals(attr.type.toLowerCase())) {
                                hasField = true;
                                list.add(attr);
                                break;//inner loop
                            }
                        }
                        if (!hasField)
                            list.add(new WSUser._UserAttributes(userID, field,
                                    DEFAULT_STRING));
                    }
                    return list;
                }

                // Shows the page even when the attributes fail, so the user is not left on the
                // loader. onUnableToConnect ends up here too.
                @Override
                public void onFailure() {
                    super.onFailure();
                    loading.setVisibility(View.GONE);
                    parallaxscollview.setVisibility(View.VISIBLE);
                }

                @Override
                public void onUnableToConnect() {
                    super.onUnableToConnect();
                    onFailure();
                }
            });
        }

    }

    private ProgramScheduleSingleton programSingeton;
    private WSMeetings._Data_meeting meetingwithThisUser;

    @ViewById
    TextView requestMeetingTV;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a meeting created or answered in RequestMeetingActivity shows
        // on return. If the singleton is null, the previous meetingwithThisUser is kept.
        programSingeton = ProgramScheduleSingleton.getInstance();
        if (programSingeton != null) {
            meetingwithThisUser = programSingeton.meetingForUser(item.friendID);
        }
        // Gson writes a missing meeting as null in this log line.
        Log.v(TAG, "#MEET meeting with this user: " + new Gson().toJson(meetingwithThisUser));
        // Labels meetingButton's text: the plain request text when no meeting exists, otherwise
        // the meeting status.
        requestMeetingTV
                .setText(meetingwithThisUser == null ? getString(R.string.request_meeting) :
                        getStatusForMeeting(meetingwithThisUser));
    }

    /**
     * Maps the meeting status code to a label: 0 gives pending, 1 ACCEPTED, 2 DENIED, and any
     * other value keeps the question marks. For example, status 2 returns "Meeting DENIED".
     */
    private String getStatusForMeeting(WSMeetings._Data_meeting meetingInfo) {
        String statusStr = "??";
        int status = meetingInfo.status;
        switch (status) {
            case 1:
                statusStr = "ACCEPTED";
                break;
            case 2:
                statusStr = "DENIED";
                break;
            case 0:
                statusStr = "pending";
                break;
        }
        return "Meeting " + statusStr;
    }

    private void addUserTags(String value) {
        Log.v(TAG, "addUserTags:" + value);

        // Splits on bare commas with no trimming. "java, android" gives the tags "java" and "
        // android", and an empty value gives a single empty tag.
        String[] tags = value.split(",");

        // Clears earlier tags first, so a second call replaces them instead of adding to them.
        tagsContainer.removeAllViews();

        for (String tag : tags) {
            TextView tagTV = new TextView(context);
            tagTV.setText(tag);
            tagTV.setTextColor(getResources().getColor(R.color.blue));
            tagTV.setBackgroundResource(R.drawable.tags_bg);
            // Replaces the blue set just above, so the tag text ends up white on the tags_bg
            // background.
            tagTV.setTextColor(getResources().getColor(R.color.white));
            tagTV.setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, while setTextSize(13) above is in sp.
            params.setMargins(15, 0, 15, 0);
            tagTV.setLayoutParams(params);

            tagsContainer.addView(tagTV);
        }
    }

    /**
     * Hides all four state views, then shows at most one. Waiting shows waitView. Following
     * someone who follows back shows chat. Following only shows followingView. Not following, or a
     * null imFollowing, shows follow. While waiting, unfollowButton keeps its previous visibility;
     * otherwise it is visible only when following.
     */
    private void updateFollowing() {
        chat.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);
        followingView.setVisibility(View.GONE);
        waitView.setVisibility(View.GONE);
        if (waiting)
            waitView.setVisibility(View.VISIBLE);
        else {
            boolean showUnfollow = false;
            Log.v(TAG,"#follow updateFollowing: item.imFollowing?"+item.imFollowing+" item.isMyFollower?"+item.isMyFollower);
            if (CommonAuxiliary.$(item.imFollowing) && item.imFollowing) {
                if (CommonAuxiliary.$(item.isMyFollower) && item.isMyFollower) {
                    chat.setVisibility(View.VISIBLE);
                } else {
                    followingView.setVisibility(View.VISIBLE);
                }
                showUnfollow = true;
            } else {
                if (CommonAuxiliary.$(item.isMyFollower) && item.isMyFollower) {
                    follow.setVisibility(View.VISIBLE);
                } else {
                    follow.setVisibility(View.VISIBLE);
                }
            }
            CommonAuxiliary.visible(unfollowButton, showUnfollow);
        }
    }

    /**
     * AndroidAnnotations binds this to the view with id chat. The contact goes to the chat screen
     * under the same key this screen reads.
     */
    @Click
    public void chatClicked() {
        Intent intent = new Intent(this, ChatActivity_.class);
        intent.putExtra(BUNDLE_OTHER_USER_INFO, item);
        startActivity(intent);
    }

    /**
     * Does nothing while imFollowing is null. Otherwise it sets waiting before branching, so the
     * wait view covers the buttons during the request or the dialog. Unfollowing asks for
     * confirmation first; following calls the server at once.
     */
    public void follow(View v) {
        Log.v(TAG, "#follow clicked");
        if(!CommonAuxiliary.$(item.imFollowing)){
            Log.v(TAG,"#follow item.imFollowing is null.. nothing done");
            return;
        }
        waiting = true;
        updateFollowing();
        if (item.imFollowing) { // perform un-follow...
            Log.v(TAG, "#follow i'm following .. started unfollow process");
            View view = View.inflate(context, R.layout.contacts_action_confirmation, null);
            TextView messageTV = (TextView) view.findViewById(R.id.message);
            HexagonalImageView face = (HexagonalImageView) view.findViewById(R.id.face);
            String urlpic = "https://files.example/default_user";
            if (CommonAuxiliary.$(item.getThumbnail())) {
                urlpic = CommonAuxiliary.fixProfilePicLink(item.getThumbnail());
            }
            face.setImage(Uri.parse(urlpic));
            // The unfollow string resource is formatted with the username and rendered as HTML.
            messageTV.setText(Html.fromHtml(getString(R.string.unfollow_username, item.friendUsername)));

            // Each way out of this dialog clears waiting: the cancel button, a back press or
            // outside tap through the cancel listener, or the unfollow button once removeContact
            // answers.
            AlertDialog message = new AlertDialog.Builder(context)
                    .setTitle(R.string.are_you_sure_)
                    .setPositiveButton(R.string.unfollow,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Log.v(TAG, "#follow unfollow confirmed");
                                    LoginServiceImpl login = LoginAux.getLoginService(context);
                                    // The success path switches to the UI thread before it changes
                                    // item and redraws. The failure paths redraw directly and
                                    // leave imFollowing set to true.
                                    WSContacts.removeContact(login.getUserId(), login.getToken(), item.mapID, item.friendID,
                                            new RestJsonCall.SimpleCommunicationListener() {
                                                @Override
                                                public void onSuccess(
                                                        Object response) {
                                                    super.onSuccess(response);
                                                    Log.i(TAG,"#follow unfollow ws returned onSuccess");
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            item.imFollowing = false;
                                                            waiting = false;
                                                            updateFollowing();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure() {
                                                    super.onFailure();
                                                    Log.i(TAG,"#follow onFailure");
                                                    waiting = false;
                                                    updateFollowing();
                                                }
                                                @Override
                                                public void onUnableToConnect() {
                                                    Log.i(TAG,"#follow onUnableToConnect");
                                                    onFailure();
                                                }

                                            });
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            waiting = false;
                            updateFollowing();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            waiting = false;
                            updateFollowing();
                        }
                    })
                    .setView(view).create();
            message.show();
        } else { // perform follow.... no name confirmation required..
            // start saving this user...
            Log.v(TAG, "#follow process started ...");
            // now do the webservice request
            LoginServiceImpl login = LoginAux.getLoginService(context);
            // No confirmation here. On success the contact is marked followed and, if the socket
            // service is connected, told about it. When myService is null the socket message is
            // not sent.
            WSContacts.addContact(login.getUserId(), login.getToken(), item.mapID, item.friendID,
                    new RestJsonCall.SimpleCommunicationListener() {
                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            Log.v(TAG, "#follow ws finished w onSuccess");
                            item.imFollowing = true;
                            waiting = false;
                            updateFollowing();

                            //post an IFY message through web socket
                            if (myService != null) myService.sendIsFollowingYouMessage(context, item.friendID);
                        }

                        @Override
                        public void onFailure() {
                            super.onFailure();
                            waiting = false;
                            updateFollowing();
                        }

                        @Override
                        public void onUnableToConnect() {
                            onFailure();
                        }
                    });
        }
    }

    ///web sockets service
    private ServiceConnection serviceConnectionListener = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
            // Because we have bound to an explicit service that is running in our own process, we can cast its IBinder to a concrete class and directly access it.
            WSService._Binder b = (WSService._Binder) service;
            // The binder belongs to a service in this process, so the concrete service can be
            // taken from it and called directly.
            myService = b.getService();
            // isBound gates unbindService in onDestroy. It stays set after onServiceDisconnected,
            // since the binding remains until it is unbound.
            isBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "onServiceDisconnected");
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never see this happen.
            myService = null;
        }
    };
    /**
     * Intent used both to bind to WSService and to identify it.
     */
    private Intent wsservice;
    /**
     * Null until the service connects and again after an unexpected disconnect; callers check for
     * null first.
     */
    private WSService myService;
    private boolean isBound;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unbinds when a binding was made, since unbinding a connection that was never bound
        // throws.
        if(isBound)unbindService(serviceConnectionListener);
    }

    /**
     * Passing null is fine because follow() never reads its argument. The button is shown only
     * while following, so this normally opens the unfollow dialog.
     */
    @Click
    void unfollowButton(){
        follow(null);
    }

    @ViewById
    View meetingButton;
    /**
     * An existing meeting is passed whole under the key meeting. Otherwise the contact's id, name
     * and picture are sent for a new request. The name is the loaded title if it has text, else
     * friendUsername.
     */
    @Click
    void meetingButton() {
        Log.v(TAG, "Did click meetingButton");

        Intent activity = new Intent(context, RequestMeetingActivity.class);
        if (meetingwithThisUser != null) {
            activity.putExtra("meeting", meetingwithThisUser); //support a slave meeting
        } else {
            activity.putExtra("friendID", item.friendID); //requesting a meeting with the contact
            activity.putExtra("friendName", title.getText().length() > 0 ? title.getText() : item.friendUsername);
            activity.putExtra("friendPic", item.friendPhoto);
        }
        startActivity(activity);

    }
    @ViewById
    Button unfollowButton;

    /**
     * Closes the screen without setting a result.
     */
    public void backButtonClicked(View v) {
        finish();
    }

}
