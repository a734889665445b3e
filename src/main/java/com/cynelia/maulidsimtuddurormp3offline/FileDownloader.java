/*
 * Fetches one URL per start into a file on a single worker thread, reporting each step by local
 * broadcast. A start is answered with DOWNLOADED at once when the target exists and OVERWRITE is
 * not set. Otherwise the HTTP status and the content type are checked before DOWNLOADING is sent.
 * The body is then streamed into a .part file, with PROGRESS at most every 250 ms and once more at
 * the end, and renamed onto the target. Stopping the service sets destroyed, which ends the loop
 * with CANCELLED. Any IOException removes the .part file and gives ERROR with a message.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH for each start and reports through local broadcasts that carry the
 * start intent's extras back. The file is written beside TO_PATH first and moved there only once
 * it is whole, so a failed or cancelled download leaves no partial file.
 */
public class FileDownloader extends WorkerService {
    /**
     * The shortest gap between two PROGRESS broadcasts while bytes arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set on the main thread in onDestroy and read on the worker thread, so it is volatile to make
     * the stop visible between reads.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super(0);
    }

    @Override
    public void onDestroy() {
        // Set before the base class shuts its executor down, so a running download sees the stop
        // at its next check.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TO_PATH"));
        // An existing target counts as downloaded unless OVERWRITE is set, and no request is sent.
        if (!intent.getBooleanExtra("com.cynelia.maulidsimtuddurormp3offline.extra.OVERWRITE", false) && file.exists()) {
            broadcast("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        // Example: TO_PATH /a/one.mp3 is written to /a/one.mp3.part and renamed only once
        // complete.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A start still queued when the service was stopped is answered CANCELLED without
            // opening a connection.
            if (destroyed) {
                broadcast("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.cynelia.maulidsimtuddurormp3offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status from 200 to 299 passes. A 404, for example, gives the message "HTTP 404
            // Not Found".
            if (status / 100 != 2) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cynelia.maulidsimtuddurormp3offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // "text/html; charset=utf-8" becomes text/html before it is compared with the
                // refused types, so parameters and letter case do not matter.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            broadcast("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADING", intent);

            // This is -1 when the server sends no length, and that value is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long progressTime = System.currentTimeMillis();
            // The target's folder is created first, so a path in a new folder can still be
            // written.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // destroyed is checked before each read, so a stop ends the loop after the current
                // block at most.
                while (!destroyed && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: reads at 0, 100 and 260 ms after the start send PROGRESS only at
                    // 260, and the clock then restarts from there.
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = System.currentTimeMillis();
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // The streams are already closed here, so the partial file can be removed before
            // CANCELLED is sent.
            if (destroyed) {
                partFile.delete();
                broadcast("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // A final PROGRESS reports the full count even if the last interval had not passed.
            broadcastProgress(intent, progressBytes, totalBytes);
            // renameTo returns false rather than throwing, so the failure is turned into an
            // IOException and handled like any other.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to move " + partFile + " to " + file);
            }
            broadcast("com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Also covers a failed rename, so no .part file is left behind.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the early returns after a bad
                // status or type.
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent startIntent) {
        localBroadcaster.sendBroadcast(resultOf(startIntent, action));
    }

    private void broadcastProgress(Intent startIntent, long progressBytes, long totalBytes) {
        Intent broadcastIntent = resultOf(startIntent, "com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.PROGRESS");
        // Both extras are longs, and TOTAL_BYTES may be -1 when the length is unknown.
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.TOTAL_BYTES", totalBytes);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent startIntent, String errorMessage) {
        Intent broadcastIntent = resultOf(startIntent, "com.cynelia.maulidsimtuddurormp3offline.FileDownloader.broadcast.ERROR");
        broadcastIntent.putExtra("com.cynelia.maulidsimtuddurormp3offline.extra.ERROR_MESSAGE", errorMessage);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
