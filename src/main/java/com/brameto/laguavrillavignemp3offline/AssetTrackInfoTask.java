/*
 * Reads the tags of one track stored as an app asset, off the main thread: a
 * MediaMetadataRetriever is pointed at the asset's bytes and handed to the inherited readTags, and
 * the result comes back as an AudioItem.
 */
package com.brameto.laguavrillavignemp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

// Reads the tags of a track in the app's assets.
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover a slice of
            // the packed app file rather than a whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever, "");
        } catch (RuntimeException e) {
            // A failure returns an item with an empty uri and no title or description instead of
            // throwing, with the flag marking it as failed.
            failed = true;
            return new AudioItem("", null, null, AudioItem.Type.AUDIO);
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (Exception e) {
                // Nothing to release
            }
        }
    }
}
