/*
 * Drives PreviewEventActivity as the splash opens it when no event is chosen. The cases are a
 * typed id, the demo button, a scanned QR result, an id that is not a number and an id the server
 * does not know. Before each test the backend and the socket service start, any program schedule
 * still held is cleared, onboarding is marked as seen and the preview opens fresh. Each test reads
 * the chosen id back from the default preferences under previewMapID. It then opens the started
 * StoreItemActivity intent itself, as the host would.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.socket.WSService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** PreviewEventActivity, as the splash opens it when no event is chosen. */
@RunWith(RobolectricTestRunner.class)
public class PreviewEventJobTest {

    /**
     * The application context whose default preferences hold the onboarding flag and previewMapID.
     */
    private Context app;
    private Activity preview;

    @Before
    public void setUp() {
        Backend.start();
        // getInstance may return null, so that check comes before asking for the last program.
        ProgramScheduleSingleton kept = ProgramScheduleSingleton.getInstance();
        if (kept != null && kept.getLastProgram() != null)
            ProgramScheduleSingleton.clear(); // a fresh process: no program kept from an earlier test
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before the preview activity starts
        // and reads its preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP_ONBOARDING_OPENED", true).commit();
        Host.runService(new Intent(app, WSService.class)); // the splash started it
        preview = Host.start(PreviewEventActivity.class, null);
    }

    private int previewMapID() {
        // Returns -1 when no id is stored, which is what the unknown-id test expects once the page
        // has gone back.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("previewMapID", -1);
    }

    /** Opens the event page the preview asked for (it leaves itself), as the host does. */
    private Activity openedEventPage() {
        Intent next = Host.nextStarted();
        // The preview must have asked for StoreItemActivity and already be finishing; only then is
        // that same intent started, so the page gets exactly the extras the preview put in.
        assertEquals(StoreItemActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(preview.isFinishing());
        return Host.start(StoreItemActivity.class, next);
    }

    @Test
    public void opensAnEventByItsId() {
        ((TextView) preview.findViewById(R.id.map_id_input)).setText("321");
        preview.findViewById(R.id.preview_button).performClick();
        assertEquals(321, previewMapID());
        Activity page = openedEventPage();
        // Waits up to 20000 ms, because the event's name appears only after the page's server
        // answer for id 321.
        assertTrue(Host.settleUntil(20000, () -> Host.shownTexts(page).contains("Sample Events Summit")));
    }

    @Test
    public void theDemoButtonOpensTheDemoEvent() {
        preview.findViewById(R.id.preview_demo_button).performClick();
        assertEquals(321, previewMapID());
        // The demo button stores and opens the same id 321; the id is read back from the
        // BUNDLE_ITEM_DETAILS object the preview put into the page's intent.
        assertEquals(321, ((WSMap._Data) openedEventPage().getIntent().getSerializableExtra("BUNDLE_ITEM_DETAILS")).id);
    }

    /** With a scanner app on the device, its result (the event id in the QR code) opens that event. */
    @Test
    public void aScannedQrCodeOpensItsEvent() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registering the scanner activity with a DEFAULT-category filter for the SCAN action lets
        // that intent resolve on the simulated device.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);

        preview.findViewById(R.id.qrcode_scan_button).performClick();
        Intent scan = Host.nextStarted();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result goes straight back to the preview, with the id as SCAN_RESULT text and
        // QR_CODE as its format.
        shadowOf(preview).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "321").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals(321, previewMapID());
        openedEventPage();
    }

    @Test
    public void anIdThatIsNoNumberIsRefusedHere() {
        ((TextView) preview.findViewById(R.id.map_id_input)).setText("summit");
        preview.findViewById(R.id.preview_button).performClick();
        // A non-numeric id is refused on the preview itself: the latest dialog carries the
        // invalid-id message and no activity is started.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.invalid_event_id_description), shadowOf(refused).getMessage().toString());
        assertEquals(null, Host.nextStarted());
    }

    /** The event page asks the server, which knows no such event: the page says so and goes back to the preview. */
    @Test
    public void anIdTheServerDoesNotKnowLeadsBackToThePreview() {
        ((TextView) preview.findViewById(R.id.map_id_input)).setText("98765");
        preview.findViewById(R.id.preview_button).performClick();
        Activity page = openedEventPage();
        // The page's lookup answers asynchronously, so the test waits for the dialog before
        // reading it.
        assertTrue(Host.settleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.invalid_event_id_description), shadowOf(refused).getMessage().toString());
        // Confirming the dialog starts the preview again and finishes the page, and previewMapID
        // reads -1 again, so the unknown id stored when it was typed is not kept.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(200);
        assertEquals(PreviewEventActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals(-1, previewMapID());
    }
}
