/*
 * Exercises the profile screens against a seeded server: Profile2Activity's attribute, tags, photo
 * and password edits and its logout, the older ProfileActivity's edit mode, and
 * ChooseProfilePictureActivity. Static helpers read back what the server holds: a user's attribute
 * by type, a user's photo URL and event 321's details. They pass WSUser and WSMap calls through
 * Host.reply, so each change is checked on the server as well as on screen. openProfile seeds the
 * purchases, logs in and waits for both the user's data and the attended events before returning.
 * Activities started for a result are driven by hand: the test reads the started intent, opens or
 * answers it, then hands the result back.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSUser;
import com.caldarel.camera.ImageTypeChooserActivity;
import com.caldarel.conferences.store.CatalogueJobTest;
import com.caldarel.modules.login.ChooseProfilePictureActivity;
import com.caldarel.socket.WSService;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * The profile (Profile2Activity with its attributes, tags, photo, password, attended events and
 * logout; the older ProfileActivity; ChooseProfilePictureActivity). The tests that change a user run on a
 * fresh server with data().
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    /** The seed where bruno, carla and david bought event 321 (their attended event; the event's buyers). */
    static Path data() throws Exception {
        // Extends the catalogue seed with three purchases of event 321, one each for users 1002,
        // 1003 and 1004, so that event shows among each one's attended events.
        return CatalogueJobTest.seedWith("{purchases: [{id: 9102, mapID: 321, userID: 1002}, {id: 9103, mapID: 321, userID: 1003},"
                + " {id: 9104, mapID: 321, userID: 1004}]}");
    }

    static WSMap._Data event() {
        // Fetches event 321 from the server; openProfile and the logout test pass this object as
        // BUNDLE_ITEM_DETAILS.
        return (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(RuntimeEnvironment.getApplication(), 321, l));
    }

    /** The shown TextView (or Button) with this text. */
    static TextView text(Activity a, String text) {
        TextView t = Host.shownText(a.getWindow().getDecorView(), text);
        // The failure message lists every text shown, so a wrong label is visible in the report.
        assertNotNull("not shown: " + text + " in " + Host.shownTexts(a), t);
        return t;
    }

    /** The user's attribute of this type, as the server answers WSUser.getUserAttributes. */
    static String attr(int userID, String type) {
        // Returns the value of the first attribute whose type equals the given one exactly, so
        // "company" and "Tags" match case-sensitively; null when none matches.
        for (WSUser._UserAttributes a : (WSUser._UserAttributes[]) Host.reply(l -> WSUser.getUserAttributes(RuntimeEnvironment.getApplication(), userID, l)))
            if (type.equals(a.type))
                return a.value;
        return null;
    }

    static String photo(int userID) {
        // The upload tests compare only this URL's prefix up to the user id and a dash.
        return ((WSUser._Data) Host.reply(l -> WSUser.getUser(RuntimeEnvironment.getApplication(), userID, l))).getPhoto();
    }

    /** Answers the gallery request that the activity made with a picture (the host's part). */
    static void pickPhoto(Activity a) throws Exception {
        // Must follow the gallery request: it takes the next activity started for a result, checks
        // it is ACTION_GET_CONTENT, and answers with a file URI of the sample photo.
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PhotosJobTest.photo())));
    }

    static Profile2Activity openProfile() throws Exception {
        Backend.start(data());
        Host.login("carla", "carla-pass-3");
        // as the hub and the drawer open it: with the event
        Profile2Activity p = Host.start(Profile2Activity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event()));
        // the user's data, attributes and attended events (the third page) come from the server
        assertTrue(Host.settleUntil(15000, () -> Host.shownTexts(p).contains("Mendes Apps")
                && Host.itemView(p.findViewById(R.id.viewpager), item -> item instanceof WSMap._Data && ((WSMap._Data) item).id == 321) != null));
        // The wait above ends only when both the company text and a pager item with id 321 are
        // present, since they come in separate answers.
        return p;
    }

    @Test
    public void profileShowsTheUserAndSavesAnAttributeAndTags() throws Exception {
        Profile2Activity p = openProfile();
        assertTrue(Host.shownTexts(p).containsAll(Arrays.asList("Carla Mendes", "(@carla)", "carla@mail.example", "Mendes Apps")));

        ((View) text(p, "Mendes Apps").getParent().getParent()).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.newValue)).setText("Mendes Studio");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen changes within 2000 ms, while the server's copy of the attribute is polled
        // separately for up to 10000 ms.
        assertTrue(Host.settleUntil(2000, () -> Host.shownTexts(p).contains("Mendes Studio")));
        assertTrue(Host.settleUntil(10000, () -> "Mendes Studio".equals(attr(1003, "company"))));

        ((View) p.findViewById(R.id.tags_suggestions_layout).getParent()).performClick();
        Intent tagsIntent = shadowOf(p).getNextStartedActivityForResult().intent;
        // The tags page gets the current tags as one comma-separated string, and saving appends
        // the new tag at the end, giving "android,design,speaker" on the server.
        assertEquals("android,design", tagsIntent.getStringExtra(AddProfileTagsActivity.BUNDLE_TAGS));
        AddProfileTagsActivity tags = Host.start(AddProfileTagsActivity.class, tagsIntent);
        // The tags page loads first; typing waits until its progress bar is gone.
        assertTrue(Host.settleUntil(10000, () -> tags.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        ((EditText) tags.findViewById(R.id.tags_entry_field)).setText("speaker");
        tags.findViewById(R.id.enter_tag_button).performClick();
        tags.findViewById(R.id.saveButton).performClick();
        assertTrue(tags.isFinishing());
        // Hands the finished tags page's result to the profile for the intent the profile started.
        Host.returnResult(tags, p, tagsIntent);
        text(p, "speaker");
        assertTrue(Host.settleUntil(10000, () -> "android,design,speaker".equals(attr(1003, "Tags"))));
    }

    @Test
    public void aNewPhotoIsUploaded() throws Exception {
        Profile2Activity p = openProfile();
        text(p, "Picture").performClick();
        Intent chooserIntent = shadowOf(p).getNextStartedActivityForResult().intent;
        // The chooser's gallery choice, once returned to the profile, makes the profile start the
        // gallery request that pickPhoto answers.
        Activity chooser = Host.start(ImageTypeChooserActivity.class, chooserIntent);
        chooser.findViewById(R.id.fromGallery).performClick();
        Host.returnResult(chooser, p, chooserIntent);
        pickPhoto(p);
        assertTrue(Host.settleUntil(20000, () -> photo(1003).startsWith("https://images.example/users/1003-")));
        // After the upload the profile sets RESULT_CODE_PROFILE_PIC_CHANCHED as its own activity
        // result.
        assertEquals(Profile2Activity.RESULT_CODE_PROFILE_PIC_CHANCHED, shadowOf(p).getResultCode());
    }

    @Test
    public void aPasswordChangeNeedsTheRightOldPassword() throws Exception {
        Profile2Activity p = openProfile();
        // Each row holds the current password, the new one, its repeat and the message expected
        // next; the rows run in order on one screen, so only the last one changes the password.
        String[][] tries = {
                {"not-my-pass", "carla-pass-9", "carla-pass-9", "The current password is wrong"},
                {"carla-pass-3", "carla-pass-9", "carla-pass-8", p.getString(R.string.passords_dont_match)},
                {"carla-pass-3", "carla-pass-9", "carla-pass-9", p.getString(R.string.password_changed)}};
        for (String[] t : tries) {
            text(p, "Password").performClick();
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            // The form's view holds the three fields as its first three children, in the row's
            // order.
            ViewGroup fields = (ViewGroup) shadowOf(form).getView();
            for (int i = 0; i < 3; i++)
                ((EditText) fields.getChildAt(i)).setText(t[i]);
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for a dialog other than the form and compares its message with the row's; the
            // expected message is shown on failure.
            assertTrue(t[3], Host.settleUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != form
                    && t[3].equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        }
        // Logging in with the new password confirms the server kept the change.
        Host.login("carla", "carla-pass-9");
    }

    @Test
    public void logoutEndsTheSessionAndClosesTheSocket() throws Exception {
        Backend.start();
        Host.login("carla", "carla-pass-3");
        WSService socket = (WSService) Host.runService(new Intent(RuntimeEnvironment.getApplication(), WSService.class));
        // The socket must be connected first, so that its closed state afterwards shows it was the
        // logout that closed it.
        assertTrue(Host.settleUntil(15000, socket::isConnected));
        Profile2Activity p = Host.start(Profile2Activity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event()));
        text(p, "Logout").performClick();
        Host.settle(500);
        assertFalse(LoginAux.isSomeoneLogged(p));
        assertFalse(socket.isConnected());
        Intent next;
        // Skips every started intent up to the splash screen's; next ends as null if the splash
        // never started, which the assertion below reports.
        while ((next = Host.nextStarted()) != null && !next.getComponent().getClassName().equals(SplashScreenActivity_.class.getName()))
            ;
        assertNotNull("the splash screen opens", next);
    }

    @Test
    public void olderProfileScreenSavesTheEditedAttributes() throws Exception {
        Backend.start(data());
        Host.login("carla", "carla-pass-3");
        ProfileActivity p = Host.start(ProfileActivity.class, null);
        EditText company = p.findViewById(R.id.company_edit);
        // the attributes and the user come by two calls
        assertTrue(Host.settleUntil(10000, () -> "Mendes Apps".equals(company.getText().toString())
                && Host.shownTexts(p).contains("Carla Mendes")));
        // Clicking Edit and settling 1000 ms puts the screen into edit mode before the company
        // field is changed.
        text(p, "Edit").performClick();
        Host.settle(1000);
        assertTrue(p.isEditingProfile());
        company.setText("Mendes Labs");
        p.findViewById(R.id.saveButton).performClick();
        // Saving finishes the activity at once; the server's copy of the attribute is then polled.
        assertTrue(p.isFinishing());
        assertTrue(Host.settleUntil(10000, () -> "Mendes Labs".equals(attr(1003, "company"))));
    }

    @Test
    public void choosingAProfilePictureUploadsIt() throws Exception {
        Backend.start(data());
        Host.login("david", "david-pass-4");
        ChooseProfilePictureActivity c = Host.start(ChooseProfilePictureActivity.class, null);
        text(c, "Choose a picture").performClick();
        pickPhoto(c);
        // The save button becomes visible only after the picked photo is handled, so saving waits
        // for it.
        assertTrue(Host.settleUntil(10000, () -> c.findViewById(R.id.saveButton).getVisibility() == View.VISIBLE));
        c.findViewById(R.id.saveButton).performClick();
        assertTrue(c.isFinishing());
        // The logged-in user in this test is 1004 in the seed, so that user's photo is the one
        // polled.
        assertTrue(Host.settleUntil(20000, () -> photo(1004).startsWith("https://images.example/users/1004-")));
    }
}
