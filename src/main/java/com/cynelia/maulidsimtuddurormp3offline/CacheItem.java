/*
 * One audio item's path, download state, keep flag and progress. AudioCacheMap reads and writes
 * these fields directly in the same package, while other code gets read-only getters.
 */
package com.cynelia.maulidsimtuddurormp3offline;

/**
 * One cached audio item: where its file is, its download state, whether its file is kept, and its
 * download progress.
 */
public class CacheItem {
    public enum ItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * An empty path means no file has been assigned yet.
     */
    String path = "";
    ItemState state = ItemState.READY;
    /**
     * True once the item's file is kept. AudioCacheMap reports such an item as cached.
     */
    boolean keepFlag;
    /**
     * Progress lives only in memory; AudioCacheMap.write does not save it.
     */
    int progress;

    /**
     * An item that no map holds: state READY, empty path, not kept.
     */
    public static CacheItem empty() {
        // A new object every call, so changing what one caller got never affects another caller.
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public ItemState getState() {
        return state;
    }

    public boolean getKeepFlag() {
        return keepFlag;
    }
}
