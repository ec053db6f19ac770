/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, checks its age
 * and, on success, publishes it as the static current playlist. An expand builds a fuller playlist
 * from four string-array resources on top of that current playlist and can then save it. A save
 * writes the current playlist to a file. Each step records a LoadStatus in a field and in private
 * SharedPreferences, so the static query methods can report progress to any component with a
 * context, while cancel requests bypass the queue in onStartCommand.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591474956_e708eef807_PlaylistManager extends IntentService {

    private static final String ACTION_BASE_NAME =
            "com.brameto.laguavrillavignemp3offline.Audioplayer_1591474956_e708eef807.PlaylistManager";
    /**
     * Every action and broadcast name below is built from ACTION_BASE_NAME followed by a dot, so
     * receivers can match all of them by this prefix.
     */
    public static String getActionPrefix() { return ACTION_BASE_NAME + "."; }

    private static final String ACTION_LOAD = ACTION_BASE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + ".action.CANCEL";

    private static final String EXTRA_BASE_NAME = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE_NAME = ACTION_BASE_NAME + ".broadcast";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + ".PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + ".PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + ".PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR =  BROADCAST_BASE_NAME + ".ERROR";

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; broadcastError and broadcastNotLoadedPlaylist
     * put its name in their intents.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Holds the task of the latest load or save, since savePlaylist reuses this field, so that
     * cancel requests and onDestroy can reach it from another thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it survives between intents and service instances. The load and expand broadcasts
     * set it, setCurrentPlaylist replaces it, and the expand and save actions take their input
     * from it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFERENCES_BASE_NAME = ACTION_BASE_NAME;
    private static final String PREFERENCES_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1591474956_e708eef807_PlaylistManager() {
        super("Audioplayer_1591474956_e708eef807_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A task is left alone while the status is SAVING, so a pending write is not cut off when
        // the service stops.
        if ((status != LoadStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents reach here on the main thread before being queued, so a cancel takes effect
        // while the worker is still busy with an earlier job; the cancel intent is then still
        // queued and ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591474956_e708eef807_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded
        // through this intent are never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms; a file whose timestamp is
                // 90,000,000 ms old is then reported STALE.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // A task that stopped early leaves loadPlaylist returning null with the status
                // still LOADING. This check runs first, so that case is reported as
                // CANCELLED_LOADING and not as not loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    broadcastLoadedPlaylist(loadedPlaylist, filename);
                } else {
                    broadcastNotLoadedPlaylist(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylist.id;
                // All four ids must name string-array resources, since getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this test, and savePlaylist then rejects it and
                // broadcasts ERROR_SAVING after the expansion itself has succeeded.
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        && (!"".equals(filename));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            playlistExpander.category = loadedPlaylist.category;
                            playlistExpander.keywords = loadedPlaylist.keywords;
                            expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A missing expander counts as not cancelled, so a null result falls through to
                // ERROR_EXPANDING.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The service and the broadcast both get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // Runs only after the expanded broadcast, which has already made the
                            // expanded playlist the current one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final Playlist playlistToBeSaved = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or empty filename is not checked here; savePlaylist
                // handles both by reporting ERROR_SAVING.
                savePlaylist(playlistToBeSaved, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Receivers tell the cause apart by the status name, for example ERROR_LOADING, NOT_FOUND or
     * CANCELLED_EXPANDING. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoadedPlaylist(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new one.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These queries read the persisted status, not the service field, so they work from any
     * context even when no service instance exists; a status left behind by a finished or killed
     * job is still reported.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(final LoadStatus status) {
        this.status = status;
        // Each status change is written synchronously with commit, so a query made right after
        // sees it.
        saveStatus(PREFERENCES_STATUS, status);
    }

    private void saveStatus(final String key, final LoadStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_BASE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_BASE_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
            // LoadStatus name; only saveStatus writes this key, and it always uses name().
            status = LoadStatus.valueOf(preferences.getString(
                    PREFERENCES_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistFile();
        // The volatile field is read once into a local so the rest of the method works on that one
        // task object.
        final Playlist.PlaylistFile playlistLoader = this.playlistLoader;
        if (playlistLoader != null) {
            try {
                // The current time is taken before reading, so the age is measured from the start
                // of the load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMilliSecs = now - playlistLoader.timestamp;
                    // A negative age means the file's timestamp lies in the future, and that is
                    // treated as stale too. With a limit of 3,600,000 ms, an age of 3,600,001 ms
                    // is stale while 3,600,000 ms is accepted.
                    if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // Too old: reported as stale and not returned
                        setStatus(LoadStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // The service is told before onHandleIntent broadcasts the loaded playlist
                        // and makes it current.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        if (!(playlistToBeSaved == null || filename == null || "".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            // The save task goes into the shared loader field, so a cancel request can mark it
            // cancelled while it runs; onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlistToBeSaved);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                // The return skips the shared error handling below, so a successful save sends
                // only the saved broadcast.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null or empty playlist or filename, and when the write throws or is
        // cancelled.
        setStatus(LoadStatus.ERROR_SAVING);
        // The filename is passed as given, so it is left out of the error broadcast when null.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
