package com.brameto.laguavrillavignemp3offline;

// The cache state of one track, kept under its uri in an AudioCacheMap.
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance for every unknown track. A change to its public fields would show for all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status state = Status.NONE;
    // Whether the file in the cache is the one to play.
    public boolean cached;
    // The file's name within the cache directory; "" for none.
    public String fileName = "";
    // Bytes downloaded, or the playback position, as the caller keeps it.
    public int progress;

    // A shared item for a track the cache does not know.
    public static CacheItem empty() {
        return EMPTY;
    }
}
