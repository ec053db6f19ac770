package com.brameto.laguavrillavignemp3offline;

/**
 * Forwards track-load callbacks for one item back to the owning activity.
 */
final class Audioplayer_1591475207_8e5595cef2$16 implements TrackLoader.TrackLoadListener {
    final Audioplayer_1591475207_8e5595cef2 owner;
    final AudioItem item;

    Audioplayer_1591475207_8e5595cef2$16(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        Audioplayer_1591475207_8e5595cef2.access$3300(this.owner, this.item, trackResult);
    }

    @Override
    public final void onTrackLoadError(String errorMessage, int i) {
        // Only these error codes keep their message
        if (i == -3 || i == -1) {
            this.owner.trackLoadError = errorMessage;
        }
    }
}
