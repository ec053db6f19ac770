package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not AudioCacheService's current one: loads that
 * cache's file, marks the track downloaded at its path and saves the file again. Runs in the
 * foreground, with its notification, until it is done.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.brameto.laguavrillavignemp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.brameto.laguavrillavignemp3offline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brameto.laguavrillavignemp3offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brameto.laguavrillavignemp3offline.extra.KEY";
    private static final String EXTRA_PATH = "com.brameto.laguavrillavignemp3offline.extra.PATH";
    private static final int NOTIFICATION_ID = 615690;

    // Set when the service is stopped while it works; the file is then left as it was.
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.saving_audio_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents do nothing and send no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            // The registered map, when that cache is in memory, else its file, else a new one.
            AudioCacheMap cacheMap = AudioCacheService.getCache(cacheName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, cacheName);
                } catch (FileNotFoundException e) {
                    // No file yet: the download is recorded in a new, empty map of the default
                    // size.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else if (key != null && key.length() > 0 && path != null && path.length() > 0) {
                // Only the file's name is kept; getFilePath rebuilds the path from the cache
                // folder, so a path outside that folder would not be found again.
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is written even when the map was the registered one, so memory and file
                // agree.
                AudioCacheSaver.write(this, cacheName, cacheMap);
                result = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are echoed, so receivers get the cache name, key and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
