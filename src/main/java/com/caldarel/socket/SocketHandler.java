/*
 * Reacts to events on the web socket that WSService opens. The first text message on each
 * connection triggers authentication: the handler sends the auth message, stores the socket id
 * from the payload, asks the REST services for offline chat and broadcast notifications, and
 * resends chat messages queued while the socket was down. Later messages are parsed by type and
 * turned into Android broadcasts, online-user updates or delayed notification resets. A handling
 * exception or a closed connection leads back to WSService.restart after a short delay. onClose
 * also drops the login so that the restart loads it again.
 */
package com.caldarel.socket;

import android.content.Intent;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSBroadcast;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSStore;
import com.caldarel.access.services.WSNotification;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;

import de.tavendo.autobahn.WebSocketHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class SocketHandler extends WebSocketHandler {

    /**
     * Owning service. Its login, more_about_me, authMessageSent, restarting and toBeSent fields
     * are read and written here.
     */
    final WSService service;

    SocketHandler(WSService wsService){
        super();
        this.service = wsService;
    }

    @Override
    public void onOpen() {
        Log.d(service.TAG, "Status: Connected to ws://chat.eventhub.example/chat");
    }

    @Override
    public void onTextMessage(String payload) {
        Log.d(service.TAG, "received: " + payload);


		/*
         * Time to authenticate
		 */
        try {
            // Each payload is first parsed only for its type. Every branch below parses the same
            // payload again into its own class.
            WSService._GeneralMessageType msg = new Gson().fromJson(payload, WSService._GeneralMessageType.class);
            final Common.MESSAGE_TYPE msgtype = Common.MESSAGE_TYPE.parse(msg.type);

            // WSService sets authMessageSent to false before each new socket, so the first message
            // on each connection takes this branch whatever its type. Apart from the socket id,
            // that message is not dispatched.
            if (!service.authMessageSent) {

                if (CommonAuxiliary.$(service.login) && CommonAuxiliary.$(service.more_about_me)) {
                    // Concatenating username with an empty string turns a null username into the
                    // text null instead of throwing.
                    final String authMessage = new AuthenticationMessage(service.login.getUserId(), service.more_about_me.username + "", service.login.getToken(), service.more_about_me.getThumbnail()).toString();
                    WSService.mConnection.sendTextMessage(authMessage);
                    // Set right after sending, so every later message on this connection goes to
                    // the dispatch branch. Clearing restarting lets a later restart call proceed.
                    service.authMessageSent = true;
                    service.restarting = false;

                    //Save WSID sent by server
                    WSService._FistSocketMessage res = new Gson().fromJson(payload, WSService._FistSocketMessage.class);

                    // Both lookups are asynchronous REST calls. They only start here and report
                    // later through Android broadcasts.
                    notifyOfflineChatMessages();

                    notifyOfflinePushBroadcasts();


                    //Save WSID
                    service.saveSocketInfo(res);

                    try {
                        // toBeSent is replaced by an empty list before the loop, because
                        // sendChatMessage appends to it again when the socket is closed. Looping
                        // over a copy keeps the walked list unchanged. Example: two queued
                        // messages are copied, the field becomes empty, and both are sent in
                        // order.
                        if (service.toBeSent.size() > 0) {

                            List<String> thisList = new LinkedList<>(service.toBeSent);
                            service.toBeSent = new LinkedList<>();

                            for (String json : thisList) {
                                try {
                                    // A failure on one message is logged and the loop goes on with
                                    // the next.
                                    service.sendChatMessage(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On an outer failure the queue is dropped rather than retried.
                        service.toBeSent = new LinkedList<String>();
                        service.restarting = false;
                    }

                } else {
                    //Login or user details are missing
                    Log.wtf(service.TAG, "ERROR: On Text Message received but something is null: login: " + service.login + " " + service.more_about_me);

                    // Closing with code -1 goes through onClose, which clears the login and
                    // schedules a restart one second later.
                    onClose(-1, "EZ_ERROR: On Text Message received but something is null: login: " + service.login + " " + service.more_about_me);
                }
            } else {
                // Any message on an authenticated connection shows the socket is live, so a
                // pending restarting flag is cleared.
                service.restarting = false;

                // A null message, or a type that parse maps to null, is ignored without any
                // broadcast.
                if (!CommonAuxiliary.$(msg) || !CommonAuxiliary.$(msgtype))
                    return;

                switch (msgtype) {
                    case broadcast: {
                        // A live broadcast is forwarded with its own type as the extra. Ten
                        // seconds later the broadcast counter of its map is reset.
                        final WSBroadcast._Data_broadcast msgPush = new Gson().fromJson(payload, WSBroadcast._Data_broadcast.class);
                        Intent intentBroadcast2 = new Intent();
                        intentBroadcast2.setAction(WSService.BROADCAST_ACTION_BROADPUSH_RECEIVED);
                        intentBroadcast2.putExtra(WSService.BUNDLE_MESSAGE_TYPE, msgPush.type);
                        intentBroadcast2.putExtra(WSService.BUNDLE_ITEM, msgPush);
                        service.sendBroadcast(intentBroadcast2);

                        //Reset broadcast notifications of this map
                        WSService.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The login is loaded again when the task runs rather than read
                                // from service.login, which onClose can set to null in the
                                // meantime.
                                LoginServiceImpl login = LoginAux.getLoginService(service.this_);
                                if (CommonAuxiliary.$(login))
                                    WSNotification.resetByType(login.getUserId(), login.getToken(), msgPush.mapID, WSNotification.NOTIFICATION_TYPE.broadcast, null);
                            }
                        }, 10000);
                    }
                    break;
                    case like:
                    case comment:

                        // Likes and comments share one social-update class and one broadcast
                        // action. The type extra tells them apart.
                        TextMessage.SocialUpdate msgSocial = new Gson().fromJson(payload, TextMessage.SocialUpdate.class);
                        Intent intentBroadcast3 = new Intent();
                        intentBroadcast3.setAction(WSService.BROADCAST_ACTION_SOCIAL_MESSAGE_RECEIVED);
                        intentBroadcast3.putExtra(WSService.BUNDLE_MESSAGE_TYPE, msgSocial.type);
                        intentBroadcast3.putExtra(WSService.BUNDLE_ITEM, msgSocial);
                        service.sendBroadcast(intentBroadcast3);

                        break;
                    case onOffStatus: {

                        final TextMessage.OnOffStatus msgStatus = new Gson().fromJson(payload, TextMessage.OnOffStatus.class);

                        // OnlineUsersManager is updated before the broadcast goes out, so a
                        // receiver that reads it finds the change already applied.
                        if (msgStatus.value == TextMessage.ON_OFF_STATUS_VALUE.online)
                            OnlineUsersManager.add(service.this_, msgStatus.sourceID);
                        else
                            OnlineUsersManager.remove(service.this_, msgStatus.sourceID);

                        Intent intentBroadcast2 = new Intent();
                        intentBroadcast2.setAction(WSService.BROADCAST_ACTION_STATUS_MESSAGE_RECEIVED);
                        intentBroadcast2.putExtra(WSService.BUNDLE_MESSAGE_TYPE, msgStatus.type);
                        intentBroadcast2.putExtra(WSService.BUNDLE_ITEM, msgStatus);
                        service.sendBroadcast(intentBroadcast2);
                    }
                    break;

                    case onlineUsers:

                        // The whole payload is parsed as an online-users list and handed over. No
                        // broadcast is sent for this type.
                        OnlineUsersManager.set(service.this_, new Gson().fromJson(payload, TextMessage.OnlineUsers.class));

                        break;

                    case follower:
                    case chat: {

                        //Only chat messages reset the chat notification counter
                        if (msgtype == Common.MESSAGE_TYPE.chat)
                            WSService.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The reset runs three seconds later with map id -1. It reads
                                    // service.login at run time and is skipped if the login was
                                    // cleared meanwhile.
                                    if (CommonAuxiliary.$(service.login))
                                        WSNotification.resetByType(service.login.getUserId(), service.login.getToken(), -1, WSNotification.NOTIFICATION_TYPE.chat, null);
                                }
                            }, 3000);

                        TextMessage.Received msgReceived = new Gson().fromJson(payload, TextMessage.Received.class);
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(WSService.BROADCAST_ACTION_CHAT_MESSAGE_RECEIVED);
                        // The extra type comes from the parsed enum name, so follower and chat
                        // arrive under the same action and are told apart only by this extra.
                        intentBroadcast.putExtra(WSService.BUNDLE_MESSAGE_TYPE, msgtype.name());
                        intentBroadcast.putExtra(WSService.BUNDLE_ITEM, msgReceived);
                        service.sendBroadcast(intentBroadcast);


                    }
                    break;
                    case offline:
                        // The flag is cleared first, so restart does not return early as if a
                        // restart were already running.
                        service.restarting = false;
                        service.restart();
                        break;
                    case meeting: {
                        // The payload is copied to a final local so the delayed task can parse it.
                        // The meeting broadcast goes out one second after the message arrived.
                        final String thisPayload = payload;
                        WSService.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TextMessage.MeetingUpdate meetingPush = new Gson().fromJson(thisPayload, TextMessage.MeetingUpdate.class);
                                Log.v(service.TAG, "meeting service received: " + meetingPush.meetingID);
                                Intent meetingintentBroadcast = new Intent();
                                meetingintentBroadcast.setAction(WSService.BROADCAST_ACTION_MEETING_MESSAGE_RECEIVED);
                                meetingintentBroadcast.putExtra(WSService.BUNDLE_MESSAGE_TYPE, meetingPush.type);
                                meetingintentBroadcast.putExtra(WSService.BUNDLE_ITEM, meetingPush);
                                service.sendBroadcast(meetingintentBroadcast);
                            }
                        }, 1000);
                    }
                    break;
                    case alive:
                        // The server's alive ping is answered with an ok-type message. An ok from
                        // the server needs no action.
                        service.sendAliveResponse(service.this_);
                        break;
                    case ok:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while parsing or handling schedules a restart after half a second. The
            // restarting guard in restart drops the call if one is already running.
            WSService.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    service.restart();
                }
            }, 500);
        }

    }

    private void notifyOfflinePushBroadcasts() {
        // NotificationsListener checks each bought conference map for broadcast notifications and
        // calls back notifyBroadcasts.
        if (CommonAuxiliary.$(service.login))
            WSStore.getBoughtMapsOfCategory(service.getApplicationContext(), service.login, WSMap.CATEGORY.CONFERENCE, new NotificationsListener(this));
    }

    /**
     * Loads the details of one notification and fetches each referenced broadcast concurrently.
     * Once every fetch has answered, it resets the notification and sends the collected broadcasts
     * in a single Android broadcast.
     */
    final void notifyBroadcasts(final int notifID) {

        Log.i(service.TAG, "notifyBroadcasts notifID=" + notifID);

        WSNotification.getDetails(notifID, new RestJsonCall.SimpleCommunicationListener() {

            @Override
            public void onUnableToConnect() {
                // Being unable to connect is handled the same as a failure.
                onFailure();
            }

            @SuppressWarnings("unchecked")
            public void onSuccess(Object response) {
                final List<WSNotification._Data_details> res = (List<WSNotification._Data_details>) response;
                final List<WSBroadcast._Data_broadcast> broadcasts = new ArrayList<WSBroadcast._Data_broadcast>();
                // Counts answers, successes and failures alike, so the last one to arrive can be
                // detected whatever the order. Example: with three details and one failed fetch,
                // the third answer brings done to 3, the notification is reset and two broadcasts
                // are sent.
                final AtomicInteger done = new AtomicInteger();
                // With an empty details list no fetch starts, so finishIfLast never runs and the
                // notification is neither reset nor reported.
                for (int i = 0; i < res.size(); i++) {
                    WSNotification._Data_details pushNotif = res.get(i);
                    WSBroadcast.get(pushNotif.eventID, new RestJsonCall.SimpleCommunicationListener() {

                        @Override
                        public void onSuccess(Object responseB) {
                            WSBroadcast._Data data = (WSBroadcast._Data) responseB;
                            broadcasts.add(data.getValueMessage());
                            finishIfLast();
                        }

                        @Override
                        public void onFailure() {
                            super.onFailure();
                            finishIfLast();
                        }

                        /** The last answer, success or failure, resets the notification and hands on what arrived. */
                        private void finishIfLast() {
                            if (done.incrementAndGet() == res.size()) {
                                if (CommonAuxiliary.$(service.login))
                                    WSNotification.reset(service.login.getUserId(), service.login.getToken(), notifID, null);
                                if (!broadcasts.isEmpty()) {
                                    //Received broadcasts
                                    Intent intentBroadcast2 = new Intent();
                                    intentBroadcast2.setAction(WSService.BROADCAST_ACTION_BROADPUSH_NEW_OFFLINE);
                                    // The list travels as a Serializable extra. The ArrayList
                                    // created above satisfies that cast.
                                    intentBroadcast2.putExtra(WSService.BUNDLE_MESSAGE_ITEMS, (Serializable) broadcasts);
                                    intentBroadcast2.putExtra(WSService.BUNDLE_MESSAGE_TYPE, Common.MESSAGE_TYPE.offlineBroadcast.name());
                                    service.sendBroadcast(intentBroadcast2);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for chat notifications with map id -1 and looks only at the first entry. A positive
     * counter raises the offline-chat broadcast and resets that notification by its id.
     */
    private void notifyOfflineChatMessages() {
        if (CommonAuxiliary.$(service.login))
            WSNotification.get(service.login.getUserId(),service.login.getToken(), -1, new RestJsonCall.SimpleCommunicationListener() {
                @Override
                public void onSuccess(Object response) {
                    super.onSuccess(response);

                    List<WSNotification._Data> res = (List<WSNotification._Data>) response;
                    if (CommonAuxiliary.$(res) && res.size() > 0) {
                        WSNotification._Data chatNotif = res.get(0);
                        if (chatNotif.counter > 0) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(WSService.BROADCAST_ACTION_CHAT_NEW_OFFLINE_MESSAGES);
                            intentBroadcast.putExtra(WSService.BUNDLE_MESSAGE_TYPE, Common.MESSAGE_TYPE.offlineChat.name());
                            service.sendBroadcast(intentBroadcast);

                            //Reset Chat notifications
                            WSNotification.reset(service.login.getUserId(), service.login.getToken(), res.get(0).notifID, null);
                        }
                    }
                }
            });
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d(service.TAG, "Connection lost: " + reason);

        // With the login cleared, the next restart reads it again from LoginAux. Clearing
        // restarting lets that restart, posted one second later, run instead of being skipped.
        service.login = null;
        service.restarting = false;

        //Restart web socket again
        WSService.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(service.TAG, "restarting ...");
                service.restart();
            }
        }, 1000);


    }

    /**
     * Raw and binary frames are ignored. All message handling here happens in onTextMessage.
     */
    @Override
    public void onRawTextMessage(byte[] payload) {
    }

    @Override
    public void onBinaryMessage(byte[] payload) {
    }

}
