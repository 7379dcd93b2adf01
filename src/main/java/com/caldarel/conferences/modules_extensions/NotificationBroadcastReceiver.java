/*
 * Turns incoming broadcasts into notifications or screens, choosing the behaviour from the message
 * type string in the intent extras. Each type reads its payload from a serializable extra, builds
 * an intent for the screen a tap should open, wraps it with EZNotification.createPendingIntent and
 * shows an EZNotification. A broadcast message opens the alert screen directly when the app is
 * open. A meeting update first loads the program schedule and its meetings through nested
 * asynchronous callbacks, and notifies only if the pushed meeting id appears in that list.
 */
package com.caldarel.conferences.modules_extensions;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSBroadcast;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.conferences.ChatActivity_;
import com.caldarel.conferences.ChatListActivity_;
import com.caldarel.conferences.ContactsActivity_;
import com.caldarel.conferences.PushAlertActivity_;
import com.caldarel.conferences.R;
import com.caldarel.conferences.RequestMeetingActivity;
import com.caldarel.conferences.TimelineDetailsActivity_;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.modules.notifications.EZNotification;
import com.caldarel.socket.TextMessage;
import com.caldarel.socket.WSService;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.access.CommonAuxiliary;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifBroadcRec";

    /**
     * Holds the id used by the offline-chat notification, so repeated offline-chat pushes handled
     * by the same receiver instance reuse one id instead of drawing a new one; -1 means none has
     * been assigned yet.
     */
    public int newMessagesNotifID = -1;

    @Override
    public void onReceive(Context context, Intent intentReceived) {
        Log.v(TAG, "onReceive: "+intentReceived.getAction());

        String type = intentReceived.getStringExtra("BUNDLE_MESSAGE_TYPE");
        // The parsed type decides which payload class BUNDLE_ITEM holds and which screen a tap
        // opens.
        Common.MESSAGE_TYPE typeEnum = Common.MESSAGE_TYPE.parse(type);

        switch(typeEnum){
            case like:
            case comment:
                // Likes and comments share this path: the update's id goes to the timeline details
                // screen, and each notification draws a fresh id.
                TextMessage.SocialUpdate social = (TextMessage.SocialUpdate) intentReceived.getSerializableExtra("BUNDLE_ITEM");

                Intent intentLike = new Intent(context, TimelineDetailsActivity_.class);
                intentLike.putExtra("BUNDLE_GUIDEMARK_ID", social.id);

                PendingIntent onClick = EZNotification.createPendingIntent(context, intentLike, TimelineDetailsActivity_.class);
                new EZNotification(EZNotification.getNewNotificationID(), social.sourceUsername, social.message, social.sourceImage, R.drawable.ez_top, onClick).show(context);
                break;

            case chat:
            case follower:
                // Chat and follower pushes carry the same received-message payload and differ only
                // in the screen a tap opens.
                TextMessage.Received message = (TextMessage.Received) intentReceived.getSerializableExtra("BUNDLE_ITEM");

                //creamos su correspondiente acción (abrir el chat o los contactos)
                PendingIntent onClickChat = null;
                // Both kinds are shown under the fixed notification id 1 below, whereas likes,
                // comments and meetings draw a new id each time.
                if(typeEnum == Common.MESSAGE_TYPE.chat){
                    Intent intent = new Intent(context, ChatActivity_.class);
                    intent.putExtra("BUNDLE_FRIEND_ID", message.getUserId());
                    onClickChat = EZNotification.createPendingIntent(context, intent, ChatActivity_.class);
                }

                else if(typeEnum == Common.MESSAGE_TYPE.follower) {
                    Intent intent = new Intent(context, ContactsActivity_.class);
                    onClickChat = EZNotification.createPendingIntent(context, intent, ContactsActivity_.class);
                }

                //creamos la notificación en sí misma
                new EZNotification(1,
                        message.getUsername(),
                        message.getMessage(),
                        message.getPicUrl(),
                        R.drawable.ez_top, onClickChat )
                        .show(context);
                break;
            case broadcast:
                WSBroadcast._Data_broadcast messageBPR = (WSBroadcast._Data_broadcast) intentReceived.getSerializableExtra("BUNDLE_ITEM");
                // The alert screen takes a list of messages under BUNDLE_MESSAGE_ITEMS, so the
                // single message is wrapped in a one-element list; the offline broadcast case
                // forwards its items under the same key.
                List<WSBroadcast._Data_broadcast> listBPR = new ArrayList<>();
                listBPR.add(messageBPR);

                Intent intent = new Intent(context, PushAlertActivity_.class);
                // ArrayList is Serializable; the cast selects the putExtra overload that accepts a
                // Serializable.
                intent.putExtra("BUNDLE_MESSAGE_ITEMS", (Serializable) listBPR);

                //si la app está abierta, en vez de notificar, mostramos directamente la activity
                boolean openApp = WSService.getApplicationOpen(context);
                // When the app is open, the alert screen starts at once with the new-task flag,
                // which a receiver context requires; otherwise the same intent is only attached to
                // a notification.
                if(openApp){
                    Log.v(TAG, "$$opening broadcast activity with data "+listBPR);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    PendingIntent onClickBroadcast = EZNotification.createPendingIntent(context, intent, PushAlertActivity_.class);
                    // The message text becomes the title, and the second line names the sending
                    // map, e.g. "Sent by " followed by its mapName.
                    new EZNotification(EZNotification.getNewNotificationID(), messageBPR.messageText,
                            "Sent by " + messageBPR.mapName, messageBPR.mapImage,
                            R.drawable.ez_top, onClickBroadcast).show(context);
                }
                break;

            case offlineChat:
                Log.v(TAG, "offlineChat received");
                // An id is drawn only while the field is not positive, so the first offline push
                // gets a new id N and later ones reuse N.
                if(newMessagesNotifID <= 0){
                    newMessagesNotifID = EZNotification.getNewNotificationID();
                }

                Intent intentOffline = new Intent(context, ChatListActivity_.class);
                PendingIntent pendingIntent = EZNotification.createPendingIntent(context, intentOffline, ChatListActivity_.class);

                EZNotification notif = new EZNotification(
                        newMessagesNotifID,
                        context.getString(R.string.notif_new_messages),
                        context.getString(R.string.notif_touch_see),
                        null, R.drawable.ez_top, pendingIntent);

                notif.show(context);
                break;

            case offlineBroadcast:
                // A missing notification id reads as -1, and only positive ids are forwarded. If
                // neither a positive id nor items passing the $ check are present, e.g. notifID -1
                // with no items, nothing is shown.
                int notifID = intentReceived.getIntExtra("BUNDLE_NOTIFICATION_ID", -1);
                Serializable extra = intentReceived.getSerializableExtra("BUNDLE_MESSAGE_ITEMS");

                if(notifID>0 || CommonAuxiliary.$(extra)) {
                    Intent intentOfflineBroadcast = new Intent(context, PushAlertActivity_.class);
                    if (notifID > 0)
                        intentOfflineBroadcast.putExtra("BUNDLE_NOTIFICATION_ID", notifID);
                    if (CommonAuxiliary.$(extra))
                        intentOfflineBroadcast.putExtra("BUNDLE_MESSAGE_ITEMS", extra);
                    PendingIntent pendingIntentOfflineBroadcast = EZNotification.createPendingIntent(context, intentOfflineBroadcast, PushAlertActivity_.class);

                    // Offline broadcast news always uses the fixed notification id 3.
                    EZNotification notifBroadcast = new EZNotification(3,
                            context.getString(R.string.notif_news_organization),
                            context.getString(R.string.notif_touch_see),
                            null, R.drawable.ez_top, pendingIntentOfflineBroadcast);

                    notifBroadcast.show(context);
                }
                break;

            case meeting:
                final TextMessage.MeetingUpdate meetingData = (TextMessage.MeetingUpdate) intentReceived.getSerializableExtra("BUNDLE_ITEM");

                Log.v(TAG, "#MEETING_PUSH A");
                // The notification is built two callbacks deep: first the schedule for
                // meetingData.mapID is obtained, then its meetings are preloaded, and only the
                // second callback sees the meeting list. The trailing false is passed straight to
                // getInstanceG.
                ProgramScheduleSingleton.getInstanceG(context, meetingData.mapID, new RestJsonCall.SimpleCommunicationListener() {
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        Log.v(TAG, "#MEETING_PUSH B");

                        // a first load answers with the program, a loaded one with itself: the instance either way
                        ProgramScheduleSingleton program = ProgramScheduleSingleton.getInstance();
                        // Without a loaded instance the chain stops here and no notification
                        // appears.
                        if(program != null){
                            program.preloadMeetings(context, new RestJsonCall.SimpleCommunicationListener(){
                                @Override
                                public void onSuccess(Object response) {
                                    super.onSuccess(response);

                                    // The preload response is cast to a list of meetings, and the
                                    // search below relies on that shape.
                                    List<WSMeetings._Data_meeting> res = (List<WSMeetings._Data_meeting>)response;
                                    Log.v(TAG, "#MEETING_PUSH C "+res);

                                    WSMeetings._Data_meeting sameMeeting = null;

                                    for(WSMeetings._Data_meeting meeting : res) {
                                        // The first meeting whose id matches the pushed meetingID
                                        // is used. With no match, nothing is shown.
                                        if (meeting.id == meetingData.meetingID) {
                                            sameMeeting = meeting;
                                            break;
                                        }
                                    }

                                    if (sameMeeting != null) {
                                        Intent intent = new Intent(context, RequestMeetingActivity.class);
                                        intent.putExtra("meeting", sameMeeting);

                                        PendingIntent onClickChat = EZNotification.createPendingIntent(context,
                                                intent, RequestMeetingActivity.class);

                                        // The requesting user's name and photo fill the
                                        // notification, with a fixed "Meeting Request" line, and a
                                        // tap opens RequestMeetingActivity with the matched
                                        // meeting.
                                        EZNotification notification = new EZNotification(
                                                EZNotification.getNewNotificationID(),
                                                sameMeeting.username,
                                                "Meeting Request",
                                                sameMeeting.userPhoto,
                                                R.drawable.ez_top, onClickChat);
                                        notification.show(context);

                                        //mostrar popup
                                        showPopup(sameMeeting);
                                    }
                                }
                            });
                        }
                    }
                }, false);

                // Types without a case of their own end here without any action; the meeting case
                // also reaches this label because it has no break before it.
                default:

                break;
        }
    }

    /**
     * Writes the matched meeting to the verbose log as JSON through Gson, and does nothing else.
     */
    private void showPopup(WSMeetings._Data_meeting sameMeeting) {
        Log.v(TAG, "showPopup: "+new Gson().toJson(sameMeeting));
    }
}
