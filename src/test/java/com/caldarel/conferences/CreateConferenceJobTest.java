/*
 * Walks CreateConferenceActivity from sign-up to the new event's hub, then reads the event back
 * from the server to check what the wizard sent. Each step's form is reached through the fragment
 * tag of that step. Child screens such as the image chooser, the gallery and the location picker
 * are either started by hand with Host.start or answered with receiveResult. Results go back into
 * the wizard through Host.returnResult. A second test starts logged in, so the wizard skips
 * sign-up, and checks that an empty title keeps the form on step 2 with an error and nothing
 * started. The static helpers are package-visible.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.camera.ImageTypeChooserActivity;
import com.caldarel.conferences.store.CatalogueJobTest;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** Creating an event with CreateConferenceActivity, from signing up to the new event's hub. */
@RunWith(RobolectricTestRunner.class)
public class CreateConferenceJobTest {

    /**
     * The cast to TextView also covers EditText fields.
     */
    static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    static View step(CreateConferenceActivity a, String tag) {
        // Throws if the step's fragment isn't added yet, so call it only once that step is shown.
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Takes the latest dialog as the picker the click opened. It sets the year, month and day,
     * confirms, and settles 200 ms so the chosen date reaches the form.
     */
    static void pickDate(View button, Calendar day) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.settle(200);
    }

    @Test
    public void newUserCreatesAnEventThatIsListedAndOpensItsHub() throws Exception {
        // The backend is seeded through CatalogueJobTest.seedWith("{}").
        Backend.start(CatalogueJobTest.seedWith("{}"));
        // Started with no intent and no login, so the wizard opens on its sign-up form.
        CreateConferenceActivity create = Host.start(CreateConferenceActivity.class, null);
        // step 1: sign up in the wizard's own form
        View login = create.findViewById(R.id.login_content_container);
        type(login, R.id.username, "eva_m");
        type(login, R.id.password, "eva-pass-5");
        type(login, R.id.conf_password, "eva-pass-5");
        type(login, R.id.email, "eva@mail.example");
        type(login, R.id.name, "Eva Martins");
        // Signing up must succeed before the wizard shows step 2, hence the wait.
        login.findViewById(R.id.login_sign_button).performClick();
        assertTrue(Host.settleUntil(10000, () -> shown(create, R.id.step2_content_container)));

        // step 2: title, description and a cover from the gallery
        View info = step(create, "cinfofragmentez");
        type(info, R.id.titleET, "Mobile Dev Day");
        type(info, R.id.description, "A day of talks on mobile apps.");
        info.findViewById(R.id.chooseCoverButton).performClick();
        // Cover choice runs in two rounds. First the wizard starts the chooser for a result, the
        // test runs the chooser and returns its answer, and only then does the wizard start the
        // gallery.
        Intent source = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity chooser = Host.start(ImageTypeChooserActivity.class, source);
        chooser.findViewById(R.id.fromGallery).performClick();
        Host.returnResult(chooser, create, source);
        Intent gallery = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A real 80×40 PNG on disk, so that the wizard has an image it can read for its preview.
        File cover = File.createTempFile("cover", ".png");
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", cover);
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        assertTrue(Host.settleUntil(10000, () -> info.findViewById(R.id.previewIndicator).getVisibility() == View.VISIBLE));
        info.findViewById(R.id.nextButton).performClick();
        // Checked without a wait: moving from step 2 to step 3 needs no server reply.
        assertTrue(shown(create, R.id.step3_content_container));

        // step 3: dates, place and protection
        View details = step(create, "cdetailsfragmentez");
        Calendar start = Calendar.getInstance();
        // The start is 40 days from today and the end one day later.
        start.add(Calendar.DATE, 40);
        pickDate(details.findViewById(R.id.chooseStartDateButton), start);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        pickDate(details.findViewById(R.id.chooseEndDateButton), end);
        details.findViewById(R.id.change_location_button).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity picker = Host.start(LocationPickerActivity_.class, pick);
        type(picker.findViewById(android.R.id.content), R.id.location_text, "Coimbra");
        picker.findViewById(R.id.check_location).performClick();
        // The picker finishes itself once its lookup of "Coimbra" is done; the result is handed
        // back only after that.
        assertTrue(Host.settleUntil(10000, picker::isFinishing));
        Host.returnResult(picker, create, pick);
        assertEquals("Coimbra University Auditorium", ((TextView) details.findViewById(R.id.venue_name)).getText().toString());
        // The protected option is what makes requireValidation true on the server.
        details.findViewById(R.id.protectedRB).performClick();
        details.findViewById(R.id.nextButton).performClick();
        assertTrue(Host.settleUntil(10000, () -> shown(create, R.id.finished_content_container)));

        while (Host.nextStarted() != null)
            ; // the chooser, gallery and picker, already followed
        create.findViewById(R.id.openAdminArea).performClick();
        // Unlike nextStarted, this waits up to 10000 ms for the hub to be started.
        Intent hub = Host.awaitStarted(10000);
        assertEquals(ConferenceHomeActivity.class.getName(), hub.getComponent().getClassName());
        WSMap._Data made = (WSMap._Data) hub.getSerializableExtra("BUNDLE_ITEM_DETAILS");
        assertEquals("Mobile Dev Day", made.title);
        assertTrue(create.isFinishing());

        // the server lists it, as its new owner's, with what the wizard sent
        WSMap._Data[] future = (WSMap._Data[]) Host.reply(l -> WSMap.getMapsFUTURE(RuntimeEnvironment.getApplication(), WSMap.CATEGORY.CONFERENCE, l));
        assertTrue(java.util.Arrays.stream(future).anyMatch(d -> d.id == made.id));
        assertEquals(LoginAux.getLoginService(create).getUserId(), made.userID);
        assertTrue(made.requireValidation);
        // The latitude comes from the picker's result and is compared within 1e-6.
        assertEquals(40.2076, made.latitude, 1e-6);
        assertEquals("Coimbra University Auditorium", made.findAttributeForType(WSMap.ATTRS.locationName).value);
        Calendar madeStart = Calendar.getInstance();
        madeStart.setTime(made.startDate);
        // Only the day of the year is compared, not the time.
        assertEquals(start.get(Calendar.DAY_OF_YEAR), madeStart.get(Calendar.DAY_OF_YEAR));
        // The cover must have been uploaded and stored under the new event's id.
        assertTrue(made.image.startsWith("https://images.example/events/" + made.id + "/cover"));
    }

    @Test
    public void anEmptyTitleIsRefusedByTheForm() {
        Backend.start();
        // Logging in first makes the wizard show its logged-in panel instead of sign-up.
        Host.login("ana", "ana-pass-1");
        CreateConferenceActivity create = Host.start(CreateConferenceActivity.class, null);
        Host.settle(500);
        assertTrue(shown(create, R.id.login_done_content_container));
        create.findViewById(R.id.logged_nextButton).performClick();
        View info = step(create, "cinfofragmentez");
        type(info, R.id.description, "A day of talks on mobile apps.");
        info.findViewById(R.id.nextButton).performClick();
        Host.settle(500);
        // The error is read from the title's TextInputLayout.
        assertEquals("This field is empty", String.valueOf(((TextInputLayout) info.findViewById(R.id.val_title)).getError()));
        assertTrue(shown(create, R.id.step2_content_container));
        assertNull(ShadowDialog.getLatestDialog());
        // The form stays on step 2, with no dialog shown and no screen started.
        assertNull(shadowOf(create).getNextStartedActivity());
    }
}
