/*
 * Checks program editing on ProgramActivity against a fresh seed for event 321. The owner adds,
 * edits and deletes a talk, and edits or deletes that reach the program before the server has
 * answered an add are still applied. An attendee gets no add row and a failed save. Talk detail,
 * speaker and time pages are started from the intent their parent asked for, and Host.returnResult
 * hands their result back to it. Talks are read back from the server through WSEvent.getProgram,
 * flattened to "title|speakers@start-end". answer and pick act on the latest dialog, so calls must
 * follow the screen's order.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.modules_extensions.WSEvent;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Program editing by the event's owner, from the program's pages: the add row opens an empty talk page, a
 * talk row opens the talk's page, and each page's save or delete comes back to ProgramActivity as a result.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramEditingJobTest {

    /**
     * The title of the talk that is added and later renamed.
     */
    private static final String TITLE = "Offline maps in practice";

    @Before
    public void fresh() {
        // The schedule singleton keeps a program across tests in one process; clearing it before
        // each test stops an earlier test's talks from appearing.
        ProgramScheduleSingleton.clear();
    }

    @Test
    public void theOwnerAddsATalkFromTheProgramThenEditsItThenDeletesIt() throws Exception {
        Backend.start(ProgramJobTest.freshData());
        Host.login("ana", "ana-pass-1");
        WSMap._Data event = ProgramJobTest.event(321);
        ProgramActivity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        // both days' pages carry the add row, also those built before the owner's maps answered
        assertTrue(Host.settleUntil(20000, () -> ProgramJobTest.titles(program).size() == 4 && addRows(program).size() == 2));
        program.findViewById(R.id.addProgramEntryV).performClick();
        // The toolbar add button asks for CreateProgramEntry; only that intent is checked, the
        // page is not opened.
        assertEquals(CreateProgramEntry_.class.getName(), Host.nextStarted().getComponent().getClassName());

        ListView firstDay = addRows(program).get(0);
        // Position 0 of a list with a header is the header, so this click is the add row, which
        // asks for an empty talk page through BUNDLE_SHOW_EMPTY.
        firstDay.performItemClick(firstDay.getAdapter().getView(0, null, firstDay), 0, 0);
        Intent asked = Host.nextStarted();
        assertTrue(asked.getBooleanExtra("BUNDLE_SHOW_EMPTY", false));
        Activity talk = Host.start(TalkDetailsActivity_.class, asked);
        answer(null); // "Touch any item to change it."
        talk.findViewById(R.id.saveEditButton).performClick();
        // Saving with no title shows the title-mandatory dialog and keeps the page open.
        assertEquals(talk.getString(R.string.title_mandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(talk.isFinishing());

        talk.findViewById(R.id.talkName).performClick();
        answer(TITLE);
        time(talk, 15, 0, 15, 45);

        talk.findViewById(R.id.speakersContainer).performClick();
        Intent speakersAsked = Host.nextStarted();
        Activity speakers = Host.start(SelectSpeakersActivity_.class, speakersAsked);
        speakers.findViewById(R.id.addNewSpeaker).performClick();
        ViewGroup rows = speakers.findViewById(R.id.container);
        ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.speakerName)).setText("Ines Duarte");
        speakers.findViewById(R.id.save).performClick();
        Host.returnResult(speakers, talk, speakersAsked);
        assertTrue(Host.shownTexts(talk).containsAll(List.of(TITLE, "Ines Duarte")));

        // The returned talk need not have a positive id yet; the wait below relies on the program
        // giving it the server's id once the add is answered.
        WSMap._Data_program added = save(program, talk, asked);
        assertTrue(ProgramJobTest.titles(program).contains(TITLE));
        assertTrue(Host.settleUntil(20000, () -> added.id > 0));
        // The expected string is the title, the speaker typed, and 15:00-15:45 as picked.
        assertEquals(TITLE + "|Ines Duarte@15:00-15:45", serverTalk(added.id));

        // Editing reopens the talk's row, switches to edit mode, renames and retimes it; the
        // server's copy under the same id must follow.
        asked = tapTalk(program, TITLE);
        talk = edit(asked);
        talk.findViewById(R.id.talkName).performClick();
        answer("Offline maps, revisited");
        time(talk, 16, 0, 16, 30);
        save(program, talk, asked);
        assertTrue(ProgramJobTest.titles(program).contains("Offline maps, revisited"));
        assertTrue(Host.settleUntil(20000, () -> serverTalk(added.id).equals("Offline maps, revisited|Ines Duarte@16:00-16:30")));

        asked = tapTalk(program, "Offline maps, revisited");
        talk = edit(asked);
        talk.findViewById(R.id.removeTalkButton).performClick();
        talk.findViewById(R.id.removeTalkConfirmed).performClick();
        Host.returnResult(talk, program, asked);
        assertFalse(ProgramJobTest.titles(program).contains("Offline maps, revisited"));
        // serverTalk returns "" once no day holds the id.
        assertTrue(Host.settleUntil(20000, () -> serverTalk(added.id).isEmpty()));

        // removing a talk that was never saved only closes its page
        firstDay = addRows(program).get(0);
        firstDay.performItemClick(firstDay.getAdapter().getView(0, null, firstDay), 0, 0);
        talk = Host.start(TalkDetailsActivity_.class, Host.nextStarted());
        talk.findViewById(R.id.removeTalkButton).performClick();
        talk.findViewById(R.id.removeTalkConfirmed).performClick();
        assertTrue(talk.isFinishing());
    }

    /** Pages get and give copies, as on a device; each result here comes before the add's answer is handled. */
    @Test
    public void aNewTalkEditedOrDeletedBeforeTheServerAnsweredItsAddKeepsThatChange() throws Exception {
        Backend.start(ProgramJobTest.freshData());
        Host.login("ana", "ana-pass-1");
        ProgramActivity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", ProgramJobTest.event(321)));
        assertTrue(Host.settleUntil(20000, () -> ProgramJobTest.titles(program).size() == 4 && addRows(program).size() == 2));

        // addTalk returns as soon as the program has the page's result, before the add's answer is
        // handled.
        WSMap._Data_program added = addTalk(program, TITLE, 15);
        // Two independent copies stand for the old talk and the renamed one, as separate intents
        // would carry them.
        WSMap._Data_program old = copy(added), edited = copy(added);
        edited.title = "Offline maps, revisited";
        // RESULTCODE_SAVE arrives with both talks while edited has no id yet; the waits show the
        // program gives it the server id and sends the rename.
        shadowOf(program).receiveResult(tapTalk(program, TITLE), TalkDetailsActivity.RESULTCODE_SAVE,
                new Intent().putExtra("BUNDLE_TALK", edited).putExtra("BUNDLE_TALK_OLD", old));
        assertTrue(Host.settleUntil(20000, () -> edited.id > 0));
        assertTrue(Host.settleUntil(20000, () -> serverTalk(edited.id).startsWith("Offline maps, revisited|")));

        WSMap._Data_program gone = addTalk(program, "A talk that goes", 17);
        // The delete comes with only the old talk under RESULTCODE_DELETED, and the server must
        // end up without the talk once its id is known.
        shadowOf(program).receiveResult(tapTalk(program, "A talk that goes"), TalkDetailsActivity.RESULTCODE_DELETED,
                new Intent().putExtra("BUNDLE_TALK_OLD", copy(gone)));
        assertTrue(Host.settleUntil(20000, () -> gone.id > 0));
        assertTrue(Host.settleUntil(20000, () -> serverTalk(gone.id).isEmpty()));
    }

    /** Adds a talk with that title from the first day's add row, at hour:00-hour:30; returns the program's talk. */
    private static WSMap._Data_program addTalk(ProgramActivity program, String title, int hour) {
        ListView firstDay = addRows(program).get(0);
        firstDay.performItemClick(firstDay.getAdapter().getView(0, null, firstDay), 0, 0);
        Intent asked = Host.nextStarted();
        Activity talk = Host.start(TalkDetailsActivity_.class, asked);
        // The first answer closes the page's opening hint with its neutral button before the title
        // is typed.
        answer(null);
        talk.findViewById(R.id.talkName).performClick();
        answer(title);
        time(talk, hour, 0, hour, 30);
        return save(program, talk, asked);
    }

    private static WSMap._Data_program copy(WSMap._Data_program talk) {
        // Writing the talk as Serializable and reading it back from position 0 gives a copy that
        // shares no fields with the original.
        Parcel p = Parcel.obtain();
        p.writeSerializable(talk);
        p.setDataPosition(0);
        return (WSMap._Data_program) p.readSerializable();
    }

    @Test
    public void anAttendeeHasNoAddRowAndCannotChangeATalk() throws Exception {
        Backend.start(ProgramJobTest.freshData());
        Host.login("carla", "carla-pass-3");
        WSMap._Data event = ProgramJobTest.event(321);
        ProgramActivity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertTrue(Host.settleUntil(20000, () -> ProgramJobTest.titles(program).size() == 4));
        Host.settle(1000); // her maps have answered
        // An attendee's day lists carry no header, so none counts as an add row.
        assertTrue(addRows(program).isEmpty());
        // The closing talk's id is taken from the singleton before the tap, so its server copy can
        // be checked afterwards.
        WSMap._Data_program closing = ProgramScheduleSingleton.getInstance().findItem(5004);
        Intent asked = tapTalk(program, ProgramJobTest.CLOSING);
        Activity talk = edit(asked);
        talk.findViewById(R.id.talkName).performClick();
        answer("Not my talk");
        save(program, talk, asked);
        // The page still finishes and returns its save, but the program reports the failure as
        // this toast and the server keeps the original title.
        String sorry = talk.getString(R.string.sorry_problem_saving_entry_try_again_later_);
        assertTrue(Host.settleUntil(20000, () -> sorry.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(serverTalk(closing.id).startsWith(ProgramJobTest.CLOSING + "|"));
    }

    /** The program's day lists that carry the owner's add row (a header, which holds no talk). */
    private static List<ListView> addRows(Activity program) {
        List<ListView> out = new ArrayList<>();
        // Walks every list in the view tree; only those with a header view count.
        for (ListView lv : ProgramJobTest.lists(program.getWindow().getDecorView(), new ArrayList<>()))
            if (lv.getHeaderViewsCount() > 0)
                out.add(lv);
        return out;
    }

    /** Taps the program's row of the talk with that title; returns the page it asks for. */
    private static Intent tapTalk(Activity program, String title) {
        // Searches each list's adapter items in order and clicks the first talk whose title
        // matches exactly; the intent asked for must carry that talk in BUNDLE_TALK.
        for (ListView lv : ProgramJobTest.lists(program.getWindow().getDecorView(), new ArrayList<>()))
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (lv.getAdapter().getItem(i) instanceof WSMap._Data_program
                        && title.equals(((WSMap._Data_program) lv.getAdapter().getItem(i)).title)) {
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
                    Intent asked = Host.nextStarted();
                    assertEquals(title, ((WSMap._Data_program) asked.getSerializableExtra("BUNDLE_TALK")).title);
                    return asked;
                }
        // Reached only when no list holds that title.
        throw new AssertionError("no row " + title);
    }

    /** The talk's page, as the program asked for it, in edit mode. */
    private static Activity edit(Intent asked) {
        Activity a = Host.start(TalkDetailsActivity_.class, asked);
        a.findViewById(R.id.editButton).performClick();
        // Switching to edit mode shows a hint dialog, which answer(null) closes.
        answer(null);
        return a;
    }

    /** Saves the edit and hands the talk page's result to the program; returns the talk it saved. */
    private static WSMap._Data_program save(ProgramActivity program, Activity talk, Intent asked) {
        talk.findViewById(R.id.saveEditButton).performClick();
        // The page must finish on save before its result is handed back; the talk is then read
        // from that result intent.
        assertTrue(talk.isFinishing());
        Host.returnResult(talk, program, asked);
        return (WSMap._Data_program) shadowOf(talk).getResultIntent().getSerializableExtra("BUNDLE_TALK");
    }

    /** Picks the talk's start and end on the time selector it opens, and hands the choice back. */
    private static void time(Activity talk, int startHour, int startMinute, int endHour, int endMinute) {
        talk.findViewById(R.id.time).performClick();
        Intent asked = Host.nextStarted();
        Activity time = Host.start(TalkTimeSelectorActivity_.class, asked);
        time.findViewById(R.id.startTime).performClick();
        pick(startHour, startMinute);
        time.findViewById(R.id.endTime).performClick();
        pick(endHour, endMinute);
        // Both times must show zero-padded as HH:mm, so 15 and 0 give "15:00", before the selector
        // saves.
        assertTrue(Host.shownTexts(time).containsAll(List.of(String.format("%02d:%02d", startHour, startMinute),
                String.format("%02d:%02d", endHour, endMinute))));
        time.findViewById(R.id.save).performClick();
        Host.returnResult(time, talk, asked);
    }

    /** Answers the dialog shown last: types the text (when it asks for one) and confirms. */
    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null text confirms with the neutral button, as the hint dialogs need; otherwise the
        // dialog's view is taken as the EditText and confirmed with the positive button.
        if (text == null) {
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        } else {
            ((EditText) shadowOf(d).getView()).setText(text);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Settling 200 ms lets the click's effects run before the next step.
        Host.settle(200);
    }

    private static void pick(int hour, int minute) {
        // The cast needs the latest dialog to be a time picker, so pick must follow a click that
        // opens one.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The talk as the server's program has it (WSEvent.getProgram): "title|speakers@start-end", "" when gone. */
    private static String serverTalk(int id) {
        // The listener stores the answer in a one-element array, which the anonymous class can
        // write though the local is final; it is polled for up to 20000 ms.
        final Object[] got = new Object[1];
        WSEvent.getProgram(RuntimeEnvironment.getApplication(), 321, -1, null, false, new ArrayList<>(), new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                got[0] = response;
            }
        });
        assertTrue(Host.settleUntil(20000, () -> got[0] != null));
        // Times use 24-hour HH:mm, matching the strings the tests build.
        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
        // The answer maps each day to its talks; every day is searched for the id.
        for (List<WSMap._Data_program> day : ((Map<String, List<WSMap._Data_program>>) got[0]).values())
            for (WSMap._Data_program t : day)
                if (t.id == id)
                    return t.title + "|" + t.getSpeakerName() + "@" + hm.format(t.startEvent) + "-" + hm.format(t.endEvent);
        return "";
    }
}
