/*
 * Exercises the hub of event 321 and its hex menu. The first test seeds ProgramJobTest's data and
 * has user ana add a talk on the keynote's day. It then logs in as carla, opens the hub and
 * expects the program tile's badge to read "1". Each tile must start its screen with the event in
 * the intent, and the program tile's screen must really list the keynote. The second test attaches
 * ConferenceHexFragment into the hub's content frame and checks its tiles the same way.
 * ProgramScheduleSingleton is cleared before each test so that a program loaded earlier can't feed
 * the badge or the screens.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.modules_extensions.WSEvent;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** The hub of an opened event (ConferenceHomeActivity) and its hex menu as a fragment (ConferenceHexFragment). */
@RunWith(RobolectricTestRunner.class)
public class ConferenceHomeJobTest {

    @Before
    public void fresh() {
        ProgramScheduleSingleton.clear();
    }

    @Test
    public void eachTileOfTheHubOpensItsScreenWithTheEvent() throws Exception {
        Backend.start(ProgramJobTest.freshData());
        WSMap._Data event = ProgramJobTest.event(321);
        // A one-element array, because the anonymous listener can't assign a local variable.
        final Object[] added = new Object[1];
        // Searches the talk lists of all pages for the first talk titled KEYNOTE; get() throws if
        // the seed has none.
        Date day = event.program.values().stream().flatMap(List::stream) // the keynote's day: the program keeps two pages
                .filter(t -> ProgramJobTest.KEYNOTE.equals(t.title)).findFirst().get().startEvent;
        // The new talk uses that day for both date arguments. The session returned by ana's login
        // is passed as the author.
        WSEvent.addEventAndMapPoint(RuntimeEnvironment.getApplication(), Host.login("ana", "ana-pass-1"), 321, "Lightning talks", "",
                day, "", null, day, "", "", "Room 3", new RestJsonCall.SimpleCommunicationListener() {
                    @Override
                    public void onSuccess(Object response) {
                        added[0] = response;
                    }
                });
        // Only onSuccess fills the slot, so a failed add times out here after 20000 ms.
        assertTrue(Host.settleUntil(20000, () -> added[0] != null));

        // The change is ana's, so carla's hub must count it as new.
        Host.login("carla", "carla-pass-3");
        // as StoreItemActivity opens it
        Activity hub = Host.start(ConferenceHomeActivity.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event)
                .putExtra("BUNDLE_MUST_UPDATE_BOUGHT", false));
        // containsAll ignores order and any extra labels.
        assertTrue(Host.shownTexts(hub).containsAll(List.of("Contacts", "Timeline", "Chat", "Polls", "Program", "My schedule",
                "Speakers", "Proceedings", "Notes")));
        TextView programBadge = hub.findViewById(R.id.hex5).findViewById(R.id.notificationCount);
        // The badge appears only once the program is loaded and compared, which is why the test
        // waits for it.
        assertTrue(Host.settleUntil(20000, () -> programBadge.getVisibility() == View.VISIBLE)); // ana's change
        assertEquals("1", programBadge.getText().toString());

        opens(hub, R.id.hex1, ContactsActivity_.class);
        opens(hub, R.id.hex2, TimelineActivity_.class);
        opens(hub, R.id.hex3, PollsActivity_.class);
        // hex4 opens Schedule2Activity_ with SCHEDULE as its type.
        assertEquals(ProgramActivity.ACTIVITY_TYPE.SCHEDULE, opens(hub, R.id.hex4, Schedule2Activity_.class).getSerializableExtra("BUNDLE_TYPE"));
        opens(hub, R.id.hex6, ChatListActivity_.class);
        opens(hub, R.id.hex7, SpeakersActivity_.class);
        opens(hub, R.id.hex8, ContentsActivity_.class);
        opens(hub, R.id.notesButton, NotePadActivity_.class);
        opens(hub, R.id.profilePic, Profile2Activity_.class);
        opens(hub, R.id.titleContainer, StoreItemActivity.class);

        // The program tile is followed rather than just checked, so the program screen really runs
        // and must list the keynote.
        hub.findViewById(R.id.hex5).performClick();
        Activity program = Host.follow();
        assertTrue(program instanceof ProgramActivity);
        assertTrue(Host.settleUntil(20000, () -> ProgramJobTest.titles(program).contains(ProgramJobTest.KEYNOTE)));
    }

    @Test
    public void theHexFragmentShowsTheEventAndItsTilesOpenTheirScreens() {
        Backend.start();
        Host.login("carla", "carla-pass-3");
        ConferenceHomeActivity host = Host.start(ConferenceHomeActivity.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS",
                ProgramJobTest.event(321)));
        Host.nextStarted(); // nothing hosts the fragment in the app: the hub's drawer frame holds it here
        // commitNow attaches the fragment synchronously, so its view exists before the settle.
        ConferenceHexFragment hex = ConferenceHexFragment.init(false);
        host.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, hex).commitNow();
        // 1500 ms lets the fragment bind the event's title.
        Host.settle(1500);
        View v = hex.getView();
        assertTrue(Host.shownTexts(host).contains("Sample Events Summit"));

        opens(v, R.id.hex1, ContactsActivity_.class);
        assertEquals(ProgramActivity.ACTIVITY_TYPE.SCHEDULE, opens(v, R.id.hex4, Schedule2Activity_.class).getSerializableExtra("BUNDLE_TYPE"));
        opens(v, R.id.hex5, ProgramActivity_.class);
        opens(v, R.id.hex7, NotePadActivity_.class); // here the seventh tile is the notes
        opens(v, R.id.info_icon, StoreItemActivity.class);
        // onBackPressed returns false here, so back is not consumed.
        assertEquals(false, hex.onBackPressed()); // not opened automatically: back leaves as usual
    }

    private static Intent opens(Activity a, int id, Class<? extends Activity> screen) {
        // Searches the whole window, so any id in the activity's layout can be clicked.
        return opens(a.getWindow().getDecorView(), id, screen);
    }

    /** Clicks the view; the app asks for the screen, carrying the event (EZDrawerActivity.startActivity). */
    private static Intent opens(View root, int id, Class<? extends Activity> screen) {
        root.findViewById(id).performClick();
        // Consumes the next recorded start; getComponent() fails with an exception if the click
        // started nothing.
        Intent next = Host.nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Every screen must carry event 321 under BUNDLE_ITEM_DETAILS, so this helper fits only
        // that event.
        assertEquals(321, ((WSMap._Data) next.getSerializableExtra("BUNDLE_ITEM_DETAILS")).id);
        return next;
    }
}
