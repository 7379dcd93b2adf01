/*
 * Runs the proceedings screen as bruno against the default back end. It counts the event's
 * proceedings, writes two files into external storage and picks one through FileChooser. It then
 * uploads that file and reopens the screen to remove it. proceedings() and find() read the
 * server's list directly through WSProceedings, so each step in the UI is checked against what the
 * server stores.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSProceedings;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.ralrorix.android.filechooser.FileChooser;

/** AdminProceedingsActivity picks a file (FileChooser replacement), uploads it (WSProceedings), lists and removes proceedings. */
@RunWith(RobolectricTestRunner.class)
public class AdminProceedingsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uploadsAPickedFileThenRemovesIt() throws Exception {
        Backend.start();
        NativeService bruno = Host.login("bruno", "bruno-pass-2");
        // The event object is fetched from the server for id 321 and passed to both screens.
        WSMap._Data event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));
        // The count is taken first so that the later checks are relative to whatever the back end
        // already holds.
        int before = proceedings(bruno).size();
        File storage = Environment.getExternalStorageDirectory();
        // Both files go into the directory the chooser lists, and only the .pdf is expected to be
        // offered.
        Files.write(new File(storage, "agenda.pdf").toPath(), "%PDF-1.1 agenda".getBytes("UTF-8"));
        Files.write(new File(storage, "notes.txt").toPath(), "not a proceeding".getBytes("UTF-8"));

        AdminProceedingsActivity_ admin = Host.start(AdminProceedingsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        TextView manage = admin.findViewById(R.id.p_manageTV);
        // The manage label carries the count as a string argument, so a match shows the list
        // finished loading.
        assertTrue(Host.settleUntil(20000, () -> manage.getText().toString().equals(app.getString(R.string.n_published_manage, "" + before))));

        admin.findViewById(R.id.p_selectFileButton).performClick();
        Intent toChooser = Host.nextStarted();
        FileChooser chooser = Host.start(FileChooser.class, toChooser);
        ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            shown.add((String) files.getAdapter().getItem(i));
        assertTrue(shown.toString(), shown.contains("agenda.pdf") && !shown.contains("notes.txt"));
        files.performItemClick(null, shown.indexOf("agenda.pdf"), 0);
        // returnResult delivers the chooser's pick to the admin screen for the intent that started
        // the chooser.
        Host.returnResult(chooser, admin, toChooser);
        assertEquals("agenda.pdf", ((TextView) admin.findViewById(R.id.p_filename)).getText().toString());

        EditText title = admin.findViewById(R.id.p_title);
        title.setText("Agen"); // too short: the form says so and nothing is sent
        admin.findViewById(R.id.p_send_file).performClick();
        assertEquals(app.getString(R.string.use_5_character_minimum), ((TextInputLayout) admin.findViewById(R.id.val_title)).getError().toString());
        title.setText("Agenda of the summit");
        admin.findViewById(R.id.p_send_file).performClick();
        // The screen finishing is the sign that the upload completed.
        assertTrue(Host.settleUntil(20000, admin::isFinishing));
        WSProceedings._Data uploaded = find(bruno, "Agenda of the summit");
        try (java.io.InputStream in = new java.net.URL(uploaded.url).openStream()) { // served back as sent
            assertEquals("%PDF-1.1 agenda", new String(in.readAllBytes(), "UTF-8"));
        }

        AdminProceedingsActivity_ again = Host.start(AdminProceedingsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        ListView list = again.findViewById(R.id.lv);
        // The reopened list must show one entry more than before.
        assertTrue(Host.settleUntil(20000, () -> list.getAdapter().getCount() == before + 1));
        // The remove buttons sit in the manage container, which this click makes visible.
        again.findViewById(R.id.p_manage).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.container_manage).getVisibility());
        Host.itemView(list, o -> "Agenda of the summit".equals(((WSProceedings._Data) o).name)).findViewById(R.id.removeButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row leaves the local list within 300 ms, before the server is polled for the
        // removal.
        Host.settle(300);
        assertEquals(before, list.getAdapter().getCount());
        assertTrue(Host.settleUntil(20000, () -> find(bruno, "Agenda of the summit") == null));
    }

    /**
     * Blocks in Host.reply until WSProceedings.get answers for event 321, then wraps the returned
     * array as a list.
     */
    private List<WSProceedings._Data> proceedings(NativeService user) {
        return Arrays.asList((WSProceedings._Data[]) Host.reply(l -> WSProceedings.get(app, user, 321, l)));
    }

    /**
     * Linear search by exact name; it returns null when no proceeding has that name, which the
     * removal check relies on.
     */
    private WSProceedings._Data find(NativeService user, String name) {
        for (WSProceedings._Data p : proceedings(user))
            if (name.equals(p.name))
                return p;
        return null;
    }
}
