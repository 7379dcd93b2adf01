/*
 * Tests WSService's socket connection and the notifications, popups and counters it drives. A test
 * logs a seeded user in, starts the service through Host and waits until it is connected and has
 * sent its auth message; other seeded users act through PeerSocket connections sending raw JSON,
 * or through direct web-service calls. Results are read from the shadow NotificationManager, from
 * intents Host records and from the server's per-event notification counters. The after method
 * closes any peer sockets and stops services, so each test begins without a running service.
 */
package com.caldarel.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSNotification.NOTIFICATION_TYPE;
import com.caldarel.conferences.ChatActivity_;
import com.caldarel.conferences.ChatListActivity_;
import com.caldarel.conferences.ContactsActivity_;
import com.caldarel.conferences.PushAlertActivity_;
import com.caldarel.conferences.R;
import com.caldarel.conferences.TimelineDetailsActivity_;
import com.caldarel.conferences.store.CatalogueJobTest;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.caldarel.testsupport.PeerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The chat socket (WSService, SocketHandler over the autobahn replacement) and the alerts it raises. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeAlertsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that use them; end closes just those that were made.
     */
    private PeerSocket david, ana;
    private NativeService carla;

    @After
    public void end() {
        if (david != null) david.close();
        if (ana != null) ana.close();
        Host.endServices();
    }

    private WSService connect() {
        carla = Host.login("carla", "carla-pass-3");
        WSService service = (WSService) Host.runService(new Intent(app, WSService.class));
        // Returns only once the service is connected and has sent its auth message, failing after
        // 20 seconds.
        assertTrue(Host.settleUntil(20000, () -> service.authMessageSent && service.isConnected()));
        return service;
    }

    /** The notification shown with that title whose touch opens the activity. */
    private Notification awaitNotification(String title, Class<?> opens) {
        return awaitNotification(title, opens, false);
    }

    /** withPicture: once the sender's picture is loaded (the notification is shown again with it). */
    private Notification awaitNotification(String title, Class<?> opens, boolean withPicture) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda hand back the match.
        Notification[] found = new Notification[1];
        Host.settleUntil(10000, () -> {
            // Every posted notification is scanned on each poll; a later match overwrites an
            // earlier one, so the last matching notification in the list is returned.
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) && n.contentIntent != null
                        && opens.getName().equals(intentOf(n).getComponent().getClassName()) && (!withPicture || n.getLargeIcon() != null))
                    found[0] = n;
            return found[0] != null;
        });
        // The wait's result is ignored; this assertion reports a miss with the title and the
        // target activity.
        assertNotNull(title + " -> " + opens.getSimpleName(), found[0]);
        return found[0];
    }

    private static Intent intentOf(Notification n) {
        // The intent saved inside the notification's PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String broadcast(String text) {
        // Every broadcast is for event 321; the text goes into the JSON string as is, so it must
        // hold no quote or backslash.
        return "{\"type\":\"broadcast\",\"messageText\":\"" + text + "\",\"mapID\":321,\"mapName\":\"Sample Events Summit\"}";
    }

    @Test
    public void socketMessagesOfOtherUsersBecomeAlerts() throws Exception {
        Backend.start();
        connect();
        david = new PeerSocket(1004, "seed-token-david");
        assertTrue("onlineUsers, then onOffStatus", Host.settleUntil(10000, () -> OnlineUsersManager.isOnline(app, 1004)));

        david.send("{\"type\":\"chat\",\"destID\":1003,\"message\":\"Alerts: see you at the keynote\"}");
        // chat and follower share one slot: the chat's picture must be in before the next one takes it
        Notification chat = awaitNotification("david", ChatActivity_.class, true);
        assertEquals("Alerts: see you at the keynote", text(chat));
        // The chat notification opens the conversation with the sender's id, 1004.
        assertEquals(1004, intentOf(chat).getIntExtra("BUNDLE_FRIEND_ID", -1));
        david.send("{\"type\":\"follower\",\"destID\":1003,\"message\":\"is following you\"}");
        awaitNotification("david", ContactsActivity_.class);

        // bruno's device likes carla's picture
        LoginServiceImpl bruno = new LoginServiceImpl() {
            public void logout() {
            }

            public String getToken() {
                return "seed-token-bruno";
            }

            public int getUserId() {
                return 1002;
            }

            public boolean isSomeoneLogged() {
                return true;
            }
        };
        // The like on picture 9001 raises a notification that opens that timeline entry; the like
        // is removed afterwards.
        Host.reply(l -> WSGuidemarks.addLikeForGuidemark(9001, bruno, l));
        assertEquals(9001, intentOf(awaitNotification("bruno", TimelineDetailsActivity_.class)).getIntExtra("BUNDLE_GUIDEMARK_ID", -1));
        Host.reply(l -> WSGuidemarks.removeLikeForGuidemark(9001, bruno, l));

        ana = new PeerSocket(1001, "seed-token-ana");
        ana.send(broadcast("Alerts: doors open at nine"));
        Notification news = awaitNotification("Alerts: doors open at nine", PushAlertActivity_.class);
        // A broadcast notification's text names the event it came from.
        assertEquals("Sent by Sample Events Summit", text(news));
        ana.send(broadcast("Alerts: coffee at ten"));
        Notification coffee = awaitNotification("Alerts: coffee at ten", PushAlertActivity_.class);
        // touched in turn, each notification opens its own broadcast
        assertTrue(Host.shownTexts(Host.start(PushAlertActivity_.class, intentOf(news))).contains("Alerts: doors open at nine"));
        assertTrue(Host.shownTexts(Host.start(PushAlertActivity_.class, intentOf(coffee))).contains("Alerts: coffee at ten"));

        // while the app is shown (the splash's flag) a broadcast pops up at once
        WSService.setApplicationOpen(app, true);
        ana.send(broadcast("Alerts: keynote moved to Room 2"));
        // With the app flagged open, the broadcast starts PushAlertActivity directly.
        Intent popup = Host.awaitStarted(10000);
        assertEquals(PushAlertActivity_.class.getName(), popup.getComponent().getClassName());
        assertTrue(Host.shownTexts(Host.start(PushAlertActivity_.class, popup)).contains("Alerts: keynote moved to Room 2"));
    }

    private WSNotification._Data notification(int mapID, NOTIFICATION_TYPE type) {
        // Fetches the user's notification records for one event, -1 being the value the chat
        // checks use, and returns the first of the given type or null.
        @SuppressWarnings("unchecked")
        List<WSNotification._Data> l = (List<WSNotification._Data>) Host.reply(c -> WSNotification.get(carla.getUserId(), carla.getToken(), mapID, c));
        for (WSNotification._Data n : l)
            if (n.type == type)
                return n;
        return null;
    }

    @Test
    public void whatCameWhileOfflineIsCaughtUpOnConnect() throws Exception {
        Backend.start();
        // Stops any running service so the messages below arrive while this user is offline.
        Host.endServices();
        carla = Host.login("carla", "carla-pass-3");
        david = new PeerSocket(1004, "seed-token-david");
        david.send("{\"type\":\"chat\",\"destID\":1003,\"message\":\"Alerts: while you were away\"}");
        ana = new PeerSocket(1001, "seed-token-ana");
        ana.send(broadcast("Alerts: lunch is served"));
        // Waits until the server has counted the broadcast for 321; the chat count is then read
        // once and kept for the badge check.
        assertTrue(Host.settleUntil(10000, () -> notification(321, NOTIFICATION_TYPE.broadcast).counter > 0));
        int chats = notification(-1, NOTIFICATION_TYPE.chat).counter;
        assertTrue(chats > 0);

        // the drawer's badges
        WSMap._Data event = (WSMap._Data) Host.reply(c -> WSMap.getMapDetails(app, 321, c));
        Activity screen = Host.start(ContactsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        TextView chatCounter = screen.findViewById(R.id.chatCounter);
        assertTrue(Host.settleUntil(10000, () -> chatCounter.getVisibility() == View.VISIBLE));
        // The badge shows exactly the stored chat count.
        assertEquals("" + chats, chatCounter.getText().toString());

        // a broadcast notification's details: PushAlertActivity reads them and resets the notification
        int notifID = notification(321, NOTIFICATION_TYPE.broadcast).notifID;
        Activity alert = Host.start(PushAlertActivity_.class, new Intent().putExtra("BUNDLE_NOTIFICATION_ID", notifID));
        assertTrue(Host.settleUntil(10000, () -> Host.shownTexts(alert).contains("Alerts: lunch is served")));
        assertTrue(Host.settleUntil(5000, () -> notification(321, NOTIFICATION_TYPE.broadcast).counter == 0));

        // on connecting, the messages that came meanwhile are announced and their count reset
        connect();
        Notification offline = awaitNotification(app.getString(R.string.notif_new_messages), ChatListActivity_.class);
        assertEquals(app.getString(R.string.notif_touch_see), text(offline));
        assertTrue(Host.settleUntil(5000, () -> notification(-1, NOTIFICATION_TYPE.chat).counter == 0));
    }

    @Test
    public void broadcastsOfMyEventsThatCameWhileOfflineAreAnnouncedOnConnect() throws Exception {
        // Seeds a purchase of event 321 by user 1003, so the broadcast below belongs to one of
        // this user's own events.
        Backend.start(CatalogueJobTest.seedWith("{purchases: [{id: 9103, mapID: 321, userID: 1003}]}"));
        Host.endServices();
        carla = Host.login("carla", "carla-pass-3");
        ana = new PeerSocket(1001, "seed-token-ana");
        ana.send(broadcast("Alerts: doors open at nine"));
        assertTrue(Host.settleUntil(10000, () -> notification(321, NOTIFICATION_TYPE.broadcast).counter > 0));

        connect();
        // On connect the offline broadcasts are gathered into one notification whose intent
        // carries their texts in BUNDLE_MESSAGE_ITEMS; the stored counter is then reset.
        Notification news = awaitNotification(app.getString(R.string.notif_news_organization), PushAlertActivity_.class);
        assertTrue(String.valueOf(intentOf(news).getSerializableExtra("BUNDLE_MESSAGE_ITEMS")).contains("Alerts: doors open at nine"));
        assertTrue(Host.settleUntil(5000, () -> notification(321, NOTIFICATION_TYPE.broadcast).counter == 0));
    }

    @Test
    public void aliveIsAnsweredAndOfflineOrAnUnreadableMessageReconnects() throws Exception {
        Backend.start();
        WSService service = connect();
        // The socket id changes on every reconnection, so comparing ids tells whether the service
        // reconnected.
        String first = WSService.getSocketID(app);

        // Messages are fed straight into a new handler for the running service, without passing
        // through the server.
        new SocketHandler(service).onTextMessage("{\"type\":\"alive\"}");
        // An alive message is answered with ok on the same socket, seen in the server log, and
        // keeps the socket id.
        assertTrue("the server got ok", Host.settleUntil(5000, () -> Host.serverLog().contains("\nws " + first + " ok\n")));
        assertEquals(first, WSService.getSocketID(app));

        // Text that is not JSON makes the service reconnect with a new socket id and authenticate
        // again.
        new SocketHandler(service).onTextMessage("this is not json");
        assertTrue(Host.settleUntil(10000, () -> !first.equals(WSService.getSocketID(app)) && service.authMessageSent && service.isConnected()));
        String second = WSService.getSocketID(app);

        // An offline message leads to the same reconnection.
        new SocketHandler(service).onTextMessage("{\"type\":\"offline\"}");
        assertTrue(Host.settleUntil(10000, () -> !second.equals(WSService.getSocketID(app)) && service.authMessageSent && service.isConnected()));
        String third = WSService.getSocketID(app);
        // Three more seconds with an unchanged id show that only one reconnection happened.
        Host.settle(3000);
        assertEquals("one reconnection, then the socket stays", third, WSService.getSocketID(app));
        assertTrue(service.isConnected() && service.authMessageSent);
    }
}
