/*
 * Drives the proceedings and downloads screens as the logged-in user david, whose downloads are
 * stored under id 1004. One test downloads the proceedings file and checks the saved file, the
 * database record and the notification, then opens and removes the file in MyDownloadsActivity.
 * Another clicks a paper whose URL the server answers with 404 and expects an error notification
 * and no record. A third selects the proceedings with a checkbox in ProceedingsActivity and
 * downloads the selection. Rows are found through the adapter item they show, and the downloads
 * database is opened and closed on each read.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldarel.access.database.FilesDataSource;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSProceedings;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

/** ContentsActivity (proceedings, papers, presentations), downloads (Utils.downloadFile, FilesDataSource), MyDownloadsActivity, ProceedingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContentsJobTest {

    /**
     * Matched against an item's name; the URL then tells the presentation row from the paper row.
     */
    private static final String KEYNOTE = "Opening keynote: apps that work offline";
    private static final String PROCEEDINGS = "Summit proceedings";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Loaded once in setUp and passed to each screen under BUNDLE_ITEM_DETAILS.
     */
    private WSMap._Data event;

    @Before
    public void setUp() {
        Backend.start();
        Host.login("david", "david-pass-4");
        event = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));
    }

    @Test
    public void downloadsAProceedingThenOpensAndDeletesItInMyDownloads() throws Exception {
        ContentsActivity_ contents = Host.start(ContentsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        // The returned row is unused; the call only asserts that the program's presentations are
        // listed.
        row(contents, p -> KEYNOTE.equals(p.name) && p.url.endsWith("slides.pdf")); // the program's presentations
        row(contents, p -> PROCEEDINGS.equals(p.name)).findViewById(R.id.downloadFileButton).performClick();
        // The expected path in the public Downloads folder; the test reads and later deletes it.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "proceeding 1_Summit proceedings.txt");
        // Waits on the database record rather than the file, since the record is written once the
        // download completes.
        assertTrue(Host.settleUntil(20000, () -> downloads().size() == 1));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("Sample Events Summit - proceedings"));
        assertEquals(app.getString(R.string.saved_on), shadowOf(lastNotification()).getContentTitle());

        contents.findViewById(R.id.downloads).performClick(); // the drawer's entry
        Activity mine = Host.follow();
        ListView list = mine.findViewById(R.id.parallaxScrollView);
        assertTrue(Host.settleUntil(5000, () -> list.getAdapter().getCount() == 2)); // the header and the file
        // Builds the view for position 1 (position 0 is the header), so its buttons can be clicked
        // directly.
        View file = list.getAdapter().getView(1, null, list);
        assertEquals("Proceeding: Summit proceedings (Sample Events Summit)", ((TextView) file.findViewById(R.id.title)).getText().toString());
        // The size is shown as the file's byte count followed by " B".
        assertEquals(saved.length() + " B", ((TextView) file.findViewById(R.id.file_info)).getText().toString());

        ResolveInfo viewer = new ResolveInfo(); // a viewer of text is installed (the host's part)
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer.example";
        viewer.activityInfo.name = "viewer.example.View";
        // Registers a handler for ACTION_VIEW with this file's Uri and "text/plain", so opening
        // the file has a viewer to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(saved), "text/plain"), viewer);
        // Passes position 1 and id 0, matching the file row built above.
        list.performItemClick(file, 1, 0);
        Intent opened = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(saved.getPath(), opened.getData().getPath());

        file.findViewById(R.id.removeButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing needs the dialog's positive button; afterwards only the header remains.
        assertTrue(Host.settleUntil(5000, () -> list.getAdapter().getCount() == 1));
        assertFalse(saved.exists());
        // The file on disk and its database record must both be gone.
        assertEquals(0, downloads().size());
    }

    @Test
    public void aDownloadThatFailsIsReportedAndNotKept() {
        // the keynote's paper is a web page (articleURL), no file the server holds: it answers 404
        ContentsActivity_ contents = Host.start(ContentsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        row(contents, p -> KEYNOTE.equals(p.name) && p.url.startsWith("https://events.example/")).findViewById(R.id.downloadFileButton).performClick();
        // The last notification is checked, so a "saved" notice posted earlier in the same test
        // would not satisfy this.
        assertTrue(Host.settleUntil(20000, () -> lastNotification() != null
                && app.getString(R.string.problem_downloading_file).equals(shadowOf(lastNotification()).getContentTitle())));
        // A further 500 ms, so that any late database write would show before the check for zero.
        Host.settle(500);
        assertEquals(0, downloads().size());
    }

    @Test
    public void proceedingsActivityDownloadsTheSelectedOnes() {
        ProceedingsActivity_ proceedings = Host.start(ProceedingsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        row(proceedings, p -> PROCEEDINGS.equals(p.name)).findViewById(R.id.downloadCheckbox).performClick();
        TextView button = proceedings.findViewById(R.id.download_button_text);
        // Selecting one item sets the button text to download_selected followed by "(1)".
        assertEquals(app.getString(R.string.download_selected) + " (1)", button.getText().toString());
        proceedings.findViewById(R.id.downloadButton).performClick();
        assertTrue(Host.settleUntil(20000, () -> downloads().size() == 1));
        // The record's title joins the type, the item name and the event title.
        assertEquals("Proceeding: Summit proceedings (Sample Events Summit)", downloads().get(0).fileTitle);
    }

    /** The item's row, as the screen's list makes it. */
    private static View row(Activity activity, Predicate<WSProceedings._Data> which) {
        // A one-element array lets the polled lambda keep the row it found.
        View[] row = new View[1];
        // Matches by adapter item type and predicate; fails after 20000 ms with no match.
        assertTrue(Host.settleUntil(20000, () -> (row[0] = Host.itemView(activity.getWindow().getDecorView(),
                o -> o instanceof WSProceedings._Data && which.test((WSProceedings._Data) o))) != null));
        return row[0];
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Null when nothing has been posted yet, so callers can poll.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private List<FilesDataSource._DownloadedFile> downloads() {
        // Opened per call and closed in finally, even when the query throws.
        FilesDataSource fds = new FilesDataSource(app).open();
        try {
            return fds.getDownloadedFiles(1004);
        } finally {
            fds.close();
        }
    }
}
