package com.brameto.laguavrillavignemp3offline;

// What keeps the cache states of the tracks: told of each change through its StatusListener.
public interface CacheController {
    /**
     * Called with the track's key and its new state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
