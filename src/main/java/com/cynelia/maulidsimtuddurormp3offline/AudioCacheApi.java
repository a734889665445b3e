/*
 * Per-URI reads and updates that a bound client can make on audio cache items, each keyed by the
 * item's source URI.
 */
package com.cynelia.maulidsimtuddurormp3offline;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi {
    CacheItem getItem(String fromUri);

    boolean isLoaded(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    void setItemState(String fromUri, CacheItem.ItemState state);

    void setProgress(String fromUri, int progress);
}
