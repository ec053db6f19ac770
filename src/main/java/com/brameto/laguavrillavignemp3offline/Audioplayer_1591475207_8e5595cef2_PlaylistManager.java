/*
 * Runs playlist load, expand, save and cancel requests on the service's worker thread and reports
 * each outcome as a local broadcast. onHandleIntent chooses the action. loadPlaylist and
 * savePlaylist do the file work through a PlaylistFile, and expansion builds a new playlist from
 * four string-array resources through a PlaylistExpander. Every status change goes through
 * setStatus, which stores it both in the status field and in shared preferences, so the static is…
 * helpers can read it from other components. A loaded or expanded playlist becomes the static
 * current playlist, and later expand and save requests work on it, so one of those must succeed
 * first. Cancel requests are caught in onStartCommand so they act while another request is still
 * running.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.laguavrillavignemp3offline.Playlist.PlaylistExpander;
import com.brameto.laguavrillavignemp3offline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591475207_8e5595cef2_PlaylistManager extends IntentService {
    /**
     * The preferences file name also serves, with a trailing dot, as the prefix for the action and
     * broadcast names below.
     */
    public static final String PLAYLIST_MANAGER_PREFS = "com.brameto.laguavrillavignemp3offline.Audioplayer_1591475207_8e5595cef2.PlaylistManager";

    public static final String PREFIX = PLAYLIST_MANAGER_PREFS + '.';

    public static final String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    public static final String EXTRA_FILENAME = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; it is the maximum age used when a load intent carries
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_AGE_1_DAY = 1 * 24 * 60 * 60 * 1000L;

    /**
     * Static, so it outlives each service instance; expand and save read it, and only the notify
     * methods and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand sets the cancel flags on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFile fileLoader;
    private volatile PlaylistExpander expander;
    /**
     * The in-memory status is what broadcasts report; the copy in preferences is what readStatus
     * returns.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591475207_8e5595cef2_PlaylistManager() {
        super(Audioplayer_1591475207_8e5595cef2_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A maximum age of 0 turns off the staleness test in loadPlaylist, so a load started from this
     * intent never ends as STALE.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Audioplayer_1591475207_8e5595cef2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to its enum constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = LoadStatus.valueOf(preferences.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored status rather than a field, so the result reflects the last status written
     * by any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING|| status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1591475207_8e5595cef2_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs at once, while a queued intent would wait until
        // the running task finished. It marks the running loader and expander as cancelled, and
        // the loops in onHandleIntent observe that. The intent is still passed on to super and
        // queued, but onHandleIntent does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = PlaylistFile.TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always sets it
                // to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_1_DAY);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any of the three sources turns the result into
                    // CANCELLED_LOADING, even if loadPlaylist has already set FRESH and passed the
                    // playlist to AudioService.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            notifyPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // In this case loadPlaylist has left the reason in the status (STALE,
                            // NOT_FOUND or ERROR_LOADING), and the NOT_LOADED broadcast carries
                            // it.
                            notifyPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename fails at once, without touching any file.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                String playlistId = null;

                // Expansion works only on the current playlist, so a load or an earlier expand
                // must have set it.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because only "" is excluded; if the save
                    // flag is set, savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the playlist's id, name and metadata, then
                                // takes the four arrays as parallel track lists; build returns the
                                // new playlist.
                                expander = new PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {

                                    String[] trackFiles = resources.getStringArray(trackFilesResId);
                                    String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                    String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.artist = playlist.artist;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander
                                            .expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    else {
                        // Ends here, so the check below does not report a second error.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Checked again after expand returns, because a cancel can arrive on the main
                    // thread while the expander is running.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // Order matters: the status becomes EXPANDED, AudioService receives
                            // the playlist, and the broadcast then makes it the current playlist.
                            // Only after that does the optional save run, which moves the status
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(LoadStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            notifyPlaylistExpanded(expandedPlaylist);

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                    else {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // savePlaylist sets SAVING again itself, because it is also reached from the
                // expand path.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename before any file work; otherwise it ends
     * in SAVED or ERROR_SAVING and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Stored in the field so that a cancel request or onDestroy can reach this save while it
        // runs.
        fileLoader = new PlaylistFile(playlist);
        try {
            if (fileLoader != null) {
                fileLoader.save(this, filename);
            }
            // A cancelled save throws too, so only a written file is SAVED.
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and is fresh enough.
     * In every other case it returns null and leaves the reason in the status, except after a
     * silent cancel, where the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        fileLoader = new PlaylistFile();
        Playlist playlist = null;
        if (fileLoader != null) {
            // Taken before the load, so the age is measured against the time the load started.
            final long now = System.currentTimeMillis();
            try {
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: a timestamp two days old gives an age of 172,800,000, which is more
                    // than 86,400,000, so the playlist is STALE and null is returned. A timestamp
                    // in the future (negative age) also counts as stale, and a maxAge of 0 or less
                    // never does.
                    final long age = now - fileLoader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent decides
                        // whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the current status name so receivers can tell which step failed or was cancelled;
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current playlist is replaced before the broadcast is sent, so a receiver that calls
     * getCurrentPlaylist sees the new one.
     */
    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loading, it becomes the current playlist before receivers are told, and later expand
     * or save requests then use the expanded version.
     */
    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Cancel running tasks; a save in progress is left to finish.
        if (status != LoadStatus.SAVING && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = PlaylistFile.TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets both copies together, so broadcasts and the static readers report the same value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows is sent.
                editor.commit();
            }
        }
    }
}
