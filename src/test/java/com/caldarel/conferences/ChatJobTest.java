/*
 * Drives the chat screens against the test backend. The user carla is logged in and WSService is
 * started, and the test waits until the service has a socket id and is connected. A second socket,
 * opened through PeerSocket as user 1004, stands in for the other party. The test then checks
 * three things: the conversation list's dot follows whether that peer socket is open, the chat
 * screen loads history and shows pushed messages, and sending reaches both the peer socket and the
 * server. The helpers read state back from views or from the server, and end() closes the peer
 * socket and stops the services after each test.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.services.WSChat;
import com.caldarel.access.services.WSMap;
import com.caldarel.socket.WSService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.caldarel.testsupport.PeerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** ChatListActivity (conversations, online dots) and ChatActivity (history, sending over WSService). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the peer socket that is open at the moment; a test may close it and assign a new one,
     * so end() closes whichever is current.
     */
    private PeerSocket david;

    @After
    public void end() {
        // Null when a test fails before it opens a peer.
        if (david != null) david.close();
        Host.endServices();
    }

    /** carla logged in with her socket up, as after the splash. */
    private void carlaOnline() {
        // Order matters: the backend runs first, then the login, then the service; the service
        // reads the session the login stored.
        Backend.start();
        Host.login("carla", "carla-pass-3");
        WSService service = (WSService) Host.runService(new Intent(app, WSService.class));
        // Requires both a socket id and a live connection, for up to 20000 ms, so that later
        // pushes don't arrive before the socket can receive them.
        assertTrue(Host.settleUntil(20000, () -> WSService.getSocketID(app) != null && service.isConnected()));
    }

    /** The conversation's messages on the server, read as david through WSChat. */
    @SuppressWarnings("unchecked")
    private static boolean serverKeeps(String message) {
        // Reads the 1004–1003 conversation with 1004's token. The cast is unchecked because
        // Host.reply returns Object. Matching is exact text, and an empty conversation yields
        // false.
        for (WSChat._Data m : (List<WSChat._Data>) Host.reply(l -> WSChat.getTalk(1004, "seed-token-david", 1003, l)))
            if (message.equals(m.message))
                return true;
        return false;
    }

    private static int dot(View row) {
        // Compares by the resource id the indicator's drawable was created from, so callers can
        // test it against R.drawable.online_circle or offline_circle.
        return shadowOf(((ImageView) row.findViewById(R.id.lineStateIndicator)).getDrawable()).getCreatedFromResId();
    }

    private static View row(Activity a, String username) {
        TextView name = Host.shownText(a.findViewById(R.id.plv), username);
        // The row is taken as the name view's grandparent; null while the name isn't shown yet,
        // which lets settleUntil keep polling.
        return name == null ? null : (View) name.getParent().getParent();
    }

    /** Whether the conversation's list holds the message (shown or scrolled off). */
    private static boolean has(Activity chat, String message) {
        // Matches adapter items rather than visible text, so a message scrolled off screen still
        // counts.
        return Host.itemView(chat.findViewById(R.id.parallaxScrollListView), m -> message.equals(((WSChat._Data) m).message)) != null;
    }

    @Test
    public void conversationsWithOnlineDotsThenAChatOverTheSocket() throws Exception {
        carlaOnline();
        // Opened after the list data is available, so the list's first state can reflect this
        // socket.
        david = new PeerSocket(1004, "seed-token-david");
        WSMap._Data event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));

        Activity list = Host.start(ChatListActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertTrue(Host.settleUntil(10000, () -> row(list, "david") != null && dot(row(list, "david")) == R.drawable.online_circle));
        // Closing the socket must flip the dot to offline_circle with no reload of the screen.
        david.close();
        assertTrue("offline dot", Host.settleUntil(10000, () -> dot(row(list, "david")) == R.drawable.offline_circle));

        // Robolectric records the started intent instead of launching it; the test checks the
        // target and the friend id, then starts the chat itself.
        Host.clickRow(row(list, "david"));
        Intent open = Host.nextStarted();
        assertEquals(ChatActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(1004, open.getIntExtra("BUNDLE_FRIEND_ID", -1));
        Activity chat = Host.start(ChatActivity_.class, open);
        assertTrue("history", Host.settleUntil(10000, () -> has(chat, "Hi David, are you going to the opening keynote?") && has(chat, "Sure, see you there!")));

        // A new socket, because the previous one was closed for the offline check.
        david = new PeerSocket(1004, "seed-token-david");
        // The message is addressed to 1003, the id whose conversation serverKeeps reads.
        david.send("{\"type\":\"chat\",\"destID\":1003,\"message\":\"Chat: where are you sitting?\"}");
        assertTrue("received", Host.settleUntil(10000, () -> has(chat, "Chat: where are you sitting?")));

        ((EditText) chat.findViewById(R.id.textET)).setText("Chat: third row, left side");
        chat.findViewById(R.id.sendButton).performClick();
        // One send must do three things: reach the peer's socket as a "chat" message, be stored on
        // the server, and appear in the list. The input field is then cleared.
        assertNotNull("david's socket gets it", david.await("chat", "Chat: third row, left side", 10000));
        assertTrue(serverKeeps("Chat: third row, left side"));
        assertTrue(has(chat, "Chat: third row, left side"));
        assertEquals("", ((EditText) chat.findViewById(R.id.textET)).getText().toString());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        carlaOnline();
        david = new PeerSocket(1004, "seed-token-david");
        // Opened with only the friend id and no event extra.
        Activity chat = Host.start(ChatActivity_.class, new Intent().putExtra("BUNDLE_FRIEND_ID", 1004));
        ListView messages = chat.findViewById(R.id.parallaxScrollListView);
        assertTrue(Host.settleUntil(10000, () -> has(chat, "Sure, see you there!")));
        // Baseline row count, taken after the history has loaded so that later rows can't be
        // mistaken for the send.
        int shown = messages.getAdapter().getCount();

        ((EditText) chat.findViewById(R.id.textET)).setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        // Waits 2000 ms for any "chat" message; null means none arrived.
        assertNull(david.await("chat", null, 2000));
        assertEquals(shown, messages.getAdapter().getCount());
        // The whitespace stays in the field, unlike a real send, which clears it.
        assertEquals("   ", ((EditText) chat.findViewById(R.id.textET)).getText().toString());
    }
}
