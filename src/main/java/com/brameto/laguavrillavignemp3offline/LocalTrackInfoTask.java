package com.brameto.laguavrillavignemp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track given by its file path or uri.
public class LocalTrackInfoTask extends TrackInfoTask<String> {
    public LocalTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A leading "/" is taken as a file path; anything else is passed as a uri with no
            // headers.
            if (uris[0].startsWith("/")) {
                retriever.setDataSource(uris[0]);
            } else {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            return readTags(retriever, uris[0]);
        } catch (RuntimeException e) {
            // A RuntimeException also covers the IllegalArgumentException that setDataSource
            // throws for a bad path or uri.
            failed = true;
            // No tags to read: the item has its uri alone
            return new AudioItem(uris[0], null, null, AudioItem.Type.AUDIO);
        } finally {
            try {
                // An exception thrown here would replace the returned item, so it is swallowed.
                retriever.release();
            } catch (Exception e) {
                // Nothing to release
            }
        }
    }
}
