/*
 * Keeps a map of cached audio items for the current cache key and serves it to bound clients as a
 * CacheController, or acts on start intents in onStartCommand. Downloading, saving, loading and
 * file deletion run outside this class: it starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater or FileDeleteTask, and its four inner receivers turn their
 * local broadcast results back into map updates and this service's own broadcasts. A static
 * registry shares AudioCacheMap instances by key with that code. The cache counts as changed when
 * the status listener stamps lastChangeTime after the last confirmed save. activeDownloads and
 * downloadingNames track running downloads; a foreground notification stays up while any runs, and
 * the cache is saved once the last one ends.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by forwarding each call to cacheMap. Every forwarding method checks
 * cacheMap for null first, because onDestroy sets it to null while a bound client may still call
 * in.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the private SharedPreferences file that holds one "notfound_<key>" boolean per cache
     * file name, written by markNotFound and read by isNotFound.
     */
    private static final String PREFERENCES_KEY = "AudioCacheService";
    /**
     * Start actions handled in onStartCommand. ACTION_START and ACTION_SET_ITEM do nothing there;
     * the others save, load, download or delete.
     */
    private static final String ACTION_START = "com.brameto.laguavrillavignemp3offline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.brameto.laguavrillavignemp3offline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.brameto.laguavrillavignemp3offline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.brameto.laguavrillavignemp3offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.brameto.laguavrillavignemp3offline.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.brameto.laguavrillavignemp3offline.AudioCache.action.SET_ITEM";
    /**
     * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT, to
     * report results to listeners in the same process.
     */
    private static final String BROADCAST_ERROR = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_STATUS_CHANGE = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.brameto.laguavrillavignemp3offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra keys shared by the intents this service sends to the helper services and the
     * broadcasts it reads back from them, so both sides must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.brameto.laguavrillavignemp3offline.extra.FILENAME";
    private static final String EXTRA_FILE = "com.brameto.laguavrillavignemp3offline.extra.FILE";
    private static final String EXTRA_FROM_URI = "com.brameto.laguavrillavignemp3offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brameto.laguavrillavignemp3offline.extra.TO_PATH";
    private static final String EXTRA_PATH = "com.brameto.laguavrillavignemp3offline.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.brameto.laguavrillavignemp3offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.brameto.laguavrillavignemp3offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.brameto.laguavrillavignemp3offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brameto.laguavrillavignemp3offline.extra.MERGE_AND_DELETE";
    private static final String EXTRA_STATUS = "com.brameto.laguavrillavignemp3offline.extra.STATUS";
    private static final String EXTRA_TIMESTAMP = "com.brameto.laguavrillavignemp3offline.extra.TIMESTAMP";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.brameto.laguavrillavignemp3offline.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUTOPLAY = "com.brameto.laguavrillavignemp3offline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brameto.laguavrillavignemp3offline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.brameto.laguavrillavignemp3offline.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.brameto.laguavrillavignemp3offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brameto.laguavrillavignemp3offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brameto.laguavrillavignemp3offline.extra.KEY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brameto.laguavrillavignemp3offline.extra.UNACCEPTABLE_MIME_TYPES";

    // File downloader (custom local broadcasts)
    private static final String DOWNLOADER_ACTION_CANCEL = "com.brameto.laguavrillavignemp3offline.FileDownloader.action.CANCEL";
    /**
     * FileDownloaderReceiver listens for these five downloader results; cancelDownload sends the
     * CANCEL action to the downloader service.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.brameto.laguavrillavignemp3offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.brameto.laguavrillavignemp3offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.brameto.laguavrillavignemp3offline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.brameto.laguavrillavignemp3offline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.brameto.laguavrillavignemp3offline.FileDownloader.broadcast.ERROR";
    // File saver (custom local broadcasts)
    private static final String SAVER_BROADCAST_SAVED = "com.brameto.laguavrillavignemp3offline.AudioCacheSaver.broadcast.SAVED";
    /**
     * AudioCacheSaverReceiver matches these against savingFileName; a result for any other file
     * name is ignored.
     */
    private static final String SAVER_BROADCAST_CANCELLED = "com.brameto.laguavrillavignemp3offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.brameto.laguavrillavignemp3offline.AudioCacheSaver.broadcast.ERROR";
    // File loader (custom local broadcasts)
    private static final String LOADER_BROADCAST_LOADED = "com.brameto.laguavrillavignemp3offline.AudioCacheLoader.broadcast.LOADED";
    /**
     * AudioCacheLoaderReceiver handles these together with BROADCAST_FILE_NOT_FOUND, declared at
     * the end of the class.
     */
    private static final String LOADER_BROADCAST_CANCELLED = "com.brameto.laguavrillavignemp3offline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.brameto.laguavrillavignemp3offline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Passed as the first constructor argument of every AudioCacheMap built in this class: in the
     * constructor, in selectCache and in onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Registry of maps by cache file name. It is static, so it outlives each service instance and
     * is shared with any code in the process that calls getCache. registerCache creates it lazily
     * as a ConcurrentHashMap, so it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * File name of the save or load in flight, or "" when none runs. saveCache and loadCacheFile
     * start nothing for the name already held, and the receivers accept only results for the held
     * name, apart from merge-and-delete loads.
     */
    private String savingFileName, loadingFileName;
    /**
     * currentKey names the file cacheMap belongs to; "" means no key has been chosen yet, which
     * setCurrentKey treats as a case where it merges instead of saving. pendingKey is only read
     * and cleared here: a non-empty value is loaded once a save ends.
     */
    private String currentKey = "", pendingKey = "";
    private AudioCacheMap cacheMap;
    /**
     * Uris with a downloader in flight. Every removal sets the set back to null once it is empty,
     * so null and empty both mean no downloads.
     */
    private Set<String> downloadingNames;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra listener that statusChangeListener calls after it sends its own broadcast, when the
     * field is non-null.
     */
    private CacheController.StatusListener statusListener;
    /**
     * The cache counts as modified while lastChangeTime is later than lastSaveTime. lastSaveTime
     * only advances when the saver confirms a save of savingFileName, to saveStartTime, when that
     * save was started, so that a change made while it runs still counts as unsaved.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Number of downloads holding the foreground notification. Every decrement clamps it at zero,
     * then saves the cache if changed and calls stopForeground.
     */
    private int activeDownloads;

    /**
     * Instance field initializers, including deleteListener declared further down, run before this
     * body, so the map gets a non-null delete listener. Its status listener is attached only in
     * onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call counts as one active download; startDownload calls it only when it starts a
     * downloader. The receivers decrement the count and call stopForeground once it reaches zero.
     */
    private void startForegroundNotification(Notification notification) {
        // The count rises before startForeground, so the receiver that ends this download can
        // bring it back to zero and stop the foreground state.
        activeDownloads++;
        // Every download uses the same notification id, so all of them share one notification,
        // which the progress handler updates with notify.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null map removes the key instead, so registerCache("a",
     * null) drops entry "a" while registerCache("", map) changes nothing.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if ((key != null) && (key.length() > 0)) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(key, cacheMap);
                }
                else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any cache has been registered, or when the key
     * is absent.
     */
    public static AudioCacheMap getCache(String key) {
        return (((key != null) && (key.length() > 0)) && (caches != null)) ? (caches.get(key)) : null;
    }

    /**
     * Stores notfound_<key> = true. apply writes it asynchronously, but later reads through the
     * same SharedPreferences see the value at once. After this, mergeAndDelete skips that key.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second request for the key already being saved is dropped until the saver replies. The map
     * is registered under the key before the saver starts, and only the key goes into the intent.
     * saveStartTime is stamped so a confirmed save moves lastSaveTime to the moment the save
     * began.
     */
    private void saveCache(String key, AudioCacheMap cacheMap) {
        if ((key != null) && (key.length() > 0) && (cacheMap != null) && (!key.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, cacheMap);
            intent.putExtra(EXTRA_FILENAME, key);
            savingFileName = key;
            saveStartTime = System.currentTimeMillis();
            // startForegroundService is needed from Android O on to start a service while the app
            // may be in the background; ContextCompat falls back to startService on older
            // releases.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for the key, this installs an empty map, registers it and starts a
     * load; the loader's LOADED result calls this again with merge on. When a map is registered,
     * it gets this service's listeners, because it may have been built elsewhere. With
     * mergeOldCache it takes in the entries of the map in use, unless both are the same object,
     * and then becomes the current map.
     */
    private void selectCache(String key, boolean mergeOldCache) {
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(key, cacheMap);
            loadCacheFile(key);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            if ((mergeOldCache) && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches, so the loader's reply for this key passes the currentKey check in
        // AudioCacheLoaderReceiver.
        currentKey = key;
    }

    /**
     * Returns the stored notfound flag. The local variable named found holds that flag, so true
     * means the file was marked as not found or already merged. A null or empty key gives false.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean found = false;
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
            if (sharedPreferences != null) {
                found = sharedPreferences.getBoolean("notfound_" + key, false);
            }
        }
        return found;
    }

    /**
     * Runs when the download count drains to zero and in onDestroy. It saves the current map under
     * currentKey; saveCache ignores an empty key.
     */
    private void saveIfChanged() {
        if (isModified()) {
            saveCache(currentKey, cacheMap);
        }
    }

    /**
     * Given to every map this service creates or adopts. A true result sends BROADCAST_DELETED; a
     * false one sends an error whose message is built from the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Send 'already in cache' custom local broadcast
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by startDownload instead of a download when the file is already on disk, with the
        // same uri and path extras as BROADCAST_DOWNLOADED.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map again before saving it, so the registry holds this exact map under
     * currentKey before setCurrentKey moves to another key.
     */
    private void saveCurrent() {
        registerCache(currentKey, cacheMap);
        saveKey(currentKey);
    }

    /**
     * Example: a change at t=1000 and a save started at t=900 and then confirmed leave
     * lastSaveTime at 900, so 1000 > 900 and the cache still counts as modified. Both fields start
     * at 0, so a new service counts as unmodified.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the foreground call and each progress update change the same
     * ongoing, silent notification. The channel it names is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given key, which may differ from currentKey when
     * ACTION_SAVE_CACHE names a file.
     */
    private void saveKey(String key) {
        saveCache(key, cacheMap);
    }

    /**
     * ArraySet keeps one entry per uri, so the DOWNLOADING broadcast adding a uri that
     * startDownload already added changes nothing.
     */
    private void addDownloading(String name) {
        if (downloadingNames == null) {
            downloadingNames = new ArraySet<>();
        }
        downloadingNames.add(name);
    }

    /**
     * A load is skipped while one for the same key is in flight. It uses plain startService,
     * unlike saveCache. When the key is the pending one, pendingKey is cleared so the saver
     * receiver does not load it a second time.
     */
    final void loadCacheFile(String key) {
        if ((key != null) && (key.length() > 0) && (!key.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            loadingFileName = key;
            startService(intent);
            if (key.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /**
     * These three setters forward to the current map and do nothing while cacheMap is null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressAndState(String key, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Sent when a download finishes, whether the result came from the downloader or through the
     * updater for another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the map's downloaded flag for the uri; does nothing when cacheMap is null.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the uri is already downloading, when a local file already exists and
     * overwrite is false, or when a downloader was started. Returns false for a null map, an empty
     * uri or no network. Only a started downloader adds one to activeDownloads and brings up the
     * foreground notification.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An uri already in downloadingNames returns true at once, so a repeated request neither
        // starts a second downloader nor raises activeDownloads.
        if (isDownloading(uri)) {
            return true;
        }
        boolean result = false;
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if ((!overwrite) && (cacheMap.hasLocalFile(uri))) {
                String fullPath = cacheMap.getFilePath(uri);
                File file = new File(fullPath);
                // An entry whose file is gone from disk falls through to a fresh download, reusing
                // the same status path as a new uri.
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, fullPath);
                    return true;
                }
            }
            // With no network the status is left unchanged and false is returned. Otherwise the
            // item turns QUEUED before the downloader exists, so cancelDownload can reach it at
            // once.
            if (NetworkSettings.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory and any missing parents; the result is not checked,
                // and an existing directory is left as it is.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new file name is generated and stored in the map before getFilePath is read
                // for EXTRA_TO_PATH, so the downloader writes to the path the map now records for
                // this uri.
                String relativePath = cacheMap.generateFileName(uri);
                cacheMap.setFileName(uri, relativePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver reads this extra from the downloader's broadcasts and
                // compares it with currentKey to decide whether the result belongs to the current
                // map or must go to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets false here; the overwrite argument only decides
                // whether the existing-file check above runs.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unaceptableMimeTypes = new ArrayList<>();
                unaceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unaceptableMimeTypes);
                // The notification starts before the service and the uri is listed after it. Every
                // receiver branch that ends a download decrements activeDownloads once.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addDownloading(uri);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? (cacheMap.getDirectory()) : "";
    }

    // Send 'deleted' custom local broadcast
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send 'error' custom local broadcast
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key must not be null, since length() is called on it. Keys flagged by markNotFound and
     * the current key are skipped. The loader's reply carries EXTRA_MERGE_AND_DELETE and is
     * handled in the merge branch of AudioCacheLoaderReceiver, which folds that file into the
     * current cache and deletes it.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            if ((!isNotFound(this, key)) && (!key.equals(currentKey))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, key);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    // Send 'error with message' custom local broadcast
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Set current cache key. The previous cache is saved and the new one is loaded from its
     * file if it is not registered yet.
     */
    public final void setCurrentKey(String key) {
        // An empty key is ignored, and so is the current key. With no map, the key is selected
        // without merging. When no key was set yet, the entries gathered before it are merged into
        // the key's cache. Example: from currentKey "a" to "b", "a" is saved first and "b" is then
        // selected without a merge, loading "b" from file if it is not registered.
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (!key.equals(currentKey)) {
                    if ((currentKey != null) && (currentKey.length() > 0)) {
                        saveCurrent();
                    }
                    else {
                        selectCache(key, true);
                        return;
                    }
                }
                else {
                    return;
                }
            }
            selectCache(key, false);
        }
    }

    /**
     * Returns false for a null uri or when no download is listed.
     */
    final boolean isDownloading(String uri) {
        return ((downloadingNames != null) && (uri != null) && (downloadingNames.contains(uri)));
    }

    /**
     * Plain download with no overwrite and no autoplay; returns the same result as startDownload.
     */
    public final boolean downloadItem(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * then sets the status and releases the download count; nothing changes here.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.Status state = cacheMap.getStatus(uri);
                if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING)) {
                    Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the map has a local file for the uri, even when the path is empty or
     * the file is missing, and false with no network or no such entry. A missing file resets the
     * item at once, while an existing one is deleted asynchronously and the map is only updated in
     * the callback.
     */
    public final boolean deleteItem(String uri) {
        boolean result = false;
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (NetworkSettings.isAvailable()) {
                if (cacheMap.hasLocalFile(uri)) {
                    String toPath = cacheMap.getFilePath(uri);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // The callback updates the map only on success. A failure leaves the
                            // item marked as downloaded and sends an error message instead. It
                            // keeps this map, because onDestroy may null the field before it runs.
                            final AudioCacheMap map = cacheMap;
                            // FileDeleteTask runs the delete off the calling thread and calls
                            // onComplete with the outcome.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        map.setDownloaded(uri, false);
                                        map.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, toPath);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(new String[]{toPath});
                        }
                        else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        return (cacheMap != null) ? (cacheMap.getItem(uri)) : (CacheItem.empty());
    }

    /**
     * These three lookups return false or "" when there is no current map.
     */
    public final boolean containsItem(String uri) {
        return (cacheMap != null) && (cacheMap.contains(uri));
    }

    public final boolean hasLocalFile(String uri) {
        return (cacheMap != null) && (cacheMap.hasLocalFile(uri));
    }

    public final String getFilePath(String uri) {
        return (cacheMap != null) ? (cacheMap.getFilePath(uri)) : "";
    }

    public final String getFileName(String uri) {
        return (cacheMap != null) ? (cacheMap.getFileName(uri)) : "";
    }

    // Send 'loaded' custom local broadcast
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Send 'cancelled' custom local broadcast
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service adopts. Each call stamps lastChangeTime, which makes
     * isModified true until a save started later is confirmed, then sends the status name as
     * EXTRA_STATUS and forwards to statusListener.
     */
    final CacheController.StatusListener statusChangeListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service, through which clients reach the
        // CacheController methods.
        return new ServiceBinder<>(this);
    }

    // Receives save results and sends them as broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only results for savingFileName count; others, such as a reply for a save superseded
            // by onDestroy, are dropped. All three outcomes clear savingFileName so a new save can
            // start and then load a waiting pendingKey.
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // Only a confirmed save advances lastSaveTime, and only to the time the save
                    // began, so changes made during the save keep the cache modified.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // loadCacheFile already clears pendingKey when it starts the load; the
                    // assignment below also clears it when the load was skipped because the same
                    // key was already loading.
                    if ((pendingKey != null) && (pendingKey.length() > 0)) {
                        loadCacheFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingKey != null) && (pendingKey.length() > 0)) {
                        loadCacheFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingKey != null) && (pendingKey.length() > 0)) {
                        loadCacheFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }

        // Send 'saved' custom local broadcast
        final void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    // Receives file load results and sends them as broadcasts
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Normal loads are accepted only for currentKey; a load for a key that was changed
            // away from meanwhile is dropped and loadingFileName is left as it is.
            // Merge-and-delete loads take a separate branch.
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (!mergeAndDelete) {
                        if (fileName.equals(currentKey)) {
                            // selectCache now finds the registered map for the file and merges the
                            // map in use into it when they differ.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingKey)) {
                                pendingKey = "";
                            }
                            // Stamped as a change so the loaded and merged state is written back
                            // by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                    else {
                        // The map the loader registered under this file name becomes the current
                        // map after the old one is merged into it, and is registered under
                        // currentKey. The source file is then deleted, flagged not found so
                        // mergeAndDelete skips it, and removed from the registry. No such map
                        // means nothing happens.
                        if (fileName.length() > 0) {
                            if (!fileName.equals(currentKey)) {
                                AudioCacheMap cacheMap = getCache(fileName);
                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.deleteListener = deleteListener;
                                        cacheMap.statusListener = statusChangeListener;
                                        if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                            cacheMap.merge(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = cacheMap;
                                        registerCache(AudioCacheService.this.currentKey, AudioCacheService.this.cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete result is ignored, since the
                                    // notfound flag already stops any later merge of this file.
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                            }
                                        });
                                        task.execute(new String[]{path});
                                    }
                                    // Mark this file as checked so it is not merged again
                                    markNotFound(AudioCacheService.this, fileName);
                                    // Remove static cache entry
                                    if ((fileName.length() > 0) && (caches != null)) {
                                        caches.remove(fileName);
                                    }
                                    // Mark changes so this new cache will be saved
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                }
                            }
                        }
                    }
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                // A cancelled load clears loadingFileName so the same key can be loaded again.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // For a merge-and-delete load, a missing file is flagged so mergeAndDelete never
                // asks for it again. For a normal load of the file in flight it becomes a plain
                // error broadcast.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                // Errors in merge-and-delete loads are dropped with no broadcast. A normal load
                // error clears loadingFileName only when it matches.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Receives download results and sends them as broadcasts
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // isCurrent is true when the download was started for the current key. Each branch
            // below also acts when the current map contains the uri, which covers a download
            // started under another key for an uri this cache also holds.
            String action = intent.getAction();
            String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = ((cacheName != null) && (cacheName.equals(currentKey)));
            // Adds the uri again; the set ignores a duplicate, and it also covers a download the
            // downloader reports that this instance did not list.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cacheMap.contains(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // The actions are distinct, so at most one branch of this chain and the one above runs
            // per broadcast.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cacheMap.contains(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the uri is removed from the set, because that decides below
                        // whether this result ends a counted download.
                        boolean isDownloading = ((isCurrent) || (isDownloading(fromUri)));
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUri);
                            if (downloadingNames.isEmpty()) downloadingNames = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the count drains to zero, saveIfChanged writes the new status, and
                        // stopForeground(true) removes the shared notification.
                        if (isDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If the download belongs to another cache, let AudioCacheUpdater record it in that cache
                    if (!isCurrent) {
                        // Launch another service that would merge this download's results
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed by AudioCacheUpdater; the updater intent
                        // copies every original extra and then sets the cache name, key and path
                        // explicitly.
                        if ((cacheName != null) && (!cacheName.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cacheMap.contains(fromUri))) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                        int cutStart;
                        if (fileName != null) {
                            cutStart = fileName.lastIndexOf('/');
                            if (cutStart < 0)
                                cutStart = fileName.lastIndexOf('\\');
                            if (cutStart >= 0)
                                fileName = fileName.substring(cutStart + 1);
                        }
                        else {
                            fileName = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                // The status is set only when the download belongs to the current map.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cacheMap.contains(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Released even when the current map, of another key by now, lacks the uri.
                    if ((isCurrent) || (isDownloading(fromUri))) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUri);
                            if (downloadingNames.isEmpty()) downloadingNames = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                // The error text from the downloader goes into EXTRA_FILE of the broadcast;
                // without one, broadcastError sends an empty EXTRA_FILE.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrent) || (cacheMap.contains(fromUri))) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // Released even when the current map, of another key by now, lacks the uri.
                    if ((isCurrent) || (isDownloading(fromUri))) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(fromUri);
                            if (downloadingNames.isEmpty()) downloadingNames = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        // Send 'downloading' custom local broadcast
        private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads that belonged to another cache key. Each
     * outcome releases the download count only when the uri is still listed, so a download already
     * counted down by FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A SAVED result always produces a DOWNLOADED broadcast; the count and the
                    // notification are changed only when this instance still lists the uri.
                    if (isDownloading(key)) {
                        if (downloadingNames != null) {
                            downloadingNames.remove(key);
                            if (downloadingNames.isEmpty()) downloadingNames = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled and failed updates send no broadcast of their own; they only release a
                // download still listed.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0) && (isDownloading(key))) {
                    if (downloadingNames != null) {
                        downloadingNames.remove(key);
                        if (downloadingNames.isEmpty()) downloadingNames = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0) && (isDownloading(key))) {
                    if (downloadingNames != null) {
                        downloadingNames.remove(key);
                        if (downloadingNames.isEmpty()) downloadingNames = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor has normally built a map already; a replacement is made only for null or
        // AudioCacheMap.EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached here rather than in the constructor, which sets only the
        // delete listener.
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered once and only for its own actions with CATEGORY_DEFAULT.
        // Registering the saver and loader also resets their in-flight names to "", so no stale
        // guard blocks the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null, since getAction and equals are called
        // on them. With START_NOT_STICKY the system does not restart the service after a kill,
        // which would deliver a null intent.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing file name falls back to currentKey; when both are empty, saveCache ignores
            // the request.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentKey != null) && (currentKey.length() > 0)) {
                    fileName = currentKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Equivalent to "not onlyIfChanged, or modified": a request with onlyIfChanged set is
            // dropped while isModified is false, and any other request saves.
            if ((!onlyIfChanged) || (onlyIfChanged && (isModified()))) {
                saveKey(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // The loaded result replaces the current map only when the name equals currentKey; see
            // AudioCacheLoaderReceiver.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentKey != null) && (currentKey.length() > 0)) {
                    fileName = currentKey;
                }
            }
            loadCacheFile(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // DO NOT USE THIS ACTION (USE CacheController INTERFACE DIRECTLY)
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The result of startDownload is not reported back to the sender; outcomes arrive as
            // broadcasts.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // deleteItem returns false with no network or no local file; that result is not
            // reported either.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }
        // Do not restart the service with the last intent if the system kills it
        return START_NOT_STICKY;
    }

    // Called when the overall system is running low on memory
    @Override
    public void onLowMemory() {
        // Adds nothing to the base implementation; caches are not trimmed here.
        super.onLowMemory();
    }

    // Called when the service is no longer used and is being destroyed
    @Override
    public void onDestroy() {
        // Receivers go first, so results that arrive later, including the reply to the save below,
        // are no longer handled. In-flight names are reset with their receivers.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, since saveCache needs the map. The listeners are then
        // detached so the map, which stays in the static registry, stops calling into this
        // destroyed service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Request onRebind when clients bind again
        return true;
    }

    /*
     * This is called if the service is currently running and the user has removed a task that comes from the service's application. If you have set FLAG_STOP_WITH_TASK then you will not receive this call; instead, the service will simply be stopped.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        // Only the base behaviour runs; downloads keep running after the task is removed.
        super.onTaskRemoved(intent);
    }

    // 'Set item downloaded' custom local broadcasts
    private static final String ACTION_SET_DOWNLOADED = "com.brameto.laguavrillavignemp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Broadcasts read by AudioCacheUpdaterReceiver; ACTION_SET_DOWNLOADED above is the action of
     * the intent FileDownloaderReceiver sends to AudioCacheUpdater.
     */
    private static final String UPDATER_BROADCAST_SAVED = "com.brameto.laguavrillavignemp3offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.brameto.laguavrillavignemp3offline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.brameto.laguavrillavignemp3offline.AudioCacheUpdater.broadcast.ERROR";
    // File loader (custom local broadcast)
    private static final String BROADCAST_FILE_NOT_FOUND = "com.brameto.laguavrillavignemp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
}
