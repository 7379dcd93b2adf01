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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Does the host's part under Robolectric: starts the activities the app asks for and lets time pass. */
public final class Host {

    private Host() {
    }

    /** Runs the main looper for about the given real time, moving the clock on with it (network replies arrive meanwhile). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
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
        ActivityController<T> controller = Robolectric.buildActivity(activity, i).setup();
        return controller.get();
    }

    /** The next activity the app asked for, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
                SERVICES.clear();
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

    /** The text of each shown view, one entry a view, in layout order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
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
