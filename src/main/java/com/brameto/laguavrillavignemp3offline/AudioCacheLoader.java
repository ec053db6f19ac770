/*
 * Loads one saved audio cache on the IntentService worker thread. The named private file is parsed
 * as JSON into an AudioCacheMap sized by AudioCacheService's default, and that map is registered
 * under the file name unless the service was destroyed meanwhile. Each handled intent ends in a
 * local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, carrying the
 * file name and the merge flag back to the receiver.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file of the given name and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.brameto.laguavrillavignemp3offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brameto.laguavrillavignemp3offline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.brameto.laguavrillavignemp3offline.AudioCacheLoader.broadcast.";

    // Set when the service is stopped while it reads; nothing is registered then.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String result;
        try {
            AudioCacheMap cacheMap = read(this, fileName);
            // Checked after the read, so a map that finished reading while onDestroy ran is
            // dropped instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before the IOException case, since it is a subclass; a missing file, or a
            // null or empty name from read, gets its own result.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only passed through to the receiver; it is false when the intent was
        // null or lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The map kept in the app's private file of that name.
    static AudioCacheMap read(android.content.Context context, String fileName) throws IOException, JSONException {
        // A null or empty name is reported as a missing file, so the caller's FILE_NOT_FOUND
        // branch covers it.
        if (fileName == null || fileName.length() == 0) {
            throw new FileNotFoundException("No cache file name");
        }
        return AudioCacheMap.fromJson(Playlist.read(context.openFileInput(fileName)),
                AudioCacheService.getDefaultCacheSize());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
