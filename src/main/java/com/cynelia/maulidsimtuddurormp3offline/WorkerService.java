/*
 * Runs a subclass's onHandleIntent for each start, one after another on a single executor thread.
 * It counts starts on the main thread and stops the service when the count returns to zero. A
 * non-zero notification id puts the service in the foreground on every start. resultOf builds the
 * reply broadcast that every worker sends through localBroadcaster.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the worker services that AudioCacheService starts. Each start intent is handled in turn
 * on one background thread, and the service stops itself once no start is left. A worker given a
 * notification id is started with startForegroundService, so it runs in the foreground while it
 * works.
 */
abstract class WorkerService extends Service {
    /**
     * Zero means no foreground notification.
     */
    private final int notificationId;
    /**
     * A single thread, so the starts of one worker never run at the same time and run in arrival
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler;
    /**
     * Touched only on the main thread, in onStartCommand and in the posted decrement, so it needs
     * no locking.
     */
    private int pendingStarts;
    /**
     * Set in onCreate, so it can be used from onHandleIntent, which only runs after a start.
     */
    LocalBroadcastManager localBroadcaster;

    WorkerService(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Runs on the worker thread for each start intent.
     */
    abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            // Called on every start, because a service started with startForegroundService must
            // call startForeground, and the same id is simply reposted.
            startForeground(notificationId,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setOngoing(true)
                            .build());
        }
        pendingStarts++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    // The decrement is posted to the main thread from finally, so even a start
                    // whose handler throws is counted as done.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingStarts--;
                            // The service stops only after the last queued start finishes. A start
                            // that arrives before then adds to the count and keeps it running.
                            if (pendingStarts == 0) {
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    });
                }
            }
        });
        // A killed worker is not restarted, so any start it had not finished gets no answer.
        return START_NOT_STICKY;
    }

    /**
     * Starts that are still queued run after this, so each of them still answers.
     */
    @Override
    public void onDestroy() {
        // shutdown lets the tasks already queued finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A result broadcast for a start: the action, Intent.CATEGORY_DEFAULT and the start's extras.
     */
    Intent resultOf(Intent startIntent, String action) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the start's extras are copied, so a receiver can match the reply to its start by
        // FROM_URI, FILENAME or KEY.
        broadcastIntent.putExtras(startIntent);
        return broadcastIntent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
