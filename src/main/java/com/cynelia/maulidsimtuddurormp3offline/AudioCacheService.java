/*
 * Runs an Android service that keeps a map from remote audio URIs to locally cached files, and
 * coordinates the separate services that download files and load, save and update cache files.
 * Clients start it with action intents or bind to it and call the AudioCacheApi methods; the work
 * is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater through
 * startService. Those services report back by local broadcast, which four inner receivers turn
 * into state changes on currentMap and into AudioCache.broadcast.* intents for the UI. The fields
 * loadingFileName, savingFileName, pendingLoadFileName, pendingDownloads and activeDownloads track
 * which jobs are in flight, so a load waits for a running save and the foreground notification is
 * dropped after the last download ends. Maps are kept in a static registry keyed by cache file
 * name, which registerMap fills and getMap reads.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance. It stays null until the first registerMap
     * call creates it as a ConcurrentHashMap, which is why getMap checks it for null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private static final String CLASS_NAME = "AudioCacheService";
    private static final String SHAREDPREFS_NAME = CLASS_NAME;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file that currentMap belongs to. It is empty until switchCacheFile sets
     * it. Downloader broadcasts that carry this name are applied to currentMap even when their URI
     * is not loaded in it.
     */
    String currentFileName = "";
    LocalBroadcastManager localBroadcaster;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and startForeground all change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts startDownload calls not yet balanced by finishDownload; the notification is removed
     * when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Both times are System.currentTimeMillis values. isChanged compares them to decide whether
     * the map needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * An event is applied to currentMap only when its AUDIO_CACHE_FILENAME equals currentFileName
     * or its URI is already loaded in the current map. Otherwise it is ignored, except DOWNLOADED,
     * which is passed to the updater so the file is recorded in the cache it was started for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is absent, so such events depend only on whether the URI is
            // loaded in currentMap.
            boolean isCurrentFileName = audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName);

            // This test is a separate if, not part of the else-if chain below. An intent has only
            // one action, so at most one branch still runs.
            if ("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || currentMap.isLoaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
                    // Marking the URI pending here lets the later DOWNLOADED, CANCELLED or ERROR
                    // for it call finishDownload, even when this instance did not start the
                    // download itself.
                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || currentMap.isLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH");
                        // The keep flag is set before the state change; deleteItem clears it again
                        // when the file is removed.
                        currentMap.setKeepFlag(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled throws here. The
                                    // exception is swallowed so the state, pending set and
                                    // broadcasts below are still handled.
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // This must be read before removePendingDownload, because after the
                        // removal isPending would always return false and finishDownload would
                        // never run.
                        boolean removePending = isCurrentFileName || isPending(fromUri);
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (removePending) {
                            // Only downloads this instance tracks are finished, so activeDownloads
                            // is not lowered for downloads it never counted.
                            finishDownload();
                        }
                    } else {
                        // Not applied to the current map: the updater records it in its own cache.
                        // It is from background cache
                        String toPath = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH");
                        // The AUDIO_CACHE_FILENAME names the cache the download was started for,
                        // for example after a load switched currentMap to another file while the
                        // download ran.
                        requestDownloadedUpdate(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || currentMap.isLoaded(fromUri))) {
                    // Missing byte counts default to 0. Both values are narrowed to int because
                    // NotificationCompat.Builder.setProgress takes ints.
                    long progressBytes = intent.getLongExtra("com.cynelia.maulidsimtuddurormp3offline.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TOTAL_BYTES",
                            0);
                    String fileDesc = "";
                    String toPath = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH");
                    if (toPath != null) {
                        // Only the last path segment is shown, e.g. "/cache/audio/track.mp3" gives
                        // "track.mp3".
                        fileDesc = fileNameOf(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileDesc)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // The same id that startForeground uses, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || currentMap.isLoaded(fromUri))) {
                    // The state is set even for downloads that are not pending; the count is only
                    // lowered when the URI was tracked or belongs to the current file.
                    currentMap.setState(fromUri,CacheItem.ItemState.CANCELLED);
                    if (isCurrentFileName || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || currentMap.isLoaded(fromUri))) {
                    // The state is set first, so status listeners see ERROR before the error
                    // broadcast goes out.
                    currentMap.setState(fromUri,CacheItem.ItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message goes out in the ERROR_MESSAGE extra, with the
                        // URI in FILE. Without a message a generic error is sent.
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFileName || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the saver's result for the file in savingFileName; results for any other name are
     * ignored. All three outcomes clear savingFileName and then start a load that loadCache queued
     * while the save ran. Only SAVED moves lastSaveTime, so after a cancelled or failed save
     * isChanged still reports changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {
                    // Moving lastSaveTime to now makes isChanged false until the next item status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(audioCacheFileName);
                    // savingFileName is cleared before loadCache runs; otherwise loadCache would
                    // see a save in flight and queue the name again instead of starting the
                    // loader.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {
                    broadcastCancelled(audioCacheFileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. A path
     * with no separator is returned unchanged and null gives "". Example: "a\b.mp3" gives "b.mp3",
     * but "x/y\z.mp3" gives "y\z.mp3" because the '/' is found first.
     */
    private String fileNameOf(String path) {
        String fileName = "";
        if (path != null) {
            fileName = path;
            int lastSlashIndex = path.lastIndexOf('/');
            if (lastSlashIndex < 0) {
                lastSlashIndex = path.lastIndexOf('\\');
            }
            if (lastSlashIndex >= 0) {
                fileName = fileName.substring(lastSlashIndex + 1);
            }
        }
        return fileName;
    }

    /**
     * Handles two kinds of load. An ordinary load answers loadCache for loadingFileName and
     * switches currentMap to the loaded file. A load flagged MERGE_AND_DELETE brings in another
     * cache file, which mergeCache joins with the current map before deleting the file. Errors of
     * merge loads are ignored, and a missing merge file is only marked as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.MERGE_AND_DELETE",
                            false);
                    if (merge) {
                        // mergeCache returns false when the name is the current file or no map is
                        // registered under it, and then nothing is broadcast.
                        if (mergeCache(audioCacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFileName);
                        }
                    } else if (audioCacheFileName.equals(loadingFileName)) {
                        // The true flag merges items gathered in the old current map into the
                        // loaded map, so downloads recorded before the load finished are not lost.
                        switchCacheFile(audioCacheFileName, true);
                        if (audioCacheFileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName= "";
                        }
                        // Recorded as a change so the next saveCacheIfChanged writes the combined
                        // map back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(audioCacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.MERGE_AND_DELETE",
                        false);
                if (merge) {
                    // The flag is stored so isNotFound reports this file; no broadcast is sent for
                    // a missing merge file.
                    markNotFound(AudioCacheService.this, audioCacheFileName);
                } else {
                    if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.MERGE_AND_DELETE",
                        false);
                if (!merge) {
                    if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives the results of SET_DOWNLOADED requests sent by requestDownloadedUpdate, keyed by
     * the downloaded URI in the KEY extra. Each outcome ends the pending download if this instance
     * tracks it; only SAVED also fires the autoplay intent and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path =  intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; finishDownload runs only for a
                    // tracked URI, so the counter is not lowered twice.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }

        }
    }

    /**
     * Saves currentMap under currentFileName. startSaver ignores an empty name, so nothing is
     * written before a cache file has been chosen.
     */
    private void saveCacheIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Example: a change at 1000 and a save at 900 gives true; after SAVED at 1200 it is false.
     * Equal times count as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
     * one. Nothing happens unless the file name, key and path are all non-empty. The downloader's
     * extras are copied first so the autoplay extras reach the updater; the three extras set
     * afterwards replace any copied values with the same keys.
     */
    private void requestDownloadedUpdate(String audioCacheFileName, String key, String path,
                                         Intent intent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
            Intent updIntent = new Intent("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // Copy the original extras
                updIntent.putExtras(intent.getExtras());
            }
            updIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            updIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.KEY", key);
            updIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.PATH", path);
            // Start Updater service
            ContextCompat.startForegroundService(this, updIntent);
        }
    }

    /**
     * Takes the map registered under mergeFileName, calls merge on it with the current map and
     * makes it the current map, still under currentFileName. The merged file is then deleted in
     * the background, marked as not found and removed from the registry. Returns false when the
     * name is empty, equals currentFileName or has no registered map.
     */
    private boolean mergeCache(final String mergeFileName) {
        if (mergeFileName != null && mergeFileName.length() > 0 &&
                !mergeFileName.equals(currentFileName)) {
            AudioCacheMap bkgCache = getMap(mergeFileName);
            if (bkgCache != null) {
                bkgCache.deleteCallback = mapCallback;
                bkgCache.statusListener = itemStatusListener;
                if (bkgCache != currentMap && currentMap != null) {
                    bkgCache.merge(currentMap);
                }
                currentMap = bkgCache;
                // The merged map replaces the old one in the registry under the current name; with
                // an empty currentFileName registerMap ignores the call.
                registerMap(currentFileName, currentMap);
                final File file = getFileStreamPath(mergeFileName);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // Delete the file
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    });
                    deleteTask.execute(filePath);
                }
                markNotFound(AudioCacheService.this, mergeFileName);
                registerMap(mergeFileName, null);
                return true;
            }
        }
        return false;
    }

    /**
     * URIs whose final downloader or updater result this instance is waiting for. It is null when
     * empty, since removePendingDownload drops the set once its last entry goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Stores map under fileName, or removes the entry when map is null. An empty or null name
     * leaves the registry untouched.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length()>0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Prepares everything the receivers and downloads rely on: the broadcaster, the notification
     * channel, a current map with the status listener attached and the four receivers. Each
     * receiver is registered only if it does not exist yet, and the matching in-flight name is
     * reset with it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, silent,
        // without badge and hidden on the lock screen, suited to a progress notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create current map if needed
        if (currentMap == null || currentMap== AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapCallback);
        }
        // Attaching the listener makes every item state change update lastChangeTime, which
        // decides whether the map gets saved.
        currentMap.statusListener = itemStatusListener;

        // Register receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Register receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }

    }

    /**
     * Receivers are unregistered first so no result arrives after this point. Then the map is
     * saved if it changed, and its callbacks into this instance are cleared because maps held in
     * the static registry can outlive it. currentMap must still be set when saveCacheIfChanged
     * runs.
     */
    @Override
    public void onDestroy() {
        // Unregister receiver
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister receiver
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches client requests by action; START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no FILENAME extra is
     * given. START_NOT_STICKY asks the system not to restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.cynelia.maulidsimtuddurormp3offline.AudioCache.action.START")) {
        } else if (action.equals("com.cynelia.maulidsimtuddurormp3offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Defaults to false, so a SAVE_CACHE without this extra saves even when nothing
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.cynelia.maulidsimtuddurormp3offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.cynelia.maulidsimtuddurormp3offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cynelia.maulidsimtuddurormp3offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY_INTENT");
            // startDownload handles a null or empty URI by undoing the download count and
            // returning false.
            startDownload(fromUri, overwrite, autoplay, autoplayPendingIntent);
        } else if (action.equals("com.cynelia.maulidsimtuddurormp3offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * A client is binding to the service with bindService()
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder created with this service, so bound clients can call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when all clients have unbound from the service
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Called when the system is running low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Cache file the loader is currently reading; null until onCreate resets it to "".
     */
    private String loadingFileName;
    /**
     * Holds at most one queued load; a later request during the same save replaces the earlier
     * one.
     */
    private String pendingLoadFileName = "";
    void loadCache(final String loadFileName) {
        // A request for the file already loading is dropped. loadingFileName is cleared again by
        // the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR handlers for that file. A load asked for
        // while a save is in flight waits in pendingLoadFileName until the save ends.
        if (loadFileName != null && loadFileName.length() > 0 &&
                !loadFileName.equals(loadingFileName)) {
            // Example: while "a" is saving, loadCache("b") only stores "b"; the SAVED, CANCELLED
            // or ERROR handler for "a" then calls loadCache("b") again, which starts the loader.
            if (savingFileName != null && savingFileName.length() > 0) {
                pendingLoadFileName = loadFileName;
                return;
            }
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME", loadFileName);
            // Set before startService so a second request for the same file is dropped by the
            // check above.
            loadingFileName = loadFileName;
            startService(intent);
            if (loadFileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Makes the map for mapFileName current. Without a registered map it starts from a new empty
     * map, registers it and asks the loader to fill it; the old current map is then replaced
     * without merging, whatever the flag says. With a registered map it reattaches this service's
     * callbacks and, if asked, merges the old current map into it first.
     */
    void switchCacheFile(final String mapFileName, final boolean mergeTempToCurrent) {
        AudioCacheMap newMap = getMap(mapFileName);
        if (newMap == null) {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = itemStatusListener;
            registerMap(mapFileName, currentMap);
            loadCache(mapFileName);
        } else {
            newMap.deleteCallback = mapCallback;
            newMap.statusListener = itemStatusListener;
            if (mergeTempToCurrent) {
                if (currentMap != null && newMap != currentMap) {
                    newMap.merge(currentMap);
                }
            }
            currentMap = newMap;
        }

        // Updated in both branches, after the map switch, so downloads started from now on carry
        // the new cache file name.
        currentFileName = mapFileName;
    }

    /**
     * Reads the "notfound_" flag stored by markNotFound. The caller must pass a non-null name,
     * since its length is read first; an empty name gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefMarker = context.getSharedPreferences(SHAREDPREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefMarker != null) {
                return prefMarker.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Stores a "notfound_" flag for the file in this service's private preferences; apply writes
     * it asynchronously. This class never clears the flag again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefMarker = context.getSharedPreferences(
                    SHAREDPREFS_NAME, Context.MODE_PRIVATE);
            if (prefMarker != null) {
                SharedPreferences.Editor editor = prefMarker.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private String savingFileName;
    /**
     * Always saves the current map, under whatever name is given.
     */
    void saveCache(String saveFileName) {
        startSaver(saveFileName, currentMap);
    }

    /**
     * Registers the map under the name and starts the saver as a foreground service. Skipped when
     * the name is empty, the map is null or the same name is already saving. Starting a different
     * name replaces savingFileName, so only the latest save's result is matched: while "a" saves,
     * a save of "b" makes the SAVED for "a" ignored.
     */
    private void startSaver(String saveFileName, AudioCacheMap map) {
        if (saveFileName != null && saveFileName.length()>0 &&
                map != null && !saveFileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(saveFileName, map);
            intent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME", saveFileName);
            savingFileName = saveFileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reports deletions carried out by the map itself: success as DELETED, failure as an ERROR
     * whose message names the path.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-private and set at construction; onDestroy sets it to null, which the API methods
     * below check for.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);

    /**
     * For each item state change it marks the cache as changed, broadcasts STATUS_CHANGE and
     * forwards the event to the client listener. The field is read into a local once so a
     * concurrent setStatusListener(null) between the null check and the call cannot cause a
     * NullPointerException.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, state);
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    private StatusListener statusListener;

    /**
     * Holds a single client listener; a new one replaces the old, and null detaches it.
     */
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Uses the same action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE,
     * so receivers tell a generic error apart by those extras.
     */
    void broadcastError() {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILE", "");
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatusChanged(String fromUri, CacheItem.ItemState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name string, so receivers must use the same names to
        // parse it back.
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * DOWNLOADING, DOWNLOADED and DELETED all carry the source URI and local path under the same
     * two extras.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String fileName, String errorMessage) {
        // Broadcast the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null URI or when nothing is pending, since the set is null then.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads!=null &&
                fromUri!=null && pendingDownloads.contains(fromUri);
    }

    /**
     * Created lazily with the download channel and reused. Values set on it persist, so each
     * caller sets its own content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet, so marking a URI twice keeps one entry and one removal clears it.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    public boolean download(String fromUri) {
        // Shortcut with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started; false for a missing map, an empty URI or no network. After the pending
     * check the count is raised once, and every path either leaves it raised with the URI pending
     * or calls finishDownload to lower it again.
     */
    public boolean startDownload(String fromUri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;
        // The service enters the foreground before any work so it keeps running while downloads
        // last; this also satisfies the start through ContextCompat.startForegroundService.
        startForeground(R.id.audio_download_notification, notification);

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists; if the file is gone, the URI is
            // downloaded again below.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(fromUri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    finishDownload();
                    return true;
                }
            }

            if (NetworkUtil.isAvailable()) {
                currentMap.setState(fromUri, CacheItem.ItemState.QUEUED);

                File cacheDir = new File(currentMap.getDirectory());
                // Creates the cache directory if needed; the result is not checked.
                cacheDir.mkdirs();

                String toPath = currentMap.createPath(fromUri);
                // The new path is stored in the map first, so TO_PATH below reads back the stored
                // path.
                currentMap.setPath(fromUri, toPath);

                Intent dlIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI", fromUri);
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH", currentMap.getPath(fromUri));
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY",
                        autoplay);
                // Lets the receiver tell later which cache file the download belongs to, even
                // after currentMap has been switched.
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPendingIntent != null) {
                    dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUTOPLAY_INTENT",
                            autoplayPendingIntent);
                }
                // With overwrite the downloader fetches the file again even if it exists.
                dlIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.OVERWRITE", overwrite);
                ArrayList<String> mediaList = new ArrayList<>();
                mediaList.add("text/html");
                dlIntent.putStringArrayListExtra("com.cynelia.maulidsimtuddurormp3offline.extra.UNACCEPTABLE_MIME_TYPES",
                        mediaList);

                startService(dlIntent);

                addPending(fromUri);

                return true;
            }
        }
        // Balances the increment made above when no download was started.
        finishDownload();
        return false;
    }

    /**
     * Returns true whenever the URI is cached in the current map, even when its path is empty, and
     * false otherwise. An existing file is deleted in the background and the item is reset only
     * when the deletion succeeds; if the file is already gone the item is reset right away.
     */
    public boolean deleteItem(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (currentMap.isCached(fromUri)) {
                // It is now on cache, delete it
                final String path = currentMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Delete the file
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // Runs later, when the background delete reports back, so
                                    // currentMap is read again at that time.
                                    currentMap.setKeepFlag(fromUri, false);
                                    currentMap.setState(fromUri, CacheItem.ItemState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);

                        return true;
                    } else {
                        currentMap.setKeepFlag(fromUri, false);
                        currentMap.setState(fromUri, CacheItem.ItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void setKeepFlag(String fromUri, boolean keepFlag) {
        if (currentMap != null) {
            // Ignored after onDestroy, when currentMap is null.
            currentMap.setKeepFlag(fromUri, keepFlag);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isLoaded(String fromUri) {
        if (currentMap != null) {
            return currentMap.isLoaded(fromUri);
        }
        return false;
    }

    @Override
    public boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public String getPath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public void setItemState(String fromUri, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setState(fromUri, state);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Returns null for an empty name, an unknown name or before anything was registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null && fileName.length()>0 && cacheMaps!=null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    // On Task being removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Drops the set once it is empty, so isPending and addPending work from the null state again.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads the count goes 2 to 1 with no effect, then to 0, which saves the
     * map if it changed and removes the notification with stopForeground(true). DOWNLOADED,
     * CANCELLED and ERROR can also finish downloads that only the DOWNLOADING broadcast marked
     * pending, so calls can exceed increments; the reset to 0 keeps the count from going negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelia.maulidsimtuddurormp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

}
