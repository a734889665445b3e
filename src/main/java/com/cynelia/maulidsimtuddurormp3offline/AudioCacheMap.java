/*
 * Holds the audio cache items in memory, keyed by source URI. It answers lookups, creates items on
 * first write, and tells a status listener when an item's state changes. merge folds in another
 * map and deletes a kept file that the other map replaces, reporting the outcome through
 * deleteCallback. write and read turn the items into one JSON object and back, which is how the
 * loader, saver and updater workers move a map between memory and the app's private files.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio items keyed by their URI. The service and the workers' threads use a map at
 * once, so the items are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String path, boolean result);
    }

    /**
     * A shared map with no delete callback. Writes to it change the same instance for every user.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called on the main thread with the result of each file deletion that merge starts. When it
     * is null, nobody is told.
     */
    DeleteCallback deleteCallback;
    /**
     * Read once into a local in setState, so a listener cleared at the same time is never called
     * through a null reference.
     */
    StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isLoaded(String fromUri) {
        // A null URI is never loaded, because ConcurrentHashMap would throw on a null key.
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * An item is cached when its file is kept, as a downloaded file is.
     */
    public boolean isCached(String fromUri) {
        // Unknown URIs get the empty item, whose keep flag is false, so they count as not cached.
        return getItem(fromUri).keepFlag;
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // A URI the map does not hold gets a fresh empty item rather than null. Changes made to
        // that item never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public void setPath(String fromUri, String path) {
        itemFor(fromUri).path = path;
    }

    public void setKeepFlag(String fromUri, boolean keepFlag) {
        itemFor(fromUri).keepFlag = keepFlag;
    }

    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /**
     * The status listener hears only of a state that differs from the item's previous one.
     */
    public void setState(String fromUri, CacheItem.ItemState state) {
        // Setting a state creates the item when it is absent. So a URI with only a state, such as
        // QUEUED, is loaded but not cached.
        CacheItem item = itemFor(fromUri);
        if (item.state != state) {
            item.state = state;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    }

    private CacheItem itemFor(String fromUri) {
        // computeIfAbsent makes creation atomic, so two threads writing the same new URI end up
        // sharing one item.
        return items.computeIfAbsent(fromUri, key -> new CacheItem());
    }

    /**
     * The app's own audio folder under external storage.
     */
    public String getDirectory() {
        // The folder is built from the external storage root, not from a Context. Nothing here
        // creates it; FileDownloader makes the parent folders before it writes.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cynelia.maulidsimtuddurormp3offline/files/audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory named after the URI's last path segment, prefixed with the URI's hash
     * so that URIs ending alike get files of their own.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in the other map's items. Where both hold a key, the other's item replaces this one's,
     * unless only this one is cached. Where both are cached at different paths, this map's file is
     * deleted in the background and the result goes to deleteCallback.
     */
    public void merge(AudioCacheMap other) {
        // Example: mine kept at /a and theirs kept at /b deletes /a and takes theirs. Mine kept
        // with theirs not kept leaves mine. A key that is absent here, or present but not kept,
        // simply takes theirs.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine != null && mine.keepFlag) {
                if (!theirs.keepFlag) {
                    continue;
                }
                final String path = mine.path;
                // An empty path or the same path as theirs deletes nothing, so a file that both
                // maps point to survives.
                if (path != null && path.length() > 0 && !path.equals(theirs.path)) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            // The callback is read when the delete finishes, not when merge runs,
                            // so a callback set in the meantime is the one that hears the result.
                            DeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDeleteResult(key, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
            // The other map's CacheItem object itself is stored, so after a merge both maps hold
            // the same item for this key.
            items.put(key, theirs);
        }
    }

    /**
     * Writes the items as one JSON object: each key holds its item's path, state and keep flag.
     */
    public void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("state", item.state.name())
                    .put("keep", item.keepFlag));
        }
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            // The stream is always closed here, even when writing fails, so callers hand over an
            // open stream and must not reuse it.
            out.close();
        }
    }

    /**
     * Reads a map written by write, with no callbacks set.
     */
    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        JSONObject json;
        try {
            // The whole stream is read and closed before parsing. A body that is not a JSON object
            // throws JSONException.
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A key whose value is not an object throws JSONException, and the whole read fails.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // A missing field falls back to the defaults of a new item: an empty path, READY and
            // not kept.
            item.path = value.optString("path", "");
            // An unknown state name makes valueOf throw IllegalArgumentException, which the loader
            // and the updater catch.
            item.state = CacheItem.ItemState.valueOf(value.optString("state", "READY"));
            item.keepFlag = value.optBoolean("keep", false);
            map.items.put(key, item);
        }
        return map;
    }
}
