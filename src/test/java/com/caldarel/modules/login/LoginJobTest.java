/*
 * Exercises LoginFragment inside the splash screen, started with the login-and-return flag and a
 * message as a screen needing a login would start it. The before step starts the back end, marks
 * onboarding as seen and checks that the form is visible; each test then types into fields,
 * presses the sign button and reads the outcome from the result code, the warning panel, the
 * fields' error texts or the login service. The sign button has two roles: pressed on the plain
 * login form it opens the sign-up fields, and with them open it submits the form.
 */
package com.caldarel.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.PreviewEventActivity;
import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** LoginFragment in the splash, opened as the screens that need a login open it. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Shared by all tests; set again in the before method, which JUnit runs for every test.
     */
    private Context app;
    private Activity splash;

    @Before
    public void openLoginForm() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Marks onboarding as seen before the splash starts; commit writes synchronously, so the
        // value is stored before the splash reads preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP_ONBOARDING_OPENED", true).commit();
        // as StoreItemActivity.requestLogin asks for it
        splash = Host.start(SplashScreenActivity_.class, new Intent()
                .putExtra("BUNDLE_MESSAGE", "Log in to open the event")
                .putExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", true));
        Host.settle(300);
        // Every test starts from the visible login form.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_content_container).getVisibility());
    }

    private void type(int id, String text) {
        ((TextView) splash.findViewById(id)).setText(text);
    }

    private void clickButton() {
        splash.findViewById(R.id.login_sign_button).performClick();
    }

    private String warning() {
        // Null while the warning panel is hidden, so callers can wait for a non-null value.
        return splash.findViewById(R.id.warning_container).getVisibility() == View.VISIBLE
                ? ((TextView) splash.findViewById(R.id.warning_text)).getText().toString() : null;
    }

    @Test
    public void logsInAndTheDrawerShowsTheUser() {
        type(R.id.username, "ana");
        type(R.id.password, "ana-pass-1");
        clickButton();
        // A successful login finishes the splash with LOGIN_CONFIRMED and leaves a native login
        // service holding the seeded user's id.
        assertTrue(Host.settleUntil(20000, splash::isFinishing));
        assertEquals(LoginFragment.LOGIN_CONFIRMED, shadowOf(splash).getResultCode());
        LoginServiceImpl login = LoginAux.getLoginService(app);
        assertTrue(login instanceof NativeService);
        assertEquals(1001, login.getUserId());

        // A later screen's drawer must show the logged-in user's full name and username; the
        // wait's result is not asserted, the equality check fails instead if the name never
        // arrives.
        Activity next = Host.start(PreviewEventActivity.class, null);
        TextView drawerName = next.findViewById(R.id.name);
        Host.settleUntil(20000, () -> drawerName.getText().length() > 0);
        assertEquals("Ana Silva\n(@ana)", drawerName.getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersDetail() {
        type(R.id.username, "ana");
        type(R.id.password, "not-her-password");
        clickButton();
        // The server's detail is shown in the warning panel while the splash stays open and nobody
        // is logged in.
        assertTrue(Host.settleUntil(20000, () -> warning() != null));
        assertEquals("Wrong username or password", warning());
        assertFalse(splash.isFinishing());
        assertFalse(LoginAux.isSomeoneLogged(app));
    }

    @Test
    public void emptySignUpFieldsShowTheFormsWarnings() {
        clickButton(); // opens the sign-up fields
        assertEquals(View.VISIBLE, splash.findViewById(R.id.signup_fields).getVisibility());
        // Submitting the empty sign-up form sets an error on each field's layout.
        clickButton();
        Host.settle(500);
        assertEquals("Username is too short", error(R.id.val_username));
        assertEquals("Password is too short", error(R.id.val_password));
        assertEquals("Passwords do not match", error(R.id.val_conf_password));
        assertEquals("Email is invalid", error(R.id.val_email));
        assertEquals("Name is invalid", error(R.id.val_name));
        assertFalse(splash.isFinishing());
        // Only the email is filled in; a mixed-case address clears its error, while the other
        // fields' errors are not rechecked.
        type(R.id.email, "Erin.Novak@Mail.co.example");
        clickButton();
        assertEquals(null, error(R.id.val_email));
    }

    private String error(int id) {
        CharSequence e = ((TextInputLayout) splash.findViewById(id)).getError();
        // Null when the layout shows no error.
        return e == null ? null : e.toString();
    }

    @Test
    public void signUpMakesAUserTheServerKnows() {
        // Opens the sign-up fields before filling them.
        clickButton();
        type(R.id.username, "erin_novak");
        type(R.id.password, "erin-pass-5");
        type(R.id.conf_password, "erin-pass-5");
        type(R.id.email, "erin@mail.example");
        type(R.id.name, "Erin Novak");
        clickButton();
        assertTrue(Host.settleUntil(20000, splash::isFinishing));
        assertEquals(LoginFragment.LOGIN_CONFIRMED, shadowOf(splash).getResultCode());
        int userID = LoginAux.getLoginService(app).getUserId();
        // The new account gets a positive id from the server.
        assertTrue(userID > 0);

        // Reads the account back from the server: the typed full name is stored split into first
        // and last name.
        WSUser._Data user = (WSUser._Data) Host.reply(l -> WSUser.getUser(app, userID, l));
        assertEquals("erin_novak", user.username);
        assertEquals("Erin", user.firstName);
        assertEquals("Novak", user.lastName);
    }

    @Test
    public void resetPasswordSendsTheEmailToTheServer() {
        // The forgot-password dialog's view is a single EditText; confirming it replaces the
        // latest dialog with the check-your-email message.
        splash.findViewById(R.id.forgotPasswordButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("carla@mail.example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(200);
        assertEquals(app.getString(R.string.check_your_email_a_new_password_was_sent_to_you_),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The request itself is confirmed in the server log, with the @ of the address
        // URL-encoded.
        assertTrue(Host.settleUntil(20000, () -> Host.serverLog().contains("200 GET api.eventsapp.example/resetPasswordByEmail?email=carla%40mail.example")));
    }

    /** Skip answers "skipped" to the screen that asked; with nobody logged in the form stays until Back. */
    @Test
    public void skipAnswersSkipped() {
        splash.findViewById(R.id.skipButton).performClick();
        Host.settle(500);
        // The skipped result is set at once, before the activity finishes.
        assertEquals(LoginFragment.LOGIN_SKIPPED, shadowOf(splash).getResultCode());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_content_container).getVisibility());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        assertEquals(LoginFragment.LOGIN_SKIPPED, shadowOf(splash).getResultCode());
        assertFalse(LoginAux.isSomeoneLogged(app));
    }
}
