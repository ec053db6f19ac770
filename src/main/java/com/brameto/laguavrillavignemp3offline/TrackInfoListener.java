package com.brameto.laguavrillavignemp3offline;

// Told of the info a TrackInfoTask got for a track.
public interface TrackInfoListener {
    /**
     * Called on the main thread, and never for a task that was cancelled.
     */
    void trackInfoRetrieved(AudioItem audioItem, IcecastStats stats);
}
