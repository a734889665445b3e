/*
 * Records a finished download in a named cache without making that cache current. It runs on a
 * background worker in the foreground under its own notification. It answers SAVED or ERROR,
 * carrying the start's extras, including KEY, back to the receiver.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Started with SET_DOWNLOADED, records a finished download in a cache that is not the current one:
 * KEY becomes downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its
 * file, else a new map), and that cache's file is written.
 */
public class AudioCacheUpdater extends WorkerService {
    public AudioCacheUpdater() {
        // A non-zero id gives the update a foreground notification while it runs.
        super(R.id.audio_updater_notification);
    }

    @Override
    void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.KEY");
        String action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A registered map is updated in place, so its in-memory copy and its file agree after
            // the write.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // A missing file starts a new map with no callbacks, so this update becomes that
                // cache's only item.
                map = getFileStreamPath(fileName).exists() ?
                        AudioCacheMap.read(openFileInput(fileName)) : new AudioCacheMap(null);
            }
            // The item gets its path and keep flag before its state, so it is cached by the time
            // any listener hears DOWNLOADED.
            map.setPath(key, intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.PATH"));
            map.setKeepFlag(key, true);
            // When the item is already DOWNLOADED, setState notifies nobody, but the map is still
            // written.
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            // Any failure along the way, including a stored state that matches no ItemState, skips
            // the write and leaves the action ERROR.
            map.write(openFileOutput(fileName, MODE_PRIVATE));
            action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // The action stays ERROR.
        }
        localBroadcaster.sendBroadcast(resultOf(intent, action));
    }
}
