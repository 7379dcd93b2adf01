/*
 * Drives the conference program screens end to end against a running test backend. A user logs in,
 * buys event 321 with a validation code, and then stars and unstars talks from three places: the
 * program list, the personal schedule and a talk's detail page. Helpers check the results outside
 * the UI. schedule() asks the server for the user's starred map points, queued() reads the local
 * offline queue, and titles(), row() and shown() walk the view tree for list rows. The program
 * singleton is static, so each test starts by clearing it, and the first two tests clear it again
 * before opening a second program screen so that screen reloads. Tests that buy must start the
 * backend from freshData() so the code exists on the server.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.database.TBSDataSource;
import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSSchedule;
import com.caldarel.access.services.WSStore;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.visual.TopSearchView;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Program, stars (offline queue), my schedule with meetings, search, speakers and talk details. */
@RunWith(RobolectricTestRunner.class)
public class ProgramJobTest {

    /**
     * freshData writes this code for event 321 into the seed and buy() submits it, so both sides
     * read this one constant.
     */
    private static final String CODE = "SUMMIT-CODE";
    /**
     * The talk titles exactly as the program rows show them; titles() and row() compare row text
     * to these strings character for character.
     */
    static final String KEYNOTE = "Opening keynote: apps that work offline", SYNC = "Syncing notes without conflicts",
            CHAT = "Realtime chat over websockets", CLOSING = "Closing keynote: the next ten years";

    @Before
    public void fresh() {
        // the program singleton outlives a test (static); the app clears it the same way on logout
        ProgramScheduleSingleton.clear();
    }

    @Test
    public void starringATalkPutsItOnMyScheduleWithMyMeetingsAndRemovingTakesItOff() throws Exception {
        // A fresh data file is needed here because buy() only succeeds when the seeded code is
        // present.
        Backend.start(freshData());
        LoginServiceImpl carla = Host.login("carla", "carla-pass-3");
        buy(carla, 321);
        WSMap._Data event = event(321);
        Activity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        // Polling until the join button of the talk is visible means both that the list has loaded
        // and that the talk is not yet starred.
        assertTrue(Host.settleUntil(20000, () -> shown(program, SYNC, R.id.joinButton)));
        assertTrue(titles(program).containsAll(List.of(KEYNOTE, SYNC, CHAT, CLOSING)));
        assertTrue(shown(program, KEYNOTE, R.id.removeButton)); // carla's star from the seed

        // The row comes from the adapter, not from the screen, but its buttons still act on the
        // talk.
        row(program, SYNC).findViewById(R.id.joinButton).performClick();
        // schedule() sorts and joins the point ids, so the seeded star 5001 and the new one 5002
        // read as "5001 5002".
        assertTrue(Host.settleUntil(20000, () -> "5001 5002".equals(schedule(carla, 321))));

        // StoreItemActivity keeps the event's meetings flag for the program, as here
        PreferenceManager.getDefaultSharedPreferences(program).edit().putBoolean("meetingsActive", event.meetings).commit();
        // Without this, Schedule2Activity could reuse the instance the program screen loaded
        // instead of loading the schedule with the new star.
        ProgramScheduleSingleton.clear();
        // The SCHEDULE type opens the user's own schedule rather than the full program.
        Activity mine = Host.start(Schedule2Activity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event)
                .putExtra("BUNDLE_TYPE", ProgramActivity.ACTIVITY_TYPE.SCHEDULE));
        assertTrue(Host.settleUntil(20000, () -> shown(mine, SYNC, R.id.removeButton)));
        // With the meetings flag set above, the starred talks are followed by the meeting row, in
        // this order.
        assertEquals(List.of(KEYNOTE, SYNC, "Meeting with david"), titles(mine));

        row(mine, SYNC).findViewById(R.id.removeButton).performClick();
        // Only the seeded star 5001 is left once the removal reaches the server.
        assertTrue(Host.settleUntil(20000, () -> "5001".equals(schedule(carla, 321))));
    }

    /**
     * Covers the offline queue: stars and removals made while the backend is down, how the program
     * shows them, and how they are sent later.
     */
    @Test
    public void aStarMadeWhileTheServerIsUnreachableIsQueuedAndSentLater() throws Exception {
        Path data = freshData();
        Backend.start(data);
        LoginServiceImpl carla = Host.login("carla", "carla-pass-3");
        buy(carla, 321);
        WSMap._Data event = event(321);
        Activity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertTrue(Host.settleUntil(20000, () -> shown(program, CHAT, R.id.joinButton)));

        // From here on every call fails, so the clicks below go into the local queue instead of
        // reaching the server.
        Backend.stop();
        row(program, CHAT).findViewById(R.id.joinButton).performClick();
        row(program, CLOSING).findViewById(R.id.joinButton).performClick();
        // 1003 is the user id under which carla's queued entries are stored.
        assertTrue(Host.settleUntil(60000, () -> queued(1003).equals("5003 5004")));
        row(program, CLOSING).findViewById(R.id.removeButton).performClick(); // cancels the queued star
        assertTrue(Host.settleUntil(60000, () -> queued(1003).equals("5003")));
        row(program, KEYNOTE).findViewById(R.id.removeButton).performClick(); // the seed's star: its removal is queued
        // The entries sort as text, and '-' comes before any digit, so the removal "-5001" is
        // listed ahead of "5003".
        assertTrue(Host.settleUntil(60000, () -> queued(1003).equals("-5001 5003")));

        Backend.start(data); // the server is back (fresh from its data file: log in again)
        carla = Host.login("carla", "carla-pass-3");
        // opened before the queue is sent, the program shows the queued star and removal
        ProgramScheduleSingleton.clear();
        Activity again = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        // The program merges the queue into what it shows: CHAT reads as starred and KEYNOTE as
        // not, although the server still holds 5001.
        assertTrue(Host.settleUntil(20000, () -> shown(again, CHAT, R.id.removeButton)));
        assertTrue(shown(again, KEYNOTE, R.id.joinButton));
        // Sending is started with the first program activity as context, and then the services
        // started so far are run by hand.
        UnsentDataHandler.runNow(program);
        Host.runStartedServices();
        assertTrue(Host.settleUntil(30000, () -> queued(1003).isEmpty()));
        // Both queued changes have been applied: 5001 was removed and 5003 added, while 5004 was
        // cancelled before it was ever sent.
        assertEquals("5003", schedule(carla, 321));
    }

    /**
     * Runs as david without a purchase, since searching only needs the program to load.
     */
    @Test
    public void searchKeepsTheMatchingTalksAndShowsNothingWhenNoTalkMatches() throws Exception {
        Backend.start(freshData());
        Host.login("david", "david-pass-4");
        Activity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event(321)));
        // All four talks of the seed must be listed before the search is narrowed.
        assertTrue(Host.settleUntil(20000, () -> titles(program).size() == 4));
        TopSearchView search = program.findViewById(R.id.topSearchView);

        search.setQuery("RUI santos"); // by speaker, any case
        assertTrue(Host.settleUntil(5000, () -> titles(program).equals(List.of(SYNC, CHAT))));
        search.setQuery("websockets"); // by title
        assertTrue(Host.settleUntil(5000, () -> titles(program).equals(List.of(CHAT))));
        search.setQuery("no such talk");
        // When nothing matches, the list is empty and the screen shows its placeholder text
        // instead.
        assertTrue(Host.settleUntil(5000, () -> titles(program).isEmpty()));
        assertTrue(Host.shownTexts(program).contains("Nothing to see here"));
    }

    @Test
    public void aTalkStarredInTheProgramOpensStarredFromItsSpeakerAndItsSlidesDownload() throws Exception {
        Backend.start(freshData());
        LoginServiceImpl david = Host.login("david", "david-pass-4");
        buy(david, 321);
        WSMap._Data event = event(321);
        Activity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertTrue(Host.settleUntil(20000, () -> shown(program, KEYNOTE, R.id.joinButton)));
        row(program, KEYNOTE).findViewById(R.id.joinButton).performClick();
        assertTrue(Host.settleUntil(20000, () -> "5001".equals(schedule(david, 321))));

        Activity speakers = Host.start(SpeakersActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertEquals(List.of("Maria Lopes", "Tomas Ferreira"), Host.shownTexts(speakers));
        ListView list = speakers.findViewById(R.id.listview);
        // This clicks the first speaker, Maria Lopes, at position 0 with id 0, which opens her
        // talk.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Host.follow() gives the activity the click started.
        Activity talk = Host.follow();
        assertTrue(talk instanceof TalkDetailsActivity);
        // This text only appears once the talk page has finished loading, so the checks below wait
        // on it.
        assertTrue(Host.settleUntil(20000, () -> Host.shownTexts(talk).contains("Front row for the keynote rehearsal")));
        // "Remove from my schedule" shows that the star made in the program carries over to the
        // talk's page.
        assertTrue(Host.shownTexts(talk).containsAll(List.of(KEYNOTE, "Maria Lopes", "Main Hall",
                "Why the best apps keep working without a network.", "Remove from my schedule")));

        talk.findViewById(R.id.removeButton).performClick();
        // Removing takes two clicks: the remove button and then its confirmation.
        talk.findViewById(R.id.removeConfirmed).performClick();
        // An empty string means the server has no starred points left for david in this event.
        assertTrue(Host.settleUntil(20000, () -> "".equals(schedule(david, 321))));

        // the page lets a user download once its bought-events lookup has answered
        assertTrue(Host.settleUntil(20000, () -> ((TalkDetailsActivity) talk).userAuthorized));
        talk.findViewById(R.id.presentationContainer).performClick();
        boolean downloaded = Host.settleUntil(20000, () -> Host.shownTexts(talk).contains("Download complete!"));
        // On failure, the assertion message lists what the page shows.
        assertTrue("the page shows " + Host.shownTexts(talk), downloaded);
    }

    /**
     * A copy of the seed with a validation code for event 321 (the only way it gets paid): the server restarts
     * fresh from it, and the next Backend.start() of another test starts from the seed again.
     */
    static Path freshData() throws Exception {
        // The seed's path comes from the backend.seed system property, not from a fixed path.
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed"))), StandardCharsets.UTF_8);
        Path file = Files.createTempFile("program-data", ".json");
        // The copy is deleted when the JVM exits.
        file.toFile().deleteOnExit();
        // The pattern "\\{" matches the first opening brace, so the codes array becomes the first
        // member of the seed's top-level object. For example, "{ ..." becomes "{\"codes\":
        // [{\"mapID\": 321, \"code\": \"SUMMIT-CODE\"}], ...".
        Files.write(file, seed.replaceFirst("\\{", "{\"codes\": [{\"mapID\": 321, \"code\": \"" + CODE + "\"}],").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The user enters the event's code (WSStore.validateAndBuy), as StoreItemActivity does. */
    static void buy(LoginServiceImpl user, int mapID) {
        // The answer is held in a one-element array because the anonymous listener can only
        // capture effectively final locals.
        final Object[] got = new Object[1];
        WSStore.validateAndBuy(user, mapID, CODE, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                got[0] = response;
            }
        });
        // Only onSuccess is overridden, so got[0] stays null unless a success arrives, and then
        // this 20 s wait fails.
        assertTrue(Host.settleUntil(20000, () -> got[0] != null));
        // The purchase counts only if the answer is exactly Boolean.TRUE.
        assertEquals(Boolean.TRUE, got[0]);
    }

    /** The event as the app loads it (WSMap.getMapDetails), as StoreItemActivity hands it on. */
    static WSMap._Data event(int id) {
        // This uses the same one-slot capture as buy(); the response is cast to the event type on
        // arrival.
        final WSMap._Data[] got = new WSMap._Data[1];
        WSMap.getMapDetails(RuntimeEnvironment.getApplication(), id, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                got[0] = (WSMap._Data) response;
            }
        });
        assertTrue(Host.settleUntil(20000, () -> got[0] != null));
        return got[0];
    }

    /** The user's starred map points on the server, read back through WSSchedule ("" when the call fails). */
    @SuppressWarnings("unchecked")
    static String schedule(LoginServiceImpl user, int mapID) {
        final Object[] got = new Object[1];
        // The request passes the user's id and token, so the user must be logged in against the
        // running backend.
        WSSchedule.getUserScheduleForMap(RuntimeEnvironment.getApplication(), user.getUserId(), user.getToken(), mapID, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                got[0] = response;
            }

            @Override
            public void onFailure() {
                // A failure stores an empty list, which ends the wait at once and makes the result
                // "".
                got[0] = new ArrayList<>();
            }
        });
        assertTrue(Host.settleUntil(20000, () -> got[0] != null));
        List<String> points = new ArrayList<>();
        // This unchecked cast is why the method carries @SuppressWarnings.
        for (WSSchedule._ScheduleEntry e : (List<WSSchedule._ScheduleEntry>) got[0])
            points.add("" + e.mapPointID);
        // Sorting with null uses natural String order, which puts ids of equal length in numeric
        // order, for example "5001" before "5002".
        points.sort(null);
        return String.join(" ", points);
    }

    /** The map points of the user's stars waiting in TBSDataSource (removals as -point). */
    private static String queued(int userID) {
        // The data source is opened on the application context and closed in finally, even when a
        // read throws.
        TBSDataSource tbs = new TBSDataSource(RuntimeEnvironment.getApplication()).open();
        try {
            List<String> points = new ArrayList<>();
            for (WSSchedule._Data d : tbs.getScheduleEntriesTBS(userID))
                points.add("" + d.mapPointID);
            // Each removal is a pair whose second value is the map point; it is written with a
            // leading "-".
            for (android.util.Pair<Integer, Integer> r : tbs.getScheduleRemoveEntriesTBS(userID))
                points.add("-" + r.second);
            points.sort(null);
            return String.join(" ", points);
        } finally {
            tbs.close();
        }
    }

    /** The titles of the rows the screen's lists hold (pages in order), as each row shows it. */
    static List<String> titles(Activity a) {
        List<String> out = new ArrayList<>();
        // Every ListView in the window is visited, depth first in child order, so rows come out
        // page by page.
        for (ListView lv : lists(a.getWindow().getDecorView(), new ArrayList<>())) {
            ListAdapter ad = lv.getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                if (ad.getItem(i) != null) // not the owner's add row
                    out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    /** The row of the talk with that title, as its list makes it (its buttons act on the talk). */
    static View row(Activity a, String title) {
        for (ListView lv : lists(a.getWindow().getDecorView(), new ArrayList<>()))
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                // Each row is built fresh, exactly as titles() does it.
                View v = lv.getAdapter().getView(i, null, lv);
                // contentEquals compares against the CharSequence without turning it into a String
                // first.
                if (lv.getAdapter().getItem(i) != null && title.contentEquals(((TextView) v.findViewById(R.id.title)).getText()))
                    return v;
            }
        // When no row matches, the error lists every title that was present.
        throw new AssertionError("no row " + title + " in " + titles(a));
    }

    private static boolean shown(Activity a, String title, int button) {
        // The titles check runs first, so while the list is still loading this returns false
        // instead of throwing from row(), which lets settleUntil keep polling.
        return titles(a).contains(title) && row(a, title).findViewById(button).getVisibility() == View.VISIBLE;
    }

    /**
     * Collects every ListView under the view into out and returns out, so callers can pass a fresh
     * list inline.
     */
    static List<ListView> lists(View v, List<ListView> out) {
        if (v instanceof ListView)
            out.add((ListView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
