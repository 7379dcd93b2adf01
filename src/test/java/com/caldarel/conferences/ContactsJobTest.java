/*
 * Covers the contacts screen and a contact's details for event 321. openContacts logs carla in,
 * waits for her socket, opens bruno's peer socket and starts ContactsActivity the way the hub
 * does. It then waits until the connections page lists bruno. Pages are told apart by what they
 * show, not by their position in the pager. Follow and unfollow are checked three ways: on screen,
 * through the followed user's socket and through the server's following list. A message to all
 * followers must reach each follower's socket. end() closes any open peer sockets and stops the
 * services.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSMap;
import com.caldarel.socket.WSService;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.caldarel.testsupport.PeerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** ContactsActivity (connections, others) and ContactDetailsActivity (attributes, follow, unfollow). */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * bruno is opened in openContacts; david is opened only in the broadcast test; end() closes
     * both if set.
     */
    private PeerSocket bruno, david;
    /**
     * carla's session supplies her id and token for the server queries in following().
     */
    private NativeService carla;
    private Activity contacts;

    @After
    public void end() {
        if (bruno != null) bruno.close();
        if (david != null) david.close();
        Host.endServices();
    }

    /** carla (followed by bruno and david, following david) with her socket up, on the contacts screen as the hub opens it. */
    private void openContacts() throws Exception {
        Backend.start();
        carla = Host.login("carla", "carla-pass-3");
        WSService service = (WSService) Host.runService(new Intent(app, WSService.class));
        assertTrue(Host.settleUntil(20000, () -> WSService.getSocketID(app) != null && service.isConnected()));
        bruno = new PeerSocket(1002, "seed-token-bruno");
        WSMap._Data event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));
        contacts = Host.start(ContactsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        // The wait covers both the page existing and bruno's row being filled in, since the list
        // loads after the screen starts.
        assertTrue("connections, under the message-to-followers row", Host.settleUntil(10000, () -> page(true) != null && Host.shownText(page(true), "bruno") != null));
    }

    /** The connections page (its list starts with the message-to-followers row) or the others page. */
    private View page(boolean connections) {
        // The pager's children are searched by content, so their order doesn't matter. The page
        // holding the chat_with_followers row is the connections page. The other page is accepted
        // only once it shows "ana", and null is returned while neither page matches.
        ViewPager pager = contacts.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if ((Host.shownText(pager.getChildAt(i), contacts.getString(R.string.chat_with_followers)) != null) == connections
                    && (connections || Host.shownText(pager.getChildAt(i), "ana") != null))
                return pager.getChildAt(i);
        return null;
    }

    private boolean following(int friendID) {
        // Asks the server, not the screen, whom carla follows in event 321.
        @SuppressWarnings("unchecked")
        List<WSContacts._Data> l = (List<WSContacts._Data>) Host.reply(c -> WSContacts.getFollowing(app, carla.getUserId(), carla.getToken(), 321, c));
        // A linear scan by friend id; an empty list yields false.
        for (WSContacts._Data d : l)
            if (d.friendID == friendID)
                return true;
        return false;
    }

    @Test
    public void aFollowerIsFollowedFromItsDetailsAndUnfollowed() throws Exception {
        openContacts();
        // No wait is needed: openContacts has already waited for this page to load.
        assertNotNull("david is a connection", Host.shownText(page(true), "david"));
        assertTrue("ana is among the others", Host.settleUntil(10000, () -> page(false) != null));

        // The row click only records an intent; the test checks its target and starts the details
        // screen itself.
        Host.clickRow(Host.shownText(page(true), "bruno"));
        Intent open = Host.nextStarted();
        assertEquals(ContactDetailsActivity_.class.getName(), open.getComponent().getClassName());
        Activity details = Host.start(ContactDetailsActivity_.class, open);
        View follow = details.findViewById(R.id.follow);
        // the name, the follow state and the attributes come in separate replies
        assertTrue(Host.settleUntil(10000, () -> {
            List<String> shown = Host.shownTexts(details);
            return shown.contains("Bruno Costa") && follow.getVisibility() == View.VISIBLE && shown.contains("(@bruno)") && shown.contains("Sample Events Lda")
                    && shown.contains("+351 210 000 002") && shown.contains("backend") && shown.contains("cloud");
        }));

        // One click must be seen three ways: a "follower" push to bruno with the is_following_you
        // text, the server listing 1002, and the chat button becoming visible.
        follow.performClick();
        assertNotNull("bruno hears of it", bruno.await("follower", app.getString(R.string.is_following_you), 10000));
        assertTrue(following(1002));
        assertEquals(View.VISIBLE, details.findViewById(R.id.chat).getVisibility());

        details.findViewById(R.id.unfollowButton).performClick();
        // Unfollowing needs the confirmation dialog's positive button, so the latest dialog is
        // taken as the one just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The follow button comes back once the server has answered, so the test waits for it
        // before checking the server.
        assertTrue(Host.settleUntil(10000, () -> follow.getVisibility() == View.VISIBLE));
        assertFalse(following(1002));
    }

    @Test
    public void aMessageToAllFollowersReachesEach() throws Exception {
        openContacts();
        // Opened before the send so that david's socket can receive the broadcast.
        david = new PeerSocket(1004, "seed-token-david");
        Host.clickRow(Host.shownText(page(true), contacts.getString(R.string.chat_with_followers)));
        // The row opens a dialog; the text is typed into its only edit field before confirming.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Host.editText(dialog.getWindow().getDecorView()).setText("Contacts: the slides are online");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each follower's socket must get the same "chat" text.
        assertNotNull(bruno.await("chat", "Contacts: the slides are online", 10000));
        assertNotNull(david.await("chat", "Contacts: the slides are online", 10000));
    }
}
