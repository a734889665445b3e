/*
 * Fakes the Android service lifecycle under Robolectric so that AudioCacheService and the workers
 * it launches can run in a JVM test. start feeds intents straight to the one shared
 * AudioCacheService. runUntil alternates between idling the main looper and step, which drains
 * Robolectric's queues of stopped and started services into the running map. Every package
 * broadcast seen by the recorder, and every step that acted, pushes lastActivity forward, which
 * settle uses to wait for quiet. close must come last; it destroys everything and unregisters the
 * recorder.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Does the Android host's part, which Robolectric leaves out, for the start command and the tests:
 * hands start intents to AudioCacheService, starts each service that the code asked for (one
 * instance a class, created once and given each start), destroys an instance that stopService or
 * stopSelf stopped, and idles the main looper while the workers' threads run. Every broadcast of
 * the package is kept in broadcasts, and handed to onBroadcast if one is set.
 */
class ServiceHost {
    static final String PACKAGE = "com.cynelia.maulidsimtuddurormp3offline.";

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Built once and reused; step sends start intents for this class here, so running never holds
     * an AudioCacheService.
     */
    final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * A copy-on-write list lets callers iterate it while the recorder appends without a
     * ConcurrentModificationException.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    Consumer<Intent> onBroadcast;

    private final Map<Class<?>, Service> running = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Each broadcast restarts settle's 300 ms quiet window.
            lastActivity = System.currentTimeMillis();
            if (onBroadcast != null) {
                onBroadcast.accept(intent);
            }
        }
    };
    private boolean destroyed;
    /**
     * One counter shared by all services, pre-incremented, so the first start of any service gets
     * id 1.
     */
    private int startId;
    private long lastActivity;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver",
                "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
                    "PROGRESS", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND",
                    "CANCELLED", "ERROR"}) {
                // For example, sender AudioCache with STATUS_CHANGE gives PACKAGE +
                // "AudioCache.broadcast.STATUS_CHANGE"; the filter holds all 5 × 11 = 55
                // combinations.
                filter.addAction(PACKAGE + sender + ".broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    /** Hands an intent to AudioCacheService as Android does with startService. */
    void start(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs the host until done holds at a moment when nothing was left to start or stop, or until
     * the time is up. Returns whether done held.
     */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            // Runs work queued on the main looper, including local broadcasts posted there, before
            // step looks at the service queues.
            shadowOf(Looper.getMainLooper()).idle();
            // After a round that acted, done is skipped and the loop repeats at once, so true is
            // only returned from a quiet round; continue still checks the deadline.
            if (step()) {
                lastActivity = System.currentTimeMillis();
                continue;
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The short pause gives worker threads time to advance before the next poll.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the host until no worker runs and nothing has happened for a moment. */
    void settle() {
        lastActivity = System.currentTimeMillis();
        // Needs both an empty running map and more than 300 ms with no broadcast or step action;
        // after 30 s it gives up, and the result is ignored.
        runUntil(() -> running.isEmpty() && System.currentTimeMillis() - lastActivity > 300, 30000);
    }

    /** Destroys AudioCacheService, as Android does when it is stopped, and runs what that starts. */
    void destroy() {
        // The flag makes a second call do nothing, so close can call destroy after a test already
        // did.
        if (!destroyed) {
            destroyed = true;
            service.onDestroy();
            settle();
        }
    }

    void close() {
        destroy();
        // Workers still present here are the ones settle left running when its time ran out.
        for (Service worker : running.values()) {
            worker.onDestroy();
        }
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    private boolean step() {
        ShadowApplication shadowApplication = shadowOf(application);
        boolean acted = false;
        // Stops are drained before starts, so a class stopped and started in one round is
        // destroyed and then rebuilt as a fresh instance.
        for (Intent stopped; (stopped = shadowApplication.getNextStoppedService()) != null; acted = true) {
            // A stop of AudioCacheService finds nothing here, because that instance is never put
            // in running.
            Service worker = running.remove(typeOf(stopped));
            if (worker != null) {
                worker.onDestroy();
            }
        }
        for (Iterator<Service> workers = running.values().iterator(); workers.hasNext(); ) {
            Service worker = workers.next();
            // Catches workers that called stopSelf, which Robolectric records on the shadow
            // instead of queueing.
            if (shadowOf(worker).isStoppedBySelf()) {
                workers.remove();
                worker.onDestroy();
                acted = true;
            }
        }
        for (Intent started; (started = shadowApplication.getNextStartedService()) != null; acted = true) {
            Class<? extends Service> type = typeOf(started);
            Service target = type == AudioCacheService.class ? service : running.get(type);
            if (target == null) {
                // A class with no live instance gets one built from the start intent and created
                // before onStartCommand.
                target = Robolectric.buildService(type, started).create().get();
                running.put(type, target);
            }
            target.onStartCommand(started, 0, ++startId);
        }
        return acted;
    }

    private static Class<? extends Service> typeOf(Intent intent) {
        try {
            // The component's class name must name a Service; an unknown class becomes an
            // IllegalArgumentException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
