package com.caldarel.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSLogin;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.NativeService;
import com.caldarel.socket.WSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Does the host's part under Robolectric: starts the activities the app asks for and lets time pass. */
public final class Host {

    private Host() {
    }

    /**
     * Runs the main looper for about the given real time, moving the clock on a frame (16 ms) at a time, as a
     * device would (network replies arrive meanwhile). A frame runs at most 1000 tasks, so a task that posts
     * itself again until the clock moves (a scroller) can't hold the looper.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int n = 0; n < 1000 && !looper.isIdle(); n++)
                looper.runOneTask();
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds or the time is over; true when it holds. */
    public static boolean settleUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean())
                return true;
            settle(50);
        }
        return condition.getAsBoolean();
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        Intent i = intent == null ? new Intent(RuntimeEnvironment.getApplication(), activity) : intent.setClass(RuntimeEnvironment.getApplication(), activity);
        return Robolectric.buildActivity(activity, i).setup().get();
    }

    /** The next activity the app asked for, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Settles until the app asks for an activity (at most millis), then returns that intent, or null. */
    public static Intent awaitStarted(long millis) {
        settleUntil(millis, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** Starts the activity that the app asked for last (the host's part), or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() {
        Intent next = nextStarted();
        if (next == null || next.getComponent() == null)
            return null;
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the services the app started (create + onStartCommand), and hands each one's binder to later
     * bindService calls, as the system would. Returns the services run.
     */
    public static List<Service> runStartedServices() {
        List<Service> run = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            run.add(runService(i));
        return run;
    }

    /** Creates the service of the intent (once) and makes its binder the answer to bindService. */
    @SuppressWarnings("unchecked")
    public static Service runService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (servicesApp != app) {
                endServices();
                servicesApp = app;
            }
            Service service = SERVICES.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                SERVICES.put(cls, service);
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
            }
            service.onStartCommand(intent, 0, 1);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final java.util.Map<Class<?>, Service> SERVICES = new java.util.HashMap<>();
    private static Application servicesApp;

    /**
     * Ends the services an earlier test's app ran, as the system would. WSService keeps its socket in a static
     * field and reconnects whenever it closes, for the old app's user: its own switch (background notifications
     * off, app closed) is turned off in the old app first, and the socket is closed before a new one may open.
     */
    public static void endServices() {
        for (Service old : SERVICES.values()) {
            if (old instanceof WSService) {
                WSService.setBackgroundNotificationActive(old, false);
                WSService.setApplicationOpen(old, false);
            }
            old.onDestroy();
            if (old instanceof WSService)
                settleUntil(5000, () -> !((WSService) old).isConnected());
        }
        SERVICES.clear();
    }

    /**
     * Logs the user in as LoginFragment does: WSLogin.nativeLogin against the back end, then the session kept
     * by NativeService. Fails when the server refuses.
     */
    public static NativeService login(String username, String password) {
        Application app = RuntimeEnvironment.getApplication();
        final WSLogin._Data[] reply = new WSLogin._Data[1];
        WSLogin.nativeLogin(app, username, password, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                reply[0] = (WSLogin._Data) response;
            }
        });
        if (!settleUntil(20000, () -> reply[0] != null) || reply[0].code != 0)
            throw new IllegalStateException("login refused for " + username);
        NativeService login = (NativeService) LoginAux.loginUsing(LoginAux.SERVICE_TYPE.NATIVE, app);
        login.setData(reply[0].userID, reply[0].access_token, reply[0].expires);
        return login;
    }

    /** Makes a WS* call with a listener and waits for its answer: the response, or null when the call failed. */
    public static Object reply(java.util.function.Consumer<RestJsonCall.CommunicationListener> call) {
        final Object[] answer = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                answer[0] = response;
                done[0] = true;
            }

            @Override
            public void onFailure() {
                done[0] = true;
            }

            @Override
            public void onUnableToConnect() {
                done[0] = true;
            }
        });
        if (!settleUntil(20000, () -> done[0]))
            throw new IllegalStateException("no answer in 20 s");
        return answer[0];
    }

    /** The back end's log so far: a line a request ("200 GET host/path?query"), for calls whose effect no endpoint reads back. */
    public static String serverLog() {
        try {
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("backend.dir"), "backend.log")),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of each shown view, one entry a view, in layout order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The shown TextView under root whose text is exactly the given one, or null. */
    public static TextView shownText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row of the list (ListView, GridView...) that holds the given view. */
    public static void clickRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof android.widget.AdapterView))
            row = (View) row.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Hands the result that child set as it finished to parent, which started it for a result with request. */
    public static void returnResult(Activity child, Activity parent, Intent request) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * The row that the adapter of a list under root makes for the first item matching (rows off the screen
     * too), or null; a null item (a header) is never matched.
     */
    public static View itemView(View root, java.util.function.Predicate<Object> item) {
        if (root instanceof android.widget.AdapterView) {
            android.widget.Adapter a = ((android.widget.AdapterView<?>) root).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++)
                if (a.getItem(i) != null && item.test(a.getItem(i)))
                    return a.getView(i, null, (ViewGroup) root);
        } else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = itemView(((ViewGroup) root).getChildAt(i), item);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first EditText under root (a dialog's: dialog.getWindow().getDecorView()), or null. */
    public static android.widget.EditText editText(View root) {
        if (root instanceof android.widget.EditText)
            return (android.widget.EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0)
                out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), out);
        }
    }
}
