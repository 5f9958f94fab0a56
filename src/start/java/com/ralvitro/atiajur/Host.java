/*
 * Stands in for the Android system in Robolectric tests. launch ends the previous launch's
 * services, then registers binders so that bindService reaches the running AudioService and
 * AudioCacheService. It then builds the launcher activity and settles. settle repeatedly idles the
 * main looper and feeds queued startService intents to start, which delivers them to the single
 * instance kept in running. Tests call launch first, then use service to reach an instance and
 * settle to wait for a condition.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android system's part under Robolectric, and no more: it opens a screen through its launcher
 * entry, connects bindService calls to the running service, and runs each service the app starts
 * (one instance per service, replaced once it has stopped itself), delivering what they post.
 */
public final class Host {
    /**
     * Keyed by class name and static, so it outlives a test; service checks the application object
     * to drop instances left by an earlier test.
     */
    private static final Map<String, Service> running = new HashMap<>();
    /**
     * Rises across the whole run and is never reset, so every start in a run gets a distinct id.
     */
    private static int startId;

    private Host() {
    }

    /** Opens the screen whose class is named, as the launcher does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The services of an earlier launch end, so they no longer hear the broadcasts of this one.
        for (Service service : running.values()) {
            // onDestroy is called directly, because nothing else destroys these instances.
            service.onDestroy();
        }
        running.clear();
        // Registers the binder for an intent with no action and for each listed action, so
        // bindService with any of them connects to the same running instance.
        bindable(app, AudioService.class, null, "com.ralvitro.atiajur.audio.action.START",
                "com.ralvitro.atiajur.audio.action.PLAY");
        bindable(app, AudioCacheService.class, "com.ralvitro.atiajur.AudioCache.action.START");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matched by the simple class name after a dot, and the first matching entry wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<T> controller = Robolectric.buildActivity(
                        (Class<T>) Class.forName(info.activityInfo.name), intent).setup();
                // Lets the services the screen started during setup run, waiting at most 300 ms;
                // the result is ignored.
                settle(() -> shadowOf(app).peekNextStartedService() == null, 300);
                return controller;
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** The running instance of a service, created as a bind or start would create it (anew in each test). */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service service = running.get(type.getName());
        // An instance left by an earlier test belongs to another application object, so a new one
        // is built.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            // Only onCreate runs here; start delivers onStartCommand.
            service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
        }
        return (T) service;
    }

    private static void bindable(Application app, Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Runs started services and the main looper until done() holds or the time is up. Work on
     * background threads (IntentService workers, downloads) goes on meanwhile.
     */
    public static boolean settle(BooleanSupplier done, long millis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Every queued start is delivered, and the looper is idled after each one so that what
            // it posts runs before the next.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still returns true.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Short sleeps give background threads time between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        // An instance is replaced only if its stopSelf carried the latest start id, as Android
        // ignores stopSelf for an older id; for example, stopSelf(5) made after start 6 was
        // delivered leaves the service running.
        if (service != null && shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == startId) {
            service.onDestroy();
            running.remove(name);
        }
        try {
            // The pre-increment makes ids start at 1.
            service(((Class<? extends Service>) Class.forName(name))).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
