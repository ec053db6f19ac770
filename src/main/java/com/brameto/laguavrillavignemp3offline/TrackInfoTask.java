package com.brameto.laguavrillavignemp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets the info of one track off the main thread and hands it to its listener, unless the task
 * was cancelled first.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
    private final TrackInfoListener listener;
    // The statistics that a live stream's task read, else empty().
    protected IcecastStats stats = IcecastStats.empty();
    // Set by a task that could not read its source.
    protected volatile boolean failed;
    private Runnable onFailure;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    // Runs instead of the listener when the source cannot be read; without it the listener gets
    // the item with what could be had.
    public void setOnFailure(Runnable onFailure) {
        // Must be set before the task finishes, because onPostExecute reads it on the main thread.
        this.onFailure = onFailure;
    }

    @Override
    protected void onPostExecute(AudioItem audioItem) {
        // After a cancel, neither the listener nor onFailure hears anything.
        if (isCancelled()) {
            return;
        }
        // Without an onFailure, a failed task still hands the listener its partial item and the
        // stats it has.
        if (failed && onFailure != null) {
            onFailure.run();
        } else {
            listener.trackInfoRetrieved(audioItem, stats);
        }
    }

    // The tags the retriever read from its data source, as an item of the given uri.
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri) {
        // The retriever must already have its data source. extractMetadata gives null for a
        // missing tag, so any of these fields can be null.
        AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                // The retriever has no comment tag; the genre describes the track best.
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE), AudioItem.Type.AUDIO);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }
}
