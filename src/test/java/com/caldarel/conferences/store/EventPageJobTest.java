/*
 * Drives StoreItemActivity against a started test back end: each test opens the page with an event
 * taken from the catalogue listing, waits for its info container, then clicks through the open
 * button, the code dialog or the owner's edit controls. The static helpers share no state of their
 * own; they lean on Host to start activities, settle the looper and hand back started intents, and
 * on ShadowAlertDialog for the latest dialog. Outcomes are checked on screen and by asking the
 * server again through WSMap, so Backend must be started before open, listed or bought is called.
 */
package com.caldarel.conferences.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.ConferenceHomeActivity;
import com.caldarel.conferences.LocationPickerActivity_;
import com.caldarel.conferences.R;
import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Path;

/** An event's page (StoreItemActivity), unlocking it (the purchase check stays in force), the owner's edit mode. */
@RunWith(RobolectricTestRunner.class)
public class EventPageJobTest {

    /** The event as the catalogue's list hands it to the page. */
    static WSMap._Data listed(int id) {
        // Fetches the whole conference catalogue synchronously through Host.reply and picks the
        // entry with the wanted id, so the page gets the same object the listing would put in its
        // intent extra.
        for (WSMap._Data d : (WSMap._Data[]) Host.reply(l -> WSMap.getMapsFUTURE(RuntimeEnvironment.getApplication(), WSMap.CATEGORY.CONFERENCE, l)))
            if (d.id == id)
                return d;
        // Fails the test instead of returning null when the seed lacks the event, so a missing
        // fixture shows here rather than as a crash inside the activity.
        throw new AssertionError("not listed: " + id);
    }

    static StoreItemActivity open(Intent intent) {
        StoreItemActivity page = Host.start(StoreItemActivity.class, intent);
        // Waits up to 20 seconds for the details to load; the assertion fails the test if the
        // container never becomes visible.
        assertTrue(Host.settleUntil(20000, () -> page.findViewById(R.id.mapInfoContainer).getVisibility() == View.VISIBLE));
        return page;
    }

    static StoreItemActivity open(int id) {
        return open(new Intent().putExtra("BUNDLE_ITEM_DETAILS", listed(id)));
    }

    static void clickOpen(StoreItemActivity page) {
        // What the open button leads to (login screen, code dialog, message or hub) depends on
        // login state and the event's flags, so callers inspect the result after the two-second
        // settle.
        page.findViewById(R.id.downloadButtonxxx).performClick();
        Host.settle(2000);
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown yet, which the free-event test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // A short settle lets the button's listener and any request it starts run before the
        // caller checks.
        Host.settle(300);
    }

    static boolean bought(int id) {
        LoginServiceImpl me = LoginAux.getLoginService(RuntimeEnvironment.getApplication());
        // Asks the server, as the logged-in user with that user's token, whether the event is
        // owned and keeps only the bought flag, so someone must be logged in first.
        return ((WSMap._Data_bought) Host.reply(l -> WSMap.isMapBought(RuntimeEnvironment.getApplication(), id, me.getUserId(), me.getToken(), l))).bought;
    }

    /** The seed plus a validation code for 321, a free event (322) and one its organizer has not made available (323). */
    static Path events() throws IOException {
        // Fields both added events share: owner, publication, category and a start twenty days
        // ahead; only the validation flags and titles differ.
        String common = "userID: 1002, published: true, category: 'Conference', categoryFilter: 'Business', startDate: 'today+20 18:00', endDate: 'today+20 21:00', ";
        // Extends the catalogue test's seed: 322 needs no validation, 323 needs it but is not
        // validated, and the last locked-event test tells them apart by what the open button
        // shows.
        return CatalogueJobTest.seedWith("{codes: [{mapID: 321, code: 'SUMMIT-PASS'}], events: ["
                + "{id: 322, " + common + "requireValidation: false, validated: true, title: 'Open Meetup'},"
                + "{id: 323, " + common + "requireValidation: true, validated: false, title: 'Draft Festival'}]}");
    }

    @Test
    public void pageShowsTheEventAndSendsALoggedOutUserToLogIn() {
        Backend.start();
        StoreItemActivity page = open(321);
        // Some content arrives after the info container is visible, so these two texts are awaited
        // before the rest are checked in one pass.
        assertTrue(Host.settleUntil(10000, () -> CatalogueJobTest.shows(page, "Maria Lopes") && CatalogueJobTest.shows(page, "The program of the summit is out!")));
        for (String text : new String[]{"Sample Events Summit", "#android", "Lisbon Congress Centre", "Praca das Industrias 1, 1300-307 Lisbon",
                "The Sample Events Summit brings app makers together for two days of talks and meetings.", "Cloud Harbour", "Website"})
            assertTrue(text, CatalogueJobTest.shows(page, text));

        // Each button starts a view intent that Host records; nextStarted returns them in order.
        page.findViewById(R.id.normalTicketButton).performClick();
        assertEquals("https://events.example/summit/register", Host.nextStarted().getDataString());
        page.findViewById(R.id.directionsButtoin).performClick();
        // Only the prefix is compared: the directions link begins with the venue's coordinates at
        // six decimals.
        assertTrue(Host.nextStarted().getDataString().startsWith("http://maps.google.com/maps?daddr=38.736900,-9.142700"));

        // With nobody logged in the open button sends the user to the splash with the
        // login-and-return flag instead of asking for a code.
        clickOpen(page);
        Intent login = Host.nextStarted();
        assertEquals(SplashScreenActivity_.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", false));
    }

    @Test
    public void lockedEventRefusesAWrongCodeAndTakesARequestForOne() {
        Backend.start();
        // Logged in as a user who has not bought 321, so opening it asks for a validation code.
        Host.login("carla", "carla-pass-3");
        StoreItemActivity page = open(321);
        clickOpen(page);
        AlertDialog ask = dialog();
        assertEquals("Enter the validation code", shadowOf(ask).getTitle().toString());
        ((EditText) ask.findViewById(R.id.code)).setText("WRONG");
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // Extra settle for the server's check of the typed code.
        Host.settle(2000);
        assertTrue(CatalogueJobTest.shows(page, "Invalid code"));
        // A wrong code starts nothing and leaves no purchase on the server.
        assertNull(Host.nextStarted());
        assertFalse(bought(321));

        clickOpen(page);
        // Reopens the dialog and uses its request button, which asks for a code instead of
        // checking one.
        dialog().findViewById(R.id.requestCodeButton).performClick();
        Host.settle(2000);
        assertEquals("Your request will be analized", shadowOf(dialog()).getMessage().toString());
        // The request's answer comes as a dialog message, not a toast.
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
    }

    @Test
    public void theRightCodeUnlocksTheEventAndOpensTheHub() throws Exception {
        // The extended seed holds the code that unlocks 321.
        Backend.start(events());
        Host.login("carla", "carla-pass-3");
        StoreItemActivity page = open(321);
        clickOpen(page);
        ((EditText) dialog().findViewById(R.id.code)).setText("SUMMIT-PASS");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Awaits the hub instead of settling a fixed time, since unlocking makes a server round
        // trip first.
        Intent hub = Host.awaitStarted(10000);
        assertEquals(ConferenceHomeActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(321, ((WSMap._Data) hub.getSerializableExtra("BUNDLE_ITEM_DETAILS")).id);
        // The flag tells the hub that the bought state has just changed; the purchase is then
        // confirmed on the server.
        assertTrue(hub.getBooleanExtra("BUNDLE_MUST_UPDATE_BOUGHT", false));
        assertTrue(bought(321));
    }

    @Test
    public void freeAndNotYetAvailableEventsStayLocked() throws Exception {
        Backend.start(events());
        Host.login("carla", "carla-pass-3");
        StoreItemActivity free = open(322);
        clickOpen(free);
        // no code asked: the empty code is checked, and the server's default answer is "not paid"
        assertNull(dialog());
        // The free event shows the same Invalid code text as a wrong code and starts nothing.
        assertTrue(CatalogueJobTest.shows(free, "Invalid code"));
        assertNull(Host.nextStarted());

        StoreItemActivity draft = open(323);
        clickOpen(draft);
        // An event that needs validation and is not validated answers with a message and starts
        // nothing.
        assertEquals("This service was not yet made available by the conference's organizer.", shadowOf(dialog()).getMessage().toString());
        assertNull(Host.nextStarted());
    }

    @Test
    public void ownerEditsTitleDescriptionPublicationAndPlace() throws Exception {
        Backend.start(CatalogueJobTest.seedWith("{}"));
        Host.login("ana", "ana-pass-1");
        // Logged in as the event's owner; BUNDLE_EDITING opens the page in edit mode, which first
        // shows a hint dialog that must be dismissed.
        StoreItemActivity page = open(new Intent().putExtra("BUNDLE_ITEM_DETAILS", listed(321)).putExtra("BUNDLE_EDITING", true));
        assertEquals("Touch any item to change it.", shadowOf(dialog()).getMessage().toString());
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        View decor = page.getWindow().getDecorView();
        // Title and subtitle are found by the text they show, the description by id; each click
        // opens an input dialog whose text is replaced and confirmed, in the same order as values.
        View[] fields = {Host.shownText(decor, "Sample Events Summit"), Host.shownText(decor, "Two days of talks on mobile apps, realtime back ends and the cloud."),
                page.findViewById(R.id.descr)};
        String[] values = {"Summit 2.0", "Apps, back ends, cloud", "Two days, four talks."};
        for (int i = 0; i < fields.length; i++) {
            fields[i].performClick();
            Host.editText(dialog().getWindow().getDecorView()).setText(values[i]);
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
        }
        // Toggles publication, which the final check expects to read false.
        page.findViewById(R.id.publishedSwitch).performClick();
        page.findViewById(R.id.locationContainer).performClick();
        // The place is chosen in LocationPickerActivity, started for a result; the test runs that
        // activity itself, types a place and passes its result back to the page by hand.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity picker = Host.start(LocationPickerActivity_.class, pick);
        ((EditText) picker.findViewById(R.id.location_text)).setText("Porto");
        picker.findViewById(R.id.check_location).performClick();
        assertTrue(Host.settleUntil(10000, picker::isFinishing));
        Host.returnResult(picker, page, pick);
        // The picked place's name shows on the page before saving.
        assertTrue(CatalogueJobTest.shows(page, "Porto Congress Hall"));

        page.findViewById(R.id.saveEditButton).performClick();
        Host.settle(3000);
        // Saving reports RESULTCODE_MAP_EDITED to the opener; the server copy is then read back to
        // check every edited field.
        assertEquals(StoreItemActivity.RESULTCODE_MAP_EDITED, shadowOf(page).getResultCode());
        WSMap._Data now = (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(RuntimeEnvironment.getApplication(), 321, l));
        assertEquals("Summit 2.0", now.title);
        assertEquals("Apps, back ends, cloud", now.description);
        assertFalse(now.published);
        assertEquals("Two days, four talks.", now.findAttributeForType(WSMap.ATTRS.about).value);
        assertEquals("Porto Congress Hall", now.findAttributeForType(WSMap.ATTRS.locationName).value);
        // Latitude of the picked place, matched within 1e-6.
        assertEquals(41.1579, now.latitude, 1e-6);
    }
}
