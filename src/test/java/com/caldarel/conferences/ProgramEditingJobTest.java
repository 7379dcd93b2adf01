package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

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
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Job 8: program editing by an event admin. ProgramActivity keeps its admin area switched off (showAdminArea is
 * always false), so nothing opens TalkDetailsActivity for a result: it is opened here with the extras that admin
 * header gives, and its result handed to ProgramActivity.onActivityResult, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramEditingJobTest {

    private static final int REQUESTCODE_CREATE_EDIT_NEW = 2329; // ProgramActivity's
    private static final String TITLE = "Offline maps in practice";

    @Before
    public void fresh() {
        ProgramScheduleSingleton.clear();
    }

    @Test
    public void theOwnerAddsATalkThenRenamesItThenDeletesIt() throws Exception {
        Backend.start(ProgramJobTest.freshData());
        Host.login("ana", "ana-pass-1");
        WSMap._Data event = ProgramJobTest.event(321);
        ProgramActivity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertTrue(Host.settleUntil(20000, () -> ProgramJobTest.titles(program).size() == 4));
        program.findViewById(R.id.addProgramEntryV).performClick();
        assertEquals(CreateProgramEntry_.class.getName(), Host.nextStarted().getComponent().getClassName());

        Date day = ProgramScheduleSingleton.getInstance().findItem(5001).startEvent; // the keynote's day, a tab of the program
        Activity talk = Host.start(TalkDetailsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event)
                .putExtra("BUNDLE_SHOW_EMPTY", true).putExtra("BUNDLE_NEW_DATE", day));
        answer(null); // "Touch any item to change it."
        talk.findViewById(R.id.saveEditButton).performClick();
        assertEquals(talk.getString(R.string.title_mandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(talk.isFinishing());

        talk.findViewById(R.id.talkName).performClick();
        answer(TITLE);
        talk.findViewById(R.id.time).performClick();
        Intent asked = Host.nextStarted();
        Activity time = Host.start(TalkTimeSelectorActivity_.class, asked);
        time.findViewById(R.id.startTime).performClick();
        pick(15, 0);
        time.findViewById(R.id.endTime).performClick();
        pick(15, 45);
        assertTrue(Host.shownTexts(time).containsAll(List.of("15:00", "15:45")));
        time.findViewById(R.id.save).performClick();
        shadowOf(talk).receiveResult(asked, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());

        talk.findViewById(R.id.speakersContainer).performClick();
        asked = Host.nextStarted();
        Activity speakers = Host.start(SelectSpeakersActivity_.class, asked);
        speakers.findViewById(R.id.addNewSpeaker).performClick();
        ViewGroup rows = speakers.findViewById(R.id.container);
        ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.speakerName)).setText("Ines Duarte");
        speakers.findViewById(R.id.save).performClick();
        shadowOf(talk).receiveResult(asked, shadowOf(speakers).getResultCode(), shadowOf(speakers).getResultIntent());
        assertTrue(Host.shownTexts(talk).containsAll(List.of(TITLE, "Ines Duarte")));

        WSMap._Data_program added = save(program, talk);
        assertTrue(ProgramJobTest.titles(program).contains(TITLE));
        assertTrue(Host.settleUntil(20000, () -> added.id > 0));
        assertEquals(TITLE + "|Ines Duarte@15:00-15:45", serverTalk(added.id));

        talk = edit(event, added);
        talk.findViewById(R.id.talkName).performClick();
        answer("Offline maps, revisited");
        save(program, talk);
        assertTrue(Host.settleUntil(20000, () -> serverTalk(added.id).startsWith("Offline maps, revisited|")));

        talk = edit(event, added);
        talk.findViewById(R.id.removeTalkButton).performClick();
        talk.findViewById(R.id.removeTalkConfirmed).performClick();
        program.onActivityResult(REQUESTCODE_CREATE_EDIT_NEW, shadowOf(talk).getResultCode(), shadowOf(talk).getResultIntent());
        assertFalse(ProgramJobTest.titles(program).contains("Offline maps, revisited"));
        assertTrue(Host.settleUntil(20000, () -> serverTalk(added.id).isEmpty()));
    }

    @Test
    public void anAttendeeCannotChangeATalk() throws Exception {
        Backend.start(ProgramJobTest.freshData());
        Host.login("carla", "carla-pass-3");
        WSMap._Data event = ProgramJobTest.event(321);
        ProgramActivity program = Host.start(ProgramActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        assertTrue(Host.settleUntil(20000, () -> ProgramJobTest.titles(program).size() == 4));
        WSMap._Data_program closing = ProgramScheduleSingleton.getInstance().findItem(5004);
        Activity talk = edit(event, closing);
        talk.findViewById(R.id.talkName).performClick();
        answer("Not my talk");
        save(program, talk);
        String sorry = talk.getString(R.string.sorry_problem_saving_entry_try_again_later_);
        assertTrue(Host.settleUntil(20000, () -> sorry.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(serverTalk(closing.id).startsWith(ProgramJobTest.CLOSING + "|"));
    }

    /** The talk's details (as SpeakersActivity opens them) in edit mode. */
    private static Activity edit(WSMap._Data event, WSMap._Data_program talk) {
        Activity a = Host.start(TalkDetailsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event).putExtra("BUNDLE_TALK", talk));
        a.findViewById(R.id.editButton).performClick();
        answer(null);
        return a;
    }

    /** Saves the edit (TalkDetailsActivity) and hands the result to the program; returns the talk it saved. */
    private static WSMap._Data_program save(ProgramActivity program, Activity talk) {
        talk.findViewById(R.id.saveEditButton).performClick();
        assertTrue(talk.isFinishing());
        Intent data = shadowOf(talk).getResultIntent();
        program.onActivityResult(REQUESTCODE_CREATE_EDIT_NEW, shadowOf(talk).getResultCode(), data);
        return (WSMap._Data_program) data.getSerializableExtra("BUNDLE_TALK");
    }

    /** Answers the dialog shown last: types the text (when it asks for one) and confirms. */
    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (text == null) {
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        } else {
            ((EditText) shadowOf(d).getView()).setText(text);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Host.settle(200);
    }

    private static void pick(int hour, int minute) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TimePickerDialog) d).updateTime(hour, minute);
        ((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The talk as the server's program has it (WSEvent.getProgram): "title|speakers@start-end", "" when gone. */
    private static String serverTalk(int id) {
        final Object[] got = new Object[1];
        WSEvent.getProgram(RuntimeEnvironment.getApplication(), 321, -1, null, false, new ArrayList<>(), new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                got[0] = response;
            }
        });
        assertTrue(Host.settleUntil(20000, () -> got[0] != null));
        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
        for (List<WSMap._Data_program> day : ((Map<String, List<WSMap._Data_program>>) got[0]).values())
            for (WSMap._Data_program t : day)
                if (t.id == id)
                    return t.title + "|" + t.getSpeakerName() + "@" + hm.format(t.startEvent) + "-" + hm.format(t.endEvent);
        return "";
    }
}
