/*
 * Loads one saved cache file on a background worker and answers with a local broadcast. A start
 * names the file in FILENAME and may set MERGE_AND_DELETE. The loader either registers the parsed
 * map with AudioCacheService under that name, or reports FILE_NOT_FOUND or ERROR. Every answer
 * carries the start's extras, so the receiver can tell which load it belongs to.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name.
 * With MERGE_AND_DELETE, a name flagged as not found is answered without reading.
 */
public class AudioCacheLoader extends WorkerService {
    public AudioCacheLoader() {
        // A notification id of zero means WorkerService never calls startForeground for a load.
        super(0);
    }

    @Override
    void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.MERGE_AND_DELETE", false);
        String action;
        // For a merge, the name is first checked against AudioCacheService's not-found flag, so a
        // flagged name is answered without looking at the disk. An absent private file gives the
        // same FILE_NOT_FOUND answer.
        if ((merge && AudioCacheService.isNotFound(this, fileName)) || !getFileStreamPath(fileName).exists()) {
            action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // AudioCacheMap.read throws IllegalArgumentException when a stored state name
                // matches no ItemState, so that case ends in ERROR as well.
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(openFileInput(fileName)));
                action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.cynelia.maulidsimtuddurormp3offline.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // resultOf carries MERGE_AND_DELETE back with the start's other extras.
        localBroadcaster.sendBroadcast(resultOf(intent, action));
    }
}
