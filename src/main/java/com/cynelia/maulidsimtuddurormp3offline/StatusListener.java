/*
 * Told of an item's new state, but only when AudioCacheMap.setState sees a real change.
 */
package com.cynelia.maulidsimtuddurormp3offline;

/**
 * Hears every change of an item's state.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.ItemState state);
}
