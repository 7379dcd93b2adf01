/*
 * Tests where SplashScreenActivity sends the user at launch: onboarding on first run, a saved
 * preview event, app links, falling back to the catalogue, and the relaunch after a crash. Each
 * test starts the backend first. It then steers the routing through default shared preferences
 * (the onboarding flag and the saved preview map id) or through the launch intent. Finally it
 * takes the next started intent from Host.awaitStarted and checks its target class and the event
 * in BUNDLE_ITEM_DETAILS.
 */
package com.caldarel.conferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.store.StoreItemActivity;
import com.caldarel.conferences.store.StoreMainActivity;
import com.caldarel.socket.WSService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

/** The launcher's routing (SplashScreenActivity). */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingJobTest {

    /**
     * The application context whose default shared preferences steer the routing.
     */
    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Marks onboarding as seen so the splash skips it; the first-run test leaves the flag unset.
     */
    private void onboarded() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP_ONBOARDING_OPENED", true).commit();
    }

    private static WSMap._Data eventOf(Intent i) {
        // The event travels as a Serializable extra under BUNDLE_ITEM_DETAILS.
        return (WSMap._Data) i.getSerializableExtra("BUNDLE_ITEM_DETAILS");
    }

    @Test
    public void firstRunShowsBothOnboardingPagesThenThePreviewScreen() {
        Activity splash = Host.start(SplashScreenActivity_.class, null);
        // With no preferences set, the first activity started is onboarding.
        Intent onboarding = Host.awaitStarted(5000);
        assertEquals(OnBoardingScreenActivity.class.getName(), onboarding.getComponent().getClassName());
        assertTrue("clock offset from the server", PreferenceManager.getDefaultSharedPreferences(app).contains("SP_SERVER_OFFSET"));
        // The splash also starts WSService, and here it is the next started service.
        assertEquals(WSService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Activity board = Host.start(OnBoardingScreenActivity.class, onboarding);
        ViewPager pager = board.findViewById(R.id.viewpager);
        // "Next" on the first page moves the pager to page 1; on the last page it finishes the
        // activity.
        pager.getChildAt(0).findViewById(R.id.nextButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(1).findViewById(R.id.nextButton).performClick();
        assertTrue(board.isFinishing());

        // The onboarding result is handed back to the splash, which only then routes on to the
        // preview screen.
        Host.returnResult(board, splash, onboarding);
        Intent next = Host.awaitStarted(3000);
        assertEquals(PreviewEventActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSavedPreviewEventOpensItsPage() {
        onboarded();
        // A saved preview map id makes the splash open that event's page instead of the catalogue.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("previewMapID", 321).commit();
        Host.start(SplashScreenActivity_.class, null);
        Intent next = Host.awaitStarted(20000);
        assertEquals(StoreItemActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sample Events Summit", eventOf(next).title);
    }

    @Test
    public void aSavedPreviewEventThatCanNotLoadFallsBackToTheCatalogue() {
        onboarded();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("previewMapID", 321).commit();
        // With the backend stopped, the saved event cannot load, so the splash opens the catalogue
        // instead.
        Backend.stop();
        Host.start(SplashScreenActivity_.class, null);
        Intent next = Host.awaitStarted(20000);
        assertEquals(StoreMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void appLinksOpenTheirEvent() {
        onboarded();
        // Both link forms must resolve to event 321; each link doubles as the assertion message.
        for (String link : new String[] {"https://conferences.example/confDesc?mapID=321", "https://conferences.example/c/summit"}) {
            Host.start(SplashScreenActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Intent next = Host.awaitStarted(20000);
            assertEquals(link, StoreItemActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(link, 321, eventOf(next).id);
        }
    }

    @Test
    public void aLinkToAnUnknownEventOpensTheCatalogue() {
        onboarded();
        // A link whose event the server does not know leads to the catalogue.
        Host.start(SplashScreenActivity_.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://conferences.example/c/no-such-event")));
        Intent next = Host.awaitStarted(20000);
        assertEquals(StoreMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A crash on an event's page: the handler schedules the splash, which reports the crash and reopens the page. */
    @Test
    public void aCrashRelaunchReportsAndReopensTheScreen() {
        onboarded();
        Host.login("ana", "ana-pass-1");
        WSMap._Data event = new WSMap._Data();
        event.id = 321;
        Host.start(PreviewEventActivity.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));

        SecurityManager old = System.getSecurityManager();
        // This replacement allows every permission and throws only on exit, so the handler's
        // process exit becomes an exception the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The default handler is called directly with a made-up crash, as if a thread had
            // died.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            // the handler ends the process here
        } finally {
            // The old manager is put back even if the handler throws something else.
            System.setSecurityManager(old);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The relaunch intent is read back from the PendingIntent of the next scheduled alarm.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashScreenActivity.ACTION_RESTART, relaunch.getAction());

        // Reports are counted before the relaunch, so only reports sent after it make the count
        // grow.
        int reports = reports();
        Activity splash = Host.start(SplashScreenActivity_.class, relaunch);
        Intent next = Host.awaitStarted(20000);
        assertEquals(PreviewEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(321, eventOf(next).id);
        assertTrue("the crash report reached the server", Host.settleUntil(20000, () -> reports() > reports));
        assertTrue(splash.isFinishing());
    }

    /** Crash reports the back end took. */
    private static int reports() {
        // Splitting with limit -1 keeps trailing empty strings, so a log that ends in a match
        // still counts it. For example, "xAyA" split on "A" gives three pieces, which means two
        // matches.
        return Host.serverLog().split("200 POST ws.eventhub.example/androidReport", -1).length - 1;
    }
}
