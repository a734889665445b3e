/*
 * Deletes one file on an AsyncTask background thread and hands the result to a listener on the
 * main thread. AudioCacheMap.merge uses it to remove a kept file that another map replaces.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and tells the listener on the
 * main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file is absent or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread. The result is the non-null Boolean that doInBackground
        // returned.
        listener.onResult(result);
    }
}
