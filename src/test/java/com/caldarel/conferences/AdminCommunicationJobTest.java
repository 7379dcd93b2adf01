/*
 * Exercises the admin broadcast and poll forms end to end against the seeded back end, with a
 * PeerSocket acting as a second user that sees what the server pushes. open() logs in the owner,
 * starts WSService and waits for its socket before starting the screen, so later steps can rely on
 * a live connection. Each test fills a form and clicks its EZProgressButton. It then uses
 * Host.settleUntil to wait on the button state, the server log or another user's view.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caldarel.access.services.WSNotification;
import com.caldarel.access.services.WSPolls;
import com.caldarel.socket.WSService;
import com.caldarel.statics.ui.EZProgressButton;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;
import com.caldarel.testsupport.PeerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Admin communication. AdminBroadcastFragment's broadcast reaches another user's socket and that
 * user's PushAlertActivity; AdminPollsFragment creates a poll with its answers that PollsActivity lists.
 * Runs on a fresh server (ProfileJobTest.data()).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminCommunicationJobTest {

    /** The owner (ana) on AdminCommunicationActivity, opened from the drawer with the event; her socket is open. */
    static AdminCommunicationActivity open() throws Exception {
        Host.login("ana", "ana-pass-1");
        WSService socket = (WSService) Host.runService(new Intent(RuntimeEnvironment.getApplication(), WSService.class));
        // The screen starts only once isConnected() holds, within 15 s, so the send assertions are
        // not racing the connection.
        assertTrue(Host.settleUntil(15000, socket::isConnected));
        return Host.start(AdminCommunicationActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
    }

    @Test
    public void aBroadcastReachesTheOtherUsersAndTheirAlertScreen() throws Exception {
        Backend.start(ProfileJobTest.data());
        // Carla's socket is opened before the broadcast so that her received list captures it; id
        // 1003 is the same id used for her notifications below.
        PeerSocket carla = new PeerSocket(1003, "seed-token-carla");
        AdminCommunicationActivity admin = open();
        AdminBroadcastFragment f = admin.broadcastAdminFragment;

        // empty: the fragment's own warning, nothing sent
        f.b_sendButton.performClick();
        // An empty message only sets the error on val_message; the count check further down shows
        // that nothing went out.
        assertEquals(admin.getString(R.string.admin_broadcast_message_is_empty), String.valueOf(f.val_message.getError()));

        f.b_message.setText("Doors open at 9");
        f.b_sendButton.performClick();
        // The message field is disabled as soon as send is tapped, before any reply arrives.
        assertFalse(f.b_message.isEnabled());
        // The match is on type, text and mapID 321, the event the screen was opened with.
        assertTrue(Host.settleUntil(10000, () -> carla.received.stream().anyMatch(m -> m.get("type").getAsString().equals("broadcast")
                && m.get("messageText").getAsString().equals("Doors open at 9") && m.get("mapID").getAsInt() == 321)));
        assertTrue(Host.settleUntil(3000, () -> f.b_message.isEnabled() && f.b_message.getText().length() == 0));
        // Exactly one broadcast arrived: the earlier empty click sent nothing, and the send was
        // not repeated.
        assertEquals(1, carla.received.stream().filter(m -> m.get("type").getAsString().equals("broadcast")).count());
        // Her socket is closed before she logs in, so the alert is reached through the stored
        // notification rather than the live push.
        carla.closeBlocking();

        // carla's alert screen, from her broadcast notification (as the offline catch-up opens it)
        Host.login("carla", "carla-pass-3");
        // WSNotification.get for user 1003 and event 321 returns her stored list; the broadcast
        // entry is picked, and its counter of 1 shows it was stored once.
        WSNotification._Data broadcast = ((List<WSNotification._Data>) Host.reply(l -> WSNotification.get(1003, "seed-token-carla", 321, l)))
                .stream().filter(n -> n.type == WSNotification.NOTIFICATION_TYPE.broadcast).findFirst().get();
        assertEquals(1, broadcast.counter);
        // The alert screen gets only the notification's id and has to load the text from it.
        PushAlertActivity alert = Host.start(PushAlertActivity_.class, new Intent().putExtra("BUNDLE_NOTIFICATION_ID", broadcast.notifID));
        assertTrue(Host.settleUntil(10000, () -> Host.shownTexts(alert).contains("Doors open at 9")));
    }

    /** The screen is left while a delayed step of the form waits: before the broadcast goes, after it went, after a poll. */
    @Test
    public void leavingRightAfterTappingSendEndsTheScreenCleanly() throws Exception {
        Backend.start(ProfileJobTest.data());
        Host.login("ana", "ana-pass-1");
        WSService socket = (WSService) Host.runService(new Intent(RuntimeEnvironment.getApplication(), WSService.class));
        assertTrue(Host.settleUntil(15000, socket::isConnected));
        // There are three runs. Step 0 leaves before the delayed broadcast. Step 1 leaves at 1.6
        // s, past the 1.5 s send but before the reset 1 s later. Step 2 leaves after a poll's
        // SUCCESS, which comes before its reset.
        for (int step = 0; step < 3; step++) {
            // Each step gets its own ActivityController, so the screen can be driven through
            // pause, stop and destroy by hand.
            ActivityController<AdminCommunicationActivity_> screen = Robolectric.buildActivity(AdminCommunicationActivity_.class,
                    new Intent(RuntimeEnvironment.getApplication(), AdminCommunicationActivity_.class)
                            .putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event())).setup();
            EZProgressButton send;
            if (step < 2) {
                AdminBroadcastFragment f = screen.get().broadcastAdminFragment;
                f.b_message.setText("Doors open at 9");
                send = f.b_sendButton;
            } else {
                AdminPollsFragment f = screen.get().pollsAdminFragment;
                f.p_question.setText("Lunch at noon?");
                ((EditText) f.answersContainer.getChildAt(0)).setText("Yes");
                send = f.p_sendButton;
            }
            send.performClick();
            // the broadcast goes after 1.5 s, and its form is reset 1 s later; a poll shows its success 1 s before the reset
            if (step == 1)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            if (step == 2)
                assertTrue(Host.settleUntil(10000, () -> send.getCurrentState() == EZProgressButton.STATE.SUCCESS));
            // The screen is torn down while its delayed step is still queued on the main looper.
            screen.pause().stop().destroy();
            // Settling 2.5 s lets the queued steps run after the screen is gone, still inside this
            // test.
            Host.settle(2500);
        }
    }

    @Test
    public void aPollWithAnAnswerTheServerDidNotStoreEndsInTheErrorState() throws Exception {
        Backend.start(ProfileJobTest.data());
        AdminPollsFragment f = open().pollsAdminFragment;
        f.p_question.setText("Lunch at noon?");
        // the back end takes no blank answer
        for (String answer : new String[]{"Yes", " "}) {
            // The container is re-read each round because typing into the last field adds a new
            // one.
            ViewGroup answers = f.answersContainer;
            ((EditText) answers.getChildAt(answers.getChildCount() - 1)).setText(answer);
        }
        f.p_sendButton.performClick();
        assertTrue(Host.settleUntil(10000, () -> f.p_sendButton.getCurrentState() == EZProgressButton.STATE.ERROR));
        // Waiting 1.5 s past ERROR shows that the button is not reset afterwards, unlike after a
        // success.
        Host.settle(1500);
        assertEquals(EZProgressButton.STATE.ERROR, f.p_sendButton.getCurrentState());
        assertEquals("the form is kept to send again", "Lunch at noon?", f.p_question.getText().toString());
        assertTrue(f.p_question.isEnabled());
    }

    @Test
    public void aPollIsCreatedWithItsAnswersAndListed() throws Exception {
        Backend.start(ProfileJobTest.data());
        AdminCommunicationActivity admin = open();
        AdminPollsFragment f = admin.pollsAdminFragment;

        // no question: nothing is sent
        f.p_sendButton.performClick();
        // The 500 ms wait lets any request start before the server log is searched for /polls/new.
        Host.settle(500);
        assertEquals(EZProgressButton.STATE.NORMAL, f.p_sendButton.getCurrentState());
        assertFalse(Host.serverLog().contains("/polls/new"));

        f.p_question.setText("Best talk of day one?");
        // typing into the last answer field adds the next one
        for (String answer : new String[]{"Offline apps", "Realtime chat"}) {
            ViewGroup answers = f.answersContainer;
            ((EditText) answers.getChildAt(answers.getChildCount() - 1)).setText(answer);
        }
        // Two typed answers give three fields: the last entry added a trailing empty one.
        assertEquals(3, f.answersContainer.getChildCount());
        f.p_sendButton.performClick();
        assertTrue(Host.settleUntil(10000, () -> f.p_sendButton.getCurrentState() == EZProgressButton.STATE.SUCCESS));
        // then the form is reset for the next poll
        assertTrue(Host.settleUntil(3000, () -> f.p_question.getText().length() == 0 && f.answersContainer.getChildCount() == 1));

        // David checks the listing, so the poll is seen outside the admin's session.
        Host.login("david", "david-pass-4");
        PollsActivity polls = Host.start(PollsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProfileJobTest.event()));
        // A one-slot array lets the lambda hand out the matched item for the assertions after the
        // wait.
        final WSPolls._Data_faster_poll[] listed = new WSPolls._Data_faster_poll[1];
        assertTrue(Host.settleUntil(10000, () -> Host.itemView(polls.getWindow().getDecorView(), item -> item instanceof WSPolls._Data_faster_poll
                && "Best talk of day one?".equals((listed[0] = (WSPolls._Data_faster_poll) item).question)) != null));
        // 1001 is the creator's id; ana, logged in through open(), made the poll.
        assertEquals(1001, listed[0].userID);
        // the answers are sent at once, so their order is the order they arrive in
        assertEquals("[Offline apps, Realtime chat]", listed[0].possibleAnswers.values().stream().map(x -> x.answer).sorted()
                .collect(Collectors.toList()).toString());
    }
}
