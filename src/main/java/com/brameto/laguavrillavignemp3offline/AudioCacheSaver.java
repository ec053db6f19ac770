package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService registered under a file name to the app's private
 * file of that name. Runs in the foreground, with its notification, until it is done.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.brameto.laguavrillavignemp3offline.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.brameto.laguavrillavignemp3offline.AudioCacheSaver.broadcast.";
    static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final int NOTIFICATION_ID = 615689;

    // Set when the service is stopped while it writes; the file is then left as it was.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a cache service running in the foreground, on the cache's channel.
    static Notification buildNotification(Service service, int textResId) {
        // Notification channels exist only from Android O. Creating the existing channel again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            service.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(textResId))
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued for the worker, so the service
        // is in the foreground before work begins.
        startForeground(NOTIFICATION_ID, buildNotification(this, R.string.saving_audio_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // ERROR covers both an unregistered name and a failed write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    write(this, fileName, cacheMap);
                    result = "SAVED";
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // Writes a cache map to the app's private file of that name.
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's whole content rather than appending.
        OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            out.write(cacheMap.toJson().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
