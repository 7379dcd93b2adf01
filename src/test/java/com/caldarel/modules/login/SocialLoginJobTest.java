/*
 * Runs the social sign-in buttons of the login form and checks which account the back end ends up
 * logging in. Each test starts the splash as a login-and-return screen, presses a network's
 * button, waits for the splash to finish with LOGIN_CONFIRMED and reads the logged-in user back
 * from the server through the social login service. The second test first creates the account a
 * token's name leads to, so the form must ask for another username.
 */
package com.caldarel.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.caldarel.access.services.WSLogin;
import com.caldarel.access.services.WSUser;
import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.statics.login.ASNService;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

/**
 * Social login through SocialLoginFragment and the sign-in stand-in, whose tokens read
 * "token-&lt;network&gt;-&lt;uuid&gt;": the back end names a new social account after the token's first word.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginJobTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // Onboarding is marked as seen so the splash opens straight on the form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP_ONBOARDING_OPENED", true).commit();
    }

    private Activity loginForm() {
        return Host.start(SplashScreenActivity_.class, new Intent().putExtra("BUNDLE_JUST_LOGIN_AND_RETURN_PLEASE", true));
    }

    private WSUser._Data loggedUser() {
        LoginServiceImpl login = LoginAux.getLoginService(app);
        // A social login must leave an ASNService as the current login service; its user id is
        // used to fetch the account.
        assertTrue(login instanceof ASNService);
        return (WSUser._Data) Host.reply(l -> WSUser.getUser(app, login.getUserId(), l));
    }

    @Test
    public void facebookLoginMakesAnAccountAndLogsIn() {
        // Restarts the back end from the seed file named by the backend.seed property, replacing
        // the default start made in setUp.
        Backend.start(Paths.get(System.getProperty("backend.seed"))); // a fresh server: no social account yet
        Activity splash = loginForm();
        splash.findViewById(R.id.facebook_button).performClick();
        assertTrue(Host.settleUntil(20000, splash::isFinishing));
        assertEquals(LoginFragment.LOGIN_CONFIRMED, shadowOf(splash).getResultCode());
        // The new account's username is the token's first word.
        assertEquals("token", loggedUser().username);
    }

    @Test
    public void aTakenUsernameAsksForAnotherOne() {
        // the name a stand-in token gives exists (made here, or already there: code 3)
        Host.reply(l -> WSLogin.serviceLogin(app, "token-seed", LoginAux.SERVICE_TYPE.FACEBOOK, -1d, -1d, l));
        Activity splash = loginForm();
        // Another network's button now meets the taken name; the wait holds until the latest
        // dialog's view is an EditText asking for a new one.
        splash.findViewById(R.id.linkedin_button).performClick();
        assertTrue(Host.settleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message names the network that was used.
        assertEquals(app.getString(R.string.social_username_exists, "Linkedin"), shadowOf(ask).getMessage().toString());
        ((EditText) shadowOf(ask).getView()).setText("lina");
        // Confirming the typed name finishes the login under that username.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.settleUntil(20000, splash::isFinishing));
        assertEquals(LoginFragment.LOGIN_CONFIRMED, shadowOf(splash).getResultCode());
        assertEquals("lina", loggedUser().username);
    }
}
