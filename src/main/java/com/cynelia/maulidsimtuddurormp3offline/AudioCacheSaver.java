/*
 * Saves one registered cache map to the app's private file of the same name on a background
 * worker. It runs in the foreground under its own notification while it works. It answers SAVED or
 * ERROR with the start's extras attached.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends WorkerService {
    public AudioCacheSaver() {
        // A non-zero id makes WorkerService post a foreground notification for each save.
        super(R.id.audio_saver_notification);
    }

    @Override
    void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
        // A null result means nothing is registered under the name. The action then stays ERROR
        // and the file is left as it was.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // openFileOutput in MODE_PRIVATE replaces the old contents, and write closes the
                // stream whether or not it succeeds.
                map.write(openFileOutput(fileName, MODE_PRIVATE));
                action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // The action stays ERROR.
            }
        }
        localBroadcaster.sendBroadcast(resultOf(intent, action));
    }
}
