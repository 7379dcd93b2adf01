/*
 * Checks that a note stored through NotesDataSource comes back only for the user and event it was
 * added under, with its local id kept.
 */
package com.caldarel.access.database;

import static org.junit.Assert.assertEquals;

import com.caldarel.access.services.WSNotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesDataSourceTest {

    @Test
    public void storesANoteOfflineAndReadsItBackForItsUserAndEvent() {
        NotesDataSource ds = new NotesDataSource(RuntimeEnvironment.getApplication()).open();
        WSNotes._Data note = new WSNotes._Data();
        note.title = "Keynote";
        note.note = "Ask about the slides";
        // add(7, 42, note) stores the note under user 7 and event 42 and returns the local id that
        // the reads below must carry as iid.
        int iid = ds.add(7, 42, note);

        List<WSNotes._Data> mine = ds.get(7, 42);
        assertEquals(1, mine.size());
        assertEquals("Keynote", mine.get(0).title);
        assertEquals(iid, mine.get(0).iid);
        // The server id stays -1 because the note has only been stored locally.
        assertEquals(-1, mine.get(0).id);
        // The same user's event 43 yields nothing, while getTBS(7), keyed by the user alone, finds
        // the single note.
        assertEquals(0, ds.get(7, 43).size());
        assertEquals(1, ds.getTBS(7).size());
        ds.close();
    }
}
