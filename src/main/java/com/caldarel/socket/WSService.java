/*
 * Android service that owns a static web socket connection. It keeps the socket open while
 * background notifications are enabled or the app is marked open, both read from shared
 * preferences. restart guards against reentry with the restarting flag, checks login and network,
 * fetches the user's profile over REST, and then opens a fresh connection with a SocketHandler,
 * which authenticates on the first message. Outgoing JSON goes through sendChatMessage, which
 * queues it and triggers restart when the socket is down. Bound clients reach this instance
 * through _Binder, and other components learn of socket events from the broadcast actions declared
 * here.
 */
package com.caldarel.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSBroadcast;
import com.caldarel.access.services.WSUser;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.access.InternetAccessManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.util.LinkedList;
import java.util.List;

public class WSService extends Service {

    public final static String SP_SOCKET = "com.caldarel.conferences.SP_SOCKET";
    public final static String SP_SOCKET_WSID = "com.caldarel.conferences.SP_SOCKET_WSID";
    public final static String SP_BACKGROUND_NOTIFICATION = "com.caldarel.conferences.SP_BACKGROUND_NOTIFICATION";
    public final static String SP_APP_OPEN = "com.caldarel.conferences.SP_APP_OPEN";
    public static final String BROADCAST_ACTION_STATUS_MESSAGE_RECEIVED = "com.caldarel.socket.actions.BROADCAST_ACTION_STATUS_MESSAGE_RECEIVED";
    public static final String BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED = "com.caldarel.socket.actions.BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED";
    public static final String BROADCAST_ACTION_MEETING_MESSAGE_RECEIVED = "com.caldarel.socket.actions.BROADCAST_ACTION_MEETING_MESSAGE_RECEIVED";
    public static final String BROADCAST_ACTION_SOCIAL_MESSAGE_RECEIVED = "com.caldarel.socket.actions.BROADCAST_ACTION_SOCIAL_MESSAGE_RECEIVED";
    public static final String BROADCAST_ACTION_BROADPUSH_RECEIVED = "com.caldarel.socket.actions.BROADCAST_ACTION_BROADPUSH_RECEIVED";
    public static final String BROADCAST_ACTION_BROADPUSH_NEW_OFFLINE = "com.caldarel.socket.actions.BROADCAST_ACTION_BROADPUSH_NEW_OFFLINE";
    public static final String BROADCAST_ACTION_CHAT_NEW_OFFLINE_MESSAGES = "com.caldarel.socket.actions.BROADCAST_ACTION_CHAT_NEW_OFFLINE_MESSAGES";
    public static final String BUNDLE_MESSAGE_TYPE = "BUNDLE_MESSAGE_TYPE";
    public static final String BUNDLE_ITEM = "BUNDLE_ITEM";
    public static final String BUNDLE_MESSAGE_ITEMS = "BUNDLE_MESSAGE_ITEMS";
    public static final String BUNDLE_NOTIFICATION_ID = "BUNDLE_NOTIFICATION_ID";
    public static final int SEND_MESSAGE_TO_FOLLOWERS = Integer.MIN_VALUE;
    /**
     * To be used for verbose output
     */
    final String TAG = "WSService (" + (int) (1000 * Math.random()) + ")";

    /**
     * Reference to this instance used by inner classes, delayed tasks and the binder.
     */
    WSService this_ = this;

    private final static String wsuri = "ws://chat.eventhub.example/chat";
    /**
     * Static, so every instance of the service shares one connection. forceCloseSocket sets it to
     * null, and the checks elsewhere allow for that.
     */
    static WebSocketConnection mConnection = new WebSocketConnection();
    /**
     * Created when the class loads, so it posts to the looper of the thread that first loads
     * WSService. Every delayed retry and reset in the package runs through it.
     */
    static final Handler handler = new Handler();
    //My user details
    LoginServiceImpl login;
    WSUser._Data more_about_me;
    //Binder given to clients
    private final _Binder binder = new _Binder();
    /**
     * False until SocketHandler sends the authentication message on a connection. restart's
     * success path sets it back to false before each connect.
     */
    boolean authMessageSent = false;
    /**
     * True while a restart is in progress, and restart returns at once while it is set. The
     * socket's first message, a connect error, a profile failure, an offline message or onClose
     * clears it. volatile makes writes from callbacks and delayed tasks visible to other threads.
     */
    volatile boolean restarting = false;
    /**
     * JSON waiting for a live connection. SocketHandler swaps it for an empty list after
     * authenticating and resends the old contents.
     */
    List<String> toBeSent = new LinkedList<>();

    @Override
    public IBinder onBind(Intent arg0) {
        Log.i(TAG, "onBind");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // Each start command runs init, which restarts only when the socket is not connected.
        // Repeated start calls therefore leave a live socket alone.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    private void init() {
        Log.i(TAG, "init");
        if (mConnection != null && mConnection.isConnected())
            Log.e(TAG, "Socket already open. Nothing done.");
        else {
            restart();
        }
    }

    public boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }

    /**
     * Opens a new connection only when the socket is still wanted and not already connected. It
     * does not reload the login or the profile, so callers must have run restart's checks first.
     */
    private void startSocket() {
        Log.i(TAG, "startSocket");

        //===== Check if the WebSocket still needs to be active
        boolean a = WSService.getBackgroundNotificationActive(this);
        // getBackgroundNotificationActive defaults to true and getApplicationOpen to false, so
        // with nothing stored the socket is still wanted.
        boolean b = getApplicationOpen(this_);
        if (!a && !b) {
            restarting = false;
            Log.w(TAG, "Restarted called but socket canceled #2. nothing done.");
            return;
        }
        ///=============

        try {
            if (CommonAuxiliary.$(mConnection) && mConnection.isConnected()) {
                Log.e(TAG, "startSocket called but connection is on. Nothing done.");
                return;
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } catch (Error e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        try {
            if (CommonAuxiliary.$(mConnection) && mConnection.isConnected())
                mConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Log.v(TAG, "creating a new socket connection...");
            // Each attempt gets a new connection object and a new SocketHandler bound to this
            // service.
            mConnection = new WebSocketConnection();
            mConnection.connect(wsuri, new SocketHandler(this));
        } catch (WebSocketException e) {
            Log.d(TAG, "ERROR:" + e.toString());
            // restarting is cleared and only startSocket is retried half a second later, so the
            // login and profile are not fetched again.
            restarting = false;

            //Restart the procedure soon
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WSService.this.startSocket();
                }
            }, 500);
        }
    }

    /**
     * Stores the socket id sent in the first server message. getSocketID reads it back and gives
     * null before any id has been stored.
     */
    public void saveSocketInfo(_FistSocketMessage res) {
        SharedPreferences sp = this_.getSharedPreferences(SP_SOCKET, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString(SP_SOCKET_WSID, res.wsID);

        // commit writes synchronously, so the id is stored before onTextMessage goes on.
        edit.commit();
    }

    public static String getSocketID(Context context) {
        return context.getSharedPreferences(SP_SOCKET, Context.MODE_PRIVATE).getString(SP_SOCKET_WSID, null);
    }

    public static void setBackgroundNotificationActive(Context context, boolean active) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(SP_BACKGROUND_NOTIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putBoolean(SP_BACKGROUND_NOTIFICATION, active);

        edit.commit();
    }

    /**
     * Defaults to true when the preference was never set.
     */
    public static boolean getBackgroundNotificationActive(Context context) {
        return context.getApplicationContext().getSharedPreferences(SP_BACKGROUND_NOTIFICATION, Context.MODE_PRIVATE).getBoolean(SP_BACKGROUND_NOTIFICATION, true);
    }

    public static void setApplicationOpen(Context context, boolean active) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(SP_APP_OPEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putBoolean(SP_APP_OPEN, active);

        edit.commit();
    }

    public static boolean getApplicationOpen(Context context) {
        // Defaults to false when the preference was never set.
        return context.getApplicationContext().getSharedPreferences(SP_APP_OPEN, Context.MODE_PRIVATE).getBoolean(SP_APP_OPEN, false);
    }

    public static void start(Context context) {
        Log.v("WSService", "called start service");
        context.getApplicationContext().startService(new Intent(context.getApplicationContext(), WSService.class));
    }

    public static void stop(Context context) {
        Log.v("WSService", "called stop service");
        context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), WSService.class));
    }

    /**
     * Same effect as stop, called with the application context.
     */
    public static void kill(Context context) {
        stop(context.getApplicationContext());
    }

    public void sendChatMessage(Context context, int destinationID, String message) {
        TextMessage.Send send = new TextMessage.Send(destinationID, message);
        String jsonToSend = send.toString();
        sendChatMessage(jsonToSend);
    }

    /**
     * Answers the server's alive ping with an ok-type message. When the socket is closed it takes
     * the same queue-and-restart path as any send.
     */
    public void sendAliveResponse(Context context) {
        sendChatMessage(new Gson().toJson(new _GeneralMessageType(Common.MESSAGE_TYPE.ok.toString())));

    }

    public void sendBroadcastPushMessage(WSBroadcast._Data_broadcast message) {
        sendChatMessage(new Gson().toJson(message));
    }

    public void sendOnlineUsersUpdateRequest(int mapID) {
        sendChatMessage(new Gson().toJson(new _OnlineUsersRequest(mapID)));
    }

    /**
     * Skips when a restart is already running or when the socket is no longer wanted. Otherwise it
     * disconnects, reloads the login, and stops the service if no one is logged in or there is no
     * network. With both present it fetches the user's profile and opens a fresh socket on
     * success.
     */
    public void restart() {
        if (restarting) {
            Log.w(TAG, "Restarted called while restarting. nothing done.");
            return;
        }

        //===== Check if the WebSocket still needs to be active
        boolean a = WSService.getBackgroundNotificationActive(this);
        boolean b = getApplicationOpen(this_);
        if (!a && !b) {
            restarting = false;
            Log.w(TAG, "Restarted called but socket canceled #1. nothing done.");
            return;
        }
        ///=============

        restarting = true;

        Log.w(TAG, "restart called on WSService");

        if (CommonAuxiliary.$(mConnection) && mConnection.isConnected())
            mConnection.disconnect();

        // The login is always reloaded here, which lets onClose simply set it to null.
        this.login = LoginAux.getLoginService(this_);

        if (login == null || !login.isSomeoneLogged()) {
            Log.e(TAG, "User not logged. WSService killed");
            restarting = false;
            stopSelf();
            return;
        }

        // Without network the service stops rather than retrying. A later start command runs init
        // again.
        if (!InternetAccessManager.isNetworkAvailable(this_)) {
            Log.e(TAG, "No internet accesss. WSService killed");
            restarting = false;
            stopSelf();
            return;
        }

        /*
         * Retrieve connected user information
		 */
        WSUser.getUser_w_retry(this_,
                login.getUserId(),
                new RestJsonCall.SimpleCommunicationListener() {

                    // Connection failures go to onFailure, which retries the whole restart one
                    // second later.
                    @Override
                    public void onUnableToConnect() {
                        onFailure();
                    }

                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        try {
                            // more_about_me must be set before startSocket, because SocketHandler
                            // needs it to build the authentication message.
                            more_about_me = (WSUser._Data) response;
                            if (CommonAuxiliary.$(mConnection) && mConnection.isConnected())
                                mConnection.disconnect();

                            // Reset before connecting so the new socket's first message triggers
                            // authentication.
                            authMessageSent = false;
                            startSocket();
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure();
                        }
                    }

                    @Override
                    public void onFailure() {
                        super.onFailure();
                        // Cleared before the delayed call so the next restart is not rejected as
                        // still running.
                        restarting = false;

                        //Restart the procedure soon
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WSService.this.restart();
                            }
                        }, 1000);
                    }
                }
        );
    }

    public void forceCloseSocket() {
        if (CommonAuxiliary.$(mConnection) && mConnection.isConnected())
            mConnection.disconnect();
        // With the static connection set to null, the null checks in init, sendChatMessage and
        // startSocket treat the socket as closed.
        mConnection = null;
        stopSelf();
    }

    public void sendIsFollowingYouMessage(Context context, int destinationID) {
        // The text comes from a string resource. The type is changed to follower, which
        // SocketHandler dispatches together with chat.
        TextMessage.Send send = new TextMessage.Send(destinationID, context.getString(R.string.is_following_you));
        send.type = Common.MESSAGE_TYPE.follower.name();
        String jsonToSend = send.toString();
        sendChatMessage(jsonToSend);
    }

    /**
     * Builds a meeting-type message with the meeting, map and destination ids and sends it through
     * the usual queueing path.
     */
    public void sendMeetingRequestMessage(Context context, int meetingID, int mapID, int destID) {
        TextMessage.MeetingUpdate send = new TextMessage.MeetingUpdate();
        send.type = Common.MESSAGE_TYPE.meeting.name();
        send.meetingID = meetingID;
        send.mapID = mapID;
        send.destID = destID;

        String jsonToSend = send.toString();
        sendChatMessage(jsonToSend);
    }

    /**
     * Sends at once on a live socket. Otherwise it queues the JSON and calls restart, which
     * returns early while a restart is running, so several queued messages lead to one reconnect.
     */
    public void sendChatMessage(String jsonToSend) {
        if (CommonAuxiliary.$(mConnection) && mConnection.isConnected())
            mConnection.sendTextMessage(jsonToSend);
        else {
            Log.w(TAG, "message not sent. socket is closed. trying later");
            toBeSent.add(jsonToSend);
            this.restart();
        }
    }

    public void sendResetChatCounter() {
        // Sends the same ok-type message as sendAliveResponse.
        sendChatMessage(new Gson().toJson(new _GeneralMessageType("ok")));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending task on the shared static handler, including delayed
        // restarts, resets and meeting broadcasts.
        handler.removeCallbacksAndMessages(null);
        if (mConnection != null && mConnection.isConnected()) {
            mConnection.disconnect();
        }
    }

    /**
     * Class used for the client Binder.
     */
    public class _Binder extends Binder {
        public WSService getService() {
            // Return this instance so clients can call public methods
            return this_;
        }
    }

    /**
     * Envelope with only a type. It parses the type of every incoming message and carries outgoing
     * ok messages and online-user requests.
     */
    class _GeneralMessageType {
        public String type;

        private _GeneralMessageType(String type) {
            this.type = type;
        }

        public _GeneralMessageType() {
        }
    }

    /**
     * Only wsID is read from the first server message.
     */
    class _FistSocketMessage {
        public String wsID;

        private _FistSocketMessage() {
        }
    }

    private class _OnlineUsersRequest extends _GeneralMessageType {

        public int mapID;

        /**
         * Sends the type onlineUsersMap together with the map id.
         */
        private _OnlineUsersRequest(int mapID) {
            super("onlineUsersMap");
            this.mapID = mapID;
        }
    }
}
