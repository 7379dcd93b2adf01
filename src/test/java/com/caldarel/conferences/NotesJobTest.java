/*
 * Robolectric tests of event notes, run against the test backend. Notes are written offline first,
 * sent later, and merged with the server's notes. Each test starts the backend, logs in and loads
 * the details of event 321. It then adds server notes under unique titles and drives the note list
 * and editor screens. It also forces sends with UnsentDataHandler and pulls with NotePadSingleton.
 * The checks compare three views of the notes: the list adapter, the local NotesDataSource rows
 * and what WSNotes.getNotes returns. Pulls and editor visits first wait for the shared "pulling"
 * preference flag to clear, so two pulls never overlap.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.caldarel.access.NotePadSingleton;
import com.caldarel.access.database.NotesDataSource;
import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSNotes;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Notes kept offline first (NotesDataSource), sent by UnsentDataHandler, merged by NotePadSingleton. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobTest {

    /**
     * Shared by the helpers for the data source, the default preferences and the service calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Session returned by login in setUp; the WSNotes create, update and get calls pass it so
     * every note belongs to this account.
     */
    private NativeService carla;
    /**
     * Put on each screen intent as BUNDLE_ITEM_DETAILS; edit adds it to any intent that lacks it.
     */
    private WSMap._Data event;

    @Before
    public void setUp() {
        // The backend must be up before login and the map fetch, which both reach it.
        Backend.start();
        carla = Host.login("carla", "carla-pass-3");
        // Host.reply hands the call a listener and returns what that listener delivers, cast here
        // to the event's data.
        event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));
    }

    @Test
    public void writesANoteOfflineThenSyncsItBesideTheServersNotesAndSearches() {
        // The returned title carries a nanoTime suffix, such as "Coffee spots 123456789", so the
        // checks below match only this run's note.
        String fromServer = newServerNote("Coffee spots", "Kiosk by Room 2");
        NotePadActivity_ pad = Host.start(NotePadActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        ListView list = pad.findViewById(R.id.notesLV);
        // the pull that every drawer screen makes on resume brings the server's notes in
        assertTrue(Host.settleUntil(10000, () -> titles(list).contains(fromServer)));

        // The dashed box starts the editor; its intent is taken and then replayed through edit so
        // the editor's result reaches the pad.
        pad.findViewById(R.id.dashedBox).performClick();
        Intent toEditor = Host.nextStarted();
        // The editor activity from the returned controller is the one whose result goes back to
        // the pad.
        Host.returnResult(edit(toEditor, "Room change", "Talk 7002 moves to Room 3").get(), pad, toEditor);
        assertTrue(Host.settleUntil(5000, () -> titles(list).contains("Room change"))); // on the device first
        Host.runStartedServices(); // UnsentDataHandler.runNow, asked for with the result
        assertTrue(Host.settleUntil(20000, () -> titlesOnServer().contains("Room change")));

        // The search filters on body text, so the query matches the phone's note through its body
        // only, while the server note's body does not contain it.
        pad.findViewById(R.id.searchButton).performClick();
        ((EditText) pad.findViewById(R.id.searchACET)).setText("7002 moves");
        // Gives the list time to refilter after the text change before the adapter is read.
        Host.settle(500);
        assertTrue(titles(list).contains("Room change") && !titles(list).contains(fromServer));
        assertTrue(Host.shownTexts(pad).contains("Talk 7002 moves to Room 3"));
    }

    @Test
    public void aNoteEditedOnBothSidesKeepsTheServersTextAndAConflictedCopy() {
        // Two server notes: the first will be changed on both sides, the second on the server
        // only.
        String both = newServerNote("Both sides", "first text");
        String outside = newServerNote("Server side", "first text");
        // The first pull brings both notes into the local database, since localNote throws when a
        // title is not there.
        pull();
        Host.settle(2500); // past each note's own sync time
        // An existing note is opened by passing its local row as BUNDLE_NOTE; the phone edit
        // happens before either server edit.
        edit(new Intent().putExtra("BUNDLE_NOTE", localNote(both)), both, "edited on the phone");
        int id = find(onServer(), both).id;
        Host.reply(l -> WSNotes.updateNote(carla, id, both, "edited on the web", l));
        Host.reply(l -> WSNotes.updateNote(carla, find(onServer(), outside).id, outside, "only the web", l));

        // After this pull, the note changed on both sides keeps the server's text, and the phone's
        // text survives as a new note titled with "_conflicted" appended; the server-only change
        // is taken as it is.
        pull();
        assertEquals("edited on the web", localNote(both).note);
        assertEquals("edited on the phone", localNote(both + "_conflicted").note);
        assertEquals("only the web", localNote(outside).note);
        // The conflicted copy is sent as a note of its own, and the original on the server keeps
        // the web text.
        sync();
        assertTrue(Host.settleUntil(20000, () -> titlesOnServer().contains(both + "_conflicted")));
        assertEquals("edited on the web", find(onServer(), both).note);
    }

    @Test
    public void anEmptyNoteStaysAsAnEmptyRowAndADeletedNoteLeavesTheServer() {
        String gone = newServerNote("Old plan", "to be deleted");
        // Baseline count of untitled server notes, so the later checks hold whatever untitled
        // notes the server already had.
        int empty = Collections.frequency(titlesOnServer(), "");
        NotePadActivity_ pad = Host.start(NotePadActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        ListView list = pad.findViewById(R.id.notesLV);
        assertTrue(Host.settleUntil(10000, () -> titles(list).contains(gone)));
        // Row count before the blank editor visit, which must add exactly one.
        int rows = list.getAdapter().getCount();

        pad.findViewById(R.id.dashedBox).performClick();
        edit(Host.nextStarted(), null, null); // closed without typing: no result, yet its row is kept
        assertTrue(Host.settleUntil(5000, () -> list.getAdapter().getCount() == rows + 1));

        // The delete leaves the list at once, before any sync.
        delete(list, titles(list).indexOf(gone));
        assertFalse(titles(list).contains(gone));
        sync();
        assertTrue(Host.settleUntil(20000, () -> !titlesOnServer().contains(gone)));
        // The blank phone note reaches the server with the title "" (baseline plus one), while the
        // list below still finds its row by a null title.
        assertTrue(Host.settleUntil(20000, () -> Collections.frequency(titlesOnServer(), "") == empty + 1));

        // the phone's note, now on the server, is deleted there too
        delete(list, titles(list).indexOf(null)); // the empty row, untitled
        sync();
        // The count returns to the baseline once the untitled note is deleted there too.
        assertTrue(Host.settleUntil(20000, () -> Collections.frequency(titlesOnServer(), "") == empty));
    }

    /** Long-presses the row and confirms its delete, as the user would. */
    private static void delete(ListView list, int position) {
        // Calls the long-click listener directly with a null view and id 0; only the position is
        // chosen by the test.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(300);
    }

    /** Opens the editor with the intent, types (unless null) and leaves with done, as the user would. */
    private ActivityController<EditNoteActivty_> edit(Intent intent, String title, String body) {
        // Intents from the dashed box and those built by the tests may lack the event, so it is
        // added only when missing.
        if (!intent.hasExtra("BUNDLE_ITEM_DETAILS"))
            intent.putExtra("BUNDLE_ITEM_DETAILS", event);
        // setup() runs the editor through create, start and resume, which starts the pull the
        // comment below waits on.
        ActivityController<EditNoteActivty_> editor = Robolectric.buildActivity(EditNoteActivty_.class, intent).setup();
        // a new note gets its local row first; the pull of the editor's resume ends before typing
        Host.settle(300);
        noPullRunning();
        if (title != null) {
            ((EditText) editor.get().findViewById(R.id.noteTitle)).setText(title);
            ((EditText) editor.get().findViewById(R.id.noteBody)).setText(body);
        }
        // Done, then a full teardown and a settle, so the save or result is complete before the
        // caller checks the list or the database.
        editor.get().findViewById(R.id.doneButton).performClick();
        editor.pause().stop().destroy();
        Host.settle(500);
        return editor;
    }

    private String newServerNote(String title, String text) {
        String unique = title + " " + System.nanoTime();
        Host.reply(l -> WSNotes.createNote(carla, 321, unique, text, l));
        return unique;
    }

    private void sync() {
        // runNow only asks for the service; runStartedServices then runs what was started inside
        // the test.
        UnsentDataHandler.runNow(app);
        Host.runStartedServices();
    }

    /** NotePadSingleton's pull, as the drawer screens make it, once no other one runs. */
    private void pull() {
        // A one-element array, so the anonymous callback can set the flag the wait reads.
        boolean[] ok = new boolean[1];
        noPullRunning();
        NotePadSingleton.pullFromServer_async(app, 321, new CallbackSimple() {
            @Override
            public void onSuccess(Object o) {
                ok[0] = true;
            }
        });
        // The test fails here if onSuccess has not come within 20 seconds.
        assertTrue(Host.settleUntil(20000, () -> ok[0]));
    }

    private void noPullRunning() {
        // An unset flag reads as false; the wait's result is ignored, so after 10 seconds the
        // caller goes on anyway.
        Host.settleUntil(10000, () -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean(NotePadSingleton.SP_NOTES_PULLING_FROM_SERVER, false));
    }

    private WSNotes._Data localNote(String title) {
        NotesDataSource nds = new NotesDataSource(app).open();
        // The close in finally runs even when find throws because the title is missing.
        try {
            return find(nds.get(1003, 321), title);
        } finally {
            nds.close();
        }
    }

    @SuppressWarnings("unchecked")
    private List<WSNotes._Data> onServer() {
        // Unchecked cast of the value Host.reply delivers for the event's server notes.
        return (List<WSNotes._Data>) Host.reply(l -> WSNotes.getNotes(app, carla, 321, l));
    }

    private static WSNotes._Data find(List<WSNotes._Data> notes, String title) {
        // Returns the first exact title match; the title argument must not be null, though a
        // note's own title may be.
        for (WSNotes._Data n : notes)
            if (title.equals(n.title))
                return n;
        // The message lists every note searched, to show what was there instead.
        throw new AssertionError("no note " + title + " in " + notes);
    }

    private List<String> titlesOnServer() {
        List<String> out = new ArrayList<>();
        onServer().forEach(n -> out.add(n.title));
        return out;
    }

    /**
     * Reads the adapter rather than the views, so it sees the search-filtered rows, and an
     * untitled row gives null.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((WSNotes._Data) list.getAdapter().getItem(i)).title);
        return out;
    }
}
