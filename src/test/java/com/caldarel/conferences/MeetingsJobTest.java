/*
 * Tests meeting requests in event 321. carla is logged in with her socket up, and the event's page
 * is opened so that it stores meeting flags in preferences and loads the program. The first test
 * requests meetings with a peer: one at a table slot and one at a place typed into a dialog. Each
 * time it checks that the peer's socket gets a "meeting" message and reads the meeting back from
 * the server. The second test has david create two meetings with carla on the server, then pushes
 * a "meeting" message for each over his socket. It opens the notification's intent and accepts or
 * refuses, checking the status the server keeps. The peer field holds one socket at a time, and
 * end() closes it.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.socket.WSService;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.caldarel.testsupport.PeerSocket;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** RequestMeetingActivity (free slots, request at a table or a place, the "meeting" message, accept or refuse). */
@RunWith(RobolectricTestRunner.class)
public class MeetingsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PeerSocket peer;
    /**
     * carla's session supplies her id and token for the contact lookup.
     */
    private NativeService carla;
    /**
     * Loaded in carlaOnTheEventPage and reused for every screen and time computation.
     */
    private WSMap._Data event;

    @After
    public void end() {
        if (peer != null) peer.close();
        Host.endServices();
    }

    /** carla, socket up, back from the event's page (StoreItemActivity keeps the meeting settings and her meetings). */
    private void carlaOnTheEventPage() {
        Backend.start();
        carla = Host.login("carla", "carla-pass-3");
        WSService service = (WSService) Host.runService(new Intent(app, WSService.class));
        assertTrue(Host.settleUntil(20000, () -> WSService.getSocketID(app) != null && service.isConnected()));
        event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));
        // The event page is started only for what it stores, not checked.
        Host.start(StoreItemActivity.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Waits for both preference flags (meetingsActive and ezMapHasMeetings_321) and for a
        // loaded program, because the request screen relies on them.
        assertTrue(Host.settleUntil(15000, () -> sp.getBoolean("meetingsActive", false) && sp.getBoolean("ezMapHasMeetings_321", false)
                && ProgramScheduleSingleton.getInstance() != null));
    }

    /** RequestMeetingActivity as the meeting button of the user's ContactDetailsActivity opens it. */
    private Activity requestWith(String username, int userID) throws Exception {
        // The peer's socket opens before the request so that it can receive the "meeting" message;
        // the token is built from the username.
        peer = new PeerSocket(userID, "seed-token-" + username);
        WSContacts._Data contact = null;
        // Scans the full contact map for event 321; if none matches, contact stays null and the
        // extra carries null.
        for (Object c : (List<?>) Host.reply(l -> WSContacts.getAllContactsMap(app, carla.getUserId(), carla.getToken(), 321, l)))
            if (((WSContacts._Data) c).friendID == userID)
                contact = (WSContacts._Data) c;
        Activity details = Host.start(ContactDetailsActivity_.class, new Intent().putExtra("BUNDLE_USER_INFO", contact).putExtra("BUNDLE_ITEM_DETAILS", event));
        View button = details.findViewById(R.id.meetingButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.request_meeting), ((TextView) details.findViewById(R.id.requestMeetingTV)).getText().toString());
        button.performClick();
        // The button only records an intent; the test checks its target and starts the screen
        // itself.
        Intent open = Host.nextStarted();
        assertEquals(RequestMeetingActivity.class.getName(), open.getComponent().getClassName());
        return Host.start(RequestMeetingActivity.class, open);
    }

    /** Confirms the slot shown; the other user's socket hears of it; the meeting as the server keeps it. */
    private WSMeetings._Data_meeting confirm(Activity request, int friendID) {
        View confirm = request.findViewById(R.id.confirmBt);
        // The confirm button appears only once a free slot has been found.
        assertTrue("a free slot", Host.settleUntil(15000, () -> confirm.getVisibility() == View.VISIBLE));
        confirm.performClick();
        // The peer socket must receive a "meeting" message carrying the new meeting's id.
        JsonObject push = peer.await("meeting", null, 10000);
        assertNotNull("the meeting message", push);
        assertEquals(View.VISIBLE, request.findViewById(R.id.messageTitle).getVisibility());
        // Read from the server for the invited user: user1ID 1003 is the requester carla, and
        // status 0 means not yet answered (this file's tests see 1 after accepting and 2 after
        // refusing).
        WSMeetings._Data_meeting m = meeting(friendID, push.get("meetingID").getAsInt());
        assertEquals(1003, m.user1ID);
        assertEquals(0, m.status);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static WSMeetings._Data_meeting meeting(int userID, int id) {
        // Null when the user has no meeting with that id in event 321.
        for (WSMeetings._Data_meeting m : (List<WSMeetings._Data_meeting>) Host.reply(l -> WSMeetings.getMeetingsForUser(userID, 321, l)))
            if (m.id == id)
                return m;
        return null;
    }

    private static void answerDialog(String text) {
        // Uses the latest dialog, so it must be called right after the click that opens it; the
        // cast expects the support-library AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        Host.editText(d.getWindow().getDecorView()).setText(text);
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aMeetingIsRequestedAtAFreeTableSlotOrAtAPlaceNamed() throws Exception {
        carlaOnTheEventPage();
        Activity request = requestWith("bruno", 1002);
        // The table option appears only after loading, so the test waits before clicking it.
        View tables = request.findViewById(R.id.nextBt);
        assertTrue(Host.settleUntil(10000, () -> tables.getVisibility() == View.VISIBLE));
        tables.performClick();
        WSMeetings._Data_meeting m = confirm(request, 1002);
        String shown = ((TextView) request.findViewById(R.id.date)).getText().toString();
        // The place must name a table, and the date line must end with " - " plus that place.
        assertTrue(shown + " / " + m.place, m.place.startsWith("Table ") && shown.endsWith(" - " + m.place));

        // Closed first, because requestWith replaces the peer field.
        peer.close();
        request = requestWith("ana", 1001);
        // changeRoom asks for a place name in a dialog instead of offering a table slot.
        request.findViewById(R.id.changeRoom).performClick();
        answerDialog("Lobby");
        assertEquals("Lobby", confirm(request, 1001).place);
    }

    private Activity openMeetingNotification(int meetingID) {
        // The push is sent from the peer socket to 1003 (carla) for the given meeting in event
        // 321.
        peer.send("{\"type\":\"meeting\",\"meetingID\":" + meetingID + ",\"mapID\":321,\"destID\":1003}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] open = new Intent[1];
        // Polls for up to 15000 ms. Among all notifications it keeps the content intent whose
        // "meeting" extra has this id, so notifications for other meetings are skipped.
        assertTrue("the meeting notification", Host.settleUntil(15000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                Intent i = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
                if (i != null && i.getSerializableExtra("meeting") != null && ((WSMeetings._Data_meeting) i.getSerializableExtra("meeting")).id == meetingID)
                    open[0] = i;
            }
            return open[0] != null;
        }));
        assertEquals(RequestMeetingActivity.class.getName(), open[0].getComponent().getClassName());
        Activity shown = Host.start(RequestMeetingActivity.class, open[0]);
        // Opened from a notification, the screen shows accept and reject instead of a request
        // form.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.acceptRejectButtonContainer).getVisibility());
        return shown;
    }

    private int newMeetingFromDavid(long start) {
        // Creates a meeting from 1004 to 1003 in event 321 at "Lobby", 1800 s (30 minutes) long,
        // and returns its id.
        return ((WSMeetings._Data_add_result) Host.reply(l -> WSMeetings.addMeetingWithPlace(1004, 1003, 321, start, start + 1800, "Lobby", l))).meetingID;
    }

    @Test
    public void theInvitedUserIsToldAndAcceptsOrRefuses() throws Exception {
        carlaOnTheEventPage();
        peer = new PeerSocket(1004, "seed-token-david");
        // Times are in seconds: the event start in ms is divided by 1000, and 6 × 3600 = 21600 s
        // is added, so the first meeting is six hours in; the second starts 3600 s later.
        long start = event.startDate.getTime() / 1000 + 6 * 3600;
        int first = newMeetingFromDavid(start), second = newMeetingFromDavid(start + 3600);
        // the program isn't loaded (as after a restart of the app): the receiver loads it itself
        ProgramScheduleSingleton.clear();

        Activity meeting = openMeetingNotification(first);
        // The button is found by its text "Accept".
        Host.shownText(meeting.getWindow().getDecorView(), "Accept").performClick();
        // Accepting must set the server status to 1 for carla's meeting.
        assertTrue(Host.settleUntil(10000, () -> meeting(1003, first).status == 1));
        assertTrue(((TextView) meeting.findViewById(R.id.date)).getText().toString().endsWith("Meeting ACCEPTED"));
        meeting.findViewById(R.id.chatBt).performClick(); // the chat is with the one who asked
        assertEquals(1004, Host.nextStarted().getIntExtra("BUNDLE_FRIEND_ID", -1));

        Activity refused = openMeetingNotification(second);
        Host.shownText(refused.getWindow().getDecorView(), "Refuse").performClick();
        // Refusing asks for a reason, which the server must store as the meeting's message along
        // with status 2.
        answerDialog("Busy at that hour");
        assertTrue(Host.settleUntil(10000, () -> meeting(1003, second).status == 2));
        assertEquals("Busy at that hour", meeting(1003, second).message);
        assertTrue(((TextView) refused.findViewById(R.id.date)).getText().toString().endsWith("Meeting DENIED"));
    }
}
