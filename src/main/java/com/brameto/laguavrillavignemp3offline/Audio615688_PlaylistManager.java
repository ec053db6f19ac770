/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with local broadcasts. onHandleIntent picks the work by action: load
 * reads a serialized playlist file and checks its age, expand builds a fuller playlist from
 * string-array resources based on the currently loaded one, and save writes the loaded playlist to
 * a file. The result of a load or expand is kept in a static field that other classes read through
 * getLoadedPlaylist, so expand and save depend on an earlier load or setLoadedPlaylist call. Each
 * status change is written to shared preferences, so static helpers can query progress from any
 * context. A cancel request is acted on in onStartCommand on the main thread, where it flags the
 * running file task and expander.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio615688_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds a single entry, the status under STATUS_KEY, which setStatus
     * writes and getStatus reads.
     */
    private static final String SP_NAME = "com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager";
    private static final String SP_KEY_PREFIX = "com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";
    private static final String KEY_PREFIX = "com.brameto.laguavrillavignemp3offline.PlaylistManager.";
    private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_KEY_PREFIX = "com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_KEY_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_KEY_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_KEY_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_KEY_PREFIX + "CANCEL";
    private static final String BROADCAST_KEY_PREFIX = "com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_KEY_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_KEY_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_KEY_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_KEY_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_KEY_PREFIX + "ERROR";
    /**
     * 1000*60*60*24 = 86,400,000 ms, the maximum age used only when a load intent carries no
     * max-age extra; createLoadIntent always supplies 0 instead.
     */
    private static final int DAY_MILLISECS=1000*60*60*24;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Current file task, kept so that onStartCommand and onDestroy can mark it cancelled while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the last loaded or expanded playlist outlives a single service instance for as
     * long as the process lives; expand and save read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio615688_PlaylistManager() {
        super("Audio615688_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio615688_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * @param filename Filename of playlist to load.
     * @return A playlist object, loaded from a serialized file. May be null if
     * the file is missing, cannot be deserialized or is older than maxAgeMillis
     * (when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before loading, so a file's age is measured from when the load
                // began.
                long t = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancelled open leaves the status at LOADING and returns null; a failed one
                // gives ERROR_LOADING.
                if (!this.playlistFile.isCancelled()
                        && !this.playlistFile.hasFailed()) {
                    // Example: with maxAgeMillis at 86,400,000 and a timestamp two hours before t,
                    // diff is 7,200,000 and the playlist is FRESH; a timestamp later than t gives
                    // a negative diff and counts as STALE.
                    long diff = t - this.playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        playlist = this.playlistFile.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        // Null for a missing, stale, failed or cancelled load; the status set above says which.
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last status any instance wrote, even if no
     * service is running; UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus getStatus(ContextWrapper cw) {
        LoadStatus s = LoadStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            s = LoadStatus.valueOf(sp.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getPrefix() {
        return SP_KEY_PREFIX;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves
     * SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast if the
     * write throws.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replacing playlistFile lets onDestroy see this task, though onDestroy leaves it
            // alone while the status is SAVING.
            this.playlistFile = new Playlist.PlaylistFile(p);
            if (this.playlistFile == null) return;
            try {
                this.playlistFile.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates memory first, then preferences, so the broadcast that follows and static readers
     * agree on the value.
     */
    private void setStatus(LoadStatus s) {
        this.status = s;
        saveStatus(STATUS_KEY, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step runs.
     */
    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }

    /**
     * The current status goes in the broadcast so receivers can tell which failure happened;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == LoadStatus.EXPANDING;
    }

    /**
     * True while a load or expand is in progress, judged from the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus s = getStatus(cw);
        return (s == LoadStatus.LOADING || s == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus s = getStatus(cw);
        return (s == LoadStatus.SAVING || s == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file task is marked cancelled only outside SAVING, so a save in progress is not
        // flagged; the expander is cancelled whenever it is running or pending.
        if (this.status != LoadStatus.SAVING
                && this.playlistFile != null
                && (this.playlistFile.isRunning()
                || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isRunning()
                || this.expander.isPending())
                ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so the static helpers report a load in progress while
                // the file is read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra defaults to one day; a value of 0 or less disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: the service flag set by onStartCommand
                    // and either task's cancelled state all count.
                    if (this.cancelled
                            || ((this.playlistFile != null
                            && this.playlistFile.isCancelled())
                            || (this.expander != null
                            && this.expander.isCancelled()))
                            ) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        // Sent when the load finished without cancellation but produced no
                        // playlist.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                        // tells receivers why nothing was loaded.
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before broadcasting so receivers that
                            // call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(LoadStatus.EXPANDING);
                    // Expansion works on the currently loaded playlist; without one it fails at
                    // once with ERROR_EXPANDING.
                    Playlist originalPlaylist = loadedPlaylist, p = null;
                    if (originalPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String id = null;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpanding = false;
                    if (originalPlaylist != null) {
                        id = originalPlaylist.id;
                        // Each resource id defaults to 0 when its extra is absent.
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME); // may be null
                        // An empty filename turns saving off; a null filename does not, so it
                        // reaches savePlaylist, which rejects it with ERROR_SAVING.
                        saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before building stops here and reports the original
                    // playlist id.
                    if (this.cancelled) {    // cancelled during expanding
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the original id and name, and the other
                            // metadata is copied onto it before the tracks are added.
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (this.expander != null) {
                                String[] files = r.getStringArray(filesResId),
                                        titles = r.getStringArray(titlesResId),
                                        descriptions = r.getStringArray(descriptionsResId),
                                        trackTypes = r.getStringArray(trackTypesResId);
                                this.expander.description = originalPlaylist.description;
                                this.expander.artist = originalPlaylist.artist;
                                this.expander.album = originalPlaylist.album;
                                this.expander.genre = originalPlaylist.genre;
                                // The four resource arrays are passed in together and the result
                                // is built into a new Playlist.
                                p = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is checked before the result, so a cancelled
                    // expander never replaces the loaded playlist.
                    if (this.expander != null
                            && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The service gets the expanded playlist, which also replaces the static
                        // just below.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static field is updated before the broadcast
                            // goes out.
                            loadedPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist may override SAVING with ERROR_SAVING, for instance when no
                        // playlist has been loaded or the filename is missing.
                        setStatus(LoadStatus.SAVING);
                        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        // The cancel intent still reaches this queue through super.onStartCommand,
                        // but there is nothing left to do for it here.
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancelling is handled in onStartCommand.
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel
        // reaches a task that is already running instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // intent is still passed on to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
