package com.caldarel.access.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

import com.caldarel.access.services.UnsentDataHandler;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.camera.ImageTypeChooserActivity;
import com.caldarel.camera.PictureDetailsActivity;
import com.caldarel.conferences.R;
import com.caldarel.conferences.RestartUncaughtException;
import com.caldarel.conferences.SplashScreenActivity;
import com.caldarel.conferences.SplashScreenActivity_;
import com.caldarel.conferences.TalkDetailsActivity_;
import com.caldarel.conferences.TimelineActivity_;
import com.caldarel.socket.WSService;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.NativeService;
import com.caldarel.testsupport.Backend;
import com.caldarel.testsupport.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** The unsent-data queue, both network listeners, an expired login and a crash. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NetworkInfo online;

    @After
    public void end() {
        if (online != null)
            network(true);
        UnsentDataHandler.stop(app);
        Host.runStartedServices();
        Host.endServices();
    }

    /** The device's network goes away or comes back: the system's connectivity broadcast. */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online == null)
            online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(up ? online : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(200);
    }

    private WSMap._Data event() {
        return (WSMap._Data) Host.reply(l -> WSMap.getMapDetails(app, 321, l));
    }

    private List<TBSDataSource._Data_picture> queued(int userID) {
        TBSDataSource tbs = new TBSDataSource(app).open();
        try {
            return tbs.getPicturesTBS(userID);
        } finally {
            tbs.close();
        }
    }

    private WSGuidemarks._Data picture(String description) {
        for (WSGuidemarks._Data p : (WSGuidemarks._Data[]) Host.reply(l -> WSGuidemarks.getGuideMarksMapType(app, 321, "Image", 0, 30, l)))
            if (description.equals(p.description))
                return p;
        return null;
    }

    @Test
    public void aPhotoTakenOfflineStaysQueuedUntilTheNetworkIsBack() throws Exception {
        Backend.start();
        // david's session, with the token the seed keeps (it outlives a restart of the back end)
        ((NativeService) LoginAux.loginUsing(LoginAux.SERVICE_TYPE.NATIVE, app)).setData(1004, "seed-token-david", 2592000);
        Activity talk = Host.start(TalkDetailsActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event()).putExtra("BUNDLE_TALK_ID", 5004));
        assertTrue(Host.settleUntil(20000, () -> Host.shownTexts(talk).contains("Closing keynote: the next ten years")));

        // offline: the queue's timer is stopped; the back end is out of reach
        network(false);
        assertEquals(UnsentDataManager.ACTION_INTERNET_OFF, shadowOf(app).peekNextStartedService().getAction());
        Host.runStartedServices();
        Backend.stop();

        // the talk page's camera: the picture is queued, and a run now fails to send it
        Host.shownText(talk.getWindow().getDecorView(), "Take a picture").performClick();
        Intent chooserIntent = Host.nextStarted();
        Activity chooser = Host.start(ImageTypeChooserActivity.class, chooserIntent);
        chooser.findViewById(R.id.fromCamera).performClick();
        Host.returnResult(chooser, talk, chooserIntent);
        Intent camera = Host.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        BufferedImage shot = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        shot.setRGB(10, 10, 0xFF8800);
        ImageIO.write(shot, "jpg", new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(talk).receiveResult(camera, Activity.RESULT_OK, null);
        Intent detailsIntent = Host.awaitStarted(30000);
        assertEquals(5004, detailsIntent.getIntExtra(PictureDetailsActivity.BUNDLE_MAP_POINT_ID, -1));
        Activity details = Host.start(PictureDetailsActivity.class, detailsIntent);
        ((EditText) details.findViewById(R.id.commentET)).setText("Stage of the closing keynote");
        details.findViewById(R.id.postButton).performClick();
        assertTrue(Host.settleUntil(10000, () -> shadowOf(app).peekNextStartedService() != null));
        Host.runStartedServices();
        assertTrue(Host.settleUntil(60000, () -> ShadowLog.getLogsForTag("UnsentDataHandler").stream().anyMatch(l -> l.msg.startsWith("pass finished"))));
        assertEquals("Stage of the closing keynote", queued(1004).get(0).comment);

        // back online: the socket service starts again and the periodic run sends the picture
        Backend.start();
        network(true);
        WSService socket = null;
        for (android.app.Service s : Host.runStartedServices())
            if (s instanceof WSService)
                socket = (WSService) s;
        assertNotNull(socket);
        assertTrue(Host.settleUntil(20000, socket::isConnected));
        assertTrue(Host.settleUntil(60000, () -> queued(1004).isEmpty()));
        WSGuidemarks._Data sent = picture("Stage of the closing keynote");
        assertEquals(5004, sent.mapPointID);
        assertEquals(1004, sent.userID);
    }

    @Test
    public void anExpiredLoginLogsOutAndOpensTheSplash() throws Exception {
        // a fresh process: NativeService keeps its instance, with the Application it broadcasts through, in a
        // static field that would still hold an earlier test's Application
        java.lang.reflect.Field instance = NativeService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Backend.start();
        Host.login("carla", "carla-pass-3");
        WSMap._Data event = event();
        // the session has expired (its 30 days are over)
        NativeService session = (NativeService) LoginAux.getLoginService(app);
        session.setData(session.getUserId(), session.getToken(), 0);
        Host.start(TimelineActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        Intent splash = Host.awaitStarted(10000);
        assertEquals(SplashScreenActivity_.class.getName(), splash.getComponent().getClassName());
        assertFalse(LoginAux.isSomeoneLogged(app));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WSService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Stands in for the process's end: records the status System.exit was called with, instead of exiting. */
    private static final class NoExit extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(java.security.Permission perm) {
        }
    }

    /** A crash on the screen shown: the handler the drawer screens install, with the process's end stood in for. */
    @SuppressWarnings("removal")
    private void crash(String message) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof RestartUncaughtException);
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException(message));
        } catch (SecurityException exited) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(2), noExit.status);
    }

    /** What the alarm the handler set (the relaunch after the process ended) will start. */
    private Intent relaunch() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void aSecondCrashRightAfterARestartIsOnlyReported() throws Exception {
        Backend.start();
        Host.login("carla", "carla-pass-3");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SP_ONBOARDING_OPENED", true).commit();
        WSMap._Data event = event();
        Host.start(TimelineActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        crash("timeline broke");
        assertEquals(SplashScreenActivity.ACTION_RESTART, relaunch().getAction());

        // the timeline is back, and crashes again before it has been up for 5 s: no restart loop, only the report
        Host.start(TimelineActivity_.class, new Intent().putExtra("BUNDLE_ITEM_DETAILS", event));
        crash("timeline broke again");
        Intent report = relaunch();
        assertNull(report.getAction());
        Host.start(SplashScreenActivity_.class, report);
        assertTrue(Host.settleUntil(20000, () -> Host.serverLog().contains("timeline broke again")));
    }
}
