/*
 * Runs the same tests against each of three playlist manager services, given as parameters
 * together with the static setter and getter of the playlist each keeps. A test sets that
 * playlist, starts the manager with an action intent through Host, then reads the status the
 * manager writes to shared preferences and the short names of the local broadcasts it sent. The
 * tests cover SAVE and LOAD, missing and stale files, EXPAND from the app's resource arrays, and
 * how failures and CANCEL end.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The jobs of the three playlist managers, which are three variants of one service.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, the same for all three managers; action, broadcast and preference
     * names instead start from base, which depends on the manager.
     */
    private static final String EXTRA = "com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds a name for the report and for base, the manager class, and references to
        // its static playlist setter and getter.
        return Arrays.asList(
                new Object[]{"Audio615688", Audio615688_PlaylistManager.class,
                        (Consumer<Playlist>) Audio615688_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio615688_PlaylistManager::getLoadedPlaylist},
                new Object[]{"Audioplayer_1591474956_e708eef807", Audioplayer_1591474956_e708eef807_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1591474956_e708eef807_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1591474956_e708eef807_PlaylistManager::getCurrentPlaylist},
                new Object[]{"Audioplayer_1591475207_8e5595cef2", Audioplayer_1591475207_8e5595cef2_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1591475207_8e5595cef2_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1591475207_8e5595cef2_PlaylistManager::getCurrentPlaylist});
    }

    private final String base;
    private final Class<? extends Service> managerClass;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String name, Class<? extends Service> managerClass,
                               Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        // For Audio615688, LOAD becomes
        // com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.action.LOAD, and base
        // alone names the shared preferences file.
        this.base = "com.brameto.laguavrillavignemp3offline." + name + ".PlaylistManager";
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Listens for all five broadcast names of this manager; Host resets the
        // LocalBroadcastManager for every test, so receivers from earlier tests are gone.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(base + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The playlist lives in a static field, so it is cleared before each test.
        setPlaylist.accept(null);
    }

    /**
     * A null filename leaves the FILENAME extra out altogether, which the tests treat differently
     * from an empty string.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(base + ".action." + action, null, host.application, managerClass);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private void run(Intent intent) {
        // Clearing first keeps only this run's broadcasts; idle runs the job to its end.
        broadcasts.clear();
        host.application.startService(intent);
        host.idle();
    }

    private String status() {
        // Empty when the manager has never written a status.
        return host.application.getSharedPreferences(base, 0).getString("STATUS", "");
    }

    private String broadcasted() {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Cuts base plus .broadcast., 11 characters, so a name ending in
            // broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED; names are joined by spaces in
            // arrival order.
            names.append(names.length() > 0 ? " " : "").append(intent.getAction().substring(base.length() + 11));
        }
        return names.toString();
    }

    private static Playlist playlist() {
        // Two tracks: a local file of type audio and a URL of type live_stream, so a round trip
        // must keep each track's uri, description and type.
        return new Playlist.PlaylistExpander("stored", "Stored list").expand(
                new String[]{"a.wav", "http://127.0.0.1:1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"audio", "live_stream"}).build();
    }

    @Test
    public void saveThenLoadGivesTheSameTracks() {
        setPlaylist.accept(playlist());
        run(intent("SAVE", "list.json"));
        assertEquals("SAVED", status());
        assertEquals("PLAYLIST_SAVED", broadcasted());

        // With the playlist cleared, the loaded one can come only from list.json.
        setPlaylist.accept(null);
        run(intent("LOAD", "list.json"));
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", broadcasted());
        Playlist loaded = getPlaylist.get();
        assertEquals("stored", loaded.id);
        assertEquals(2, loaded.size());
        assertEquals("http://127.0.0.1:1/b.mp3", loaded.getItem(1).uri);
        assertEquals("second", loaded.getItem(1).description);
        assertTrue(loaded.getItem(1).type.isLiveStream());
    }

    @Test
    public void loadOfAMissingOrStaleFileLoadsNothing() {
        run(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status());
        assertEquals("PLAYLIST_NOT_LOADED", broadcasted());
        // The NOT_LOADED broadcast also carries the status as an extra.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        setPlaylist.accept(playlist());
        run(intent("SAVE", "old.json"));
        File file = host.application.getFileStreamPath("old.json");
        // The file is dated two days back while LOAD allows one day, 86400000 ms, so it exists but
        // ends as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", status());
        assertEquals("PLAYLIST_NOT_LOADED", broadcasted());
    }

    @Test
    public void expandWithTheAppsArraysThenSave() {
        // Built without expand; EXPAND fills it from the resource ids in the intent.
        Playlist unexpanded = new Playlist.PlaylistExpander("mine", "My list").build();
        setPlaylist.accept(unexpanded);
        AudioService audioService = host.service(AudioService.class);
        // Giving AudioService this same playlist lets the test check that the service ends up with
        // the expanded tracks too.
        audioService.setPlaylist(unexpanded);
        run(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio615688_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio615688_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio615688_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio615688_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING, the save follows the expansion in the same run, so both
        // broadcasts arrive in this order and the final status is SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasted());
        assertEquals("SAVED", status());
        Playlist expanded = getPlaylist.get();
        assertEquals("mine", expanded.id);
        assertEquals(3, expanded.size());
        assertEquals("Night Tune", expanded.getItem(2).title);
        assertTrue(host.application.getFileStreamPath("expanded.json").exists());
        // The service playing the list gets its expanded copy.
        assertEquals(3, audioService.getPlaylist().size());
    }

    @Test
    public void eachFailureEndsInItsStatusWithOneError() {
        // No filename and no array ids, with the playlist cleared by listen: expanding fails with
        // a single ERROR broadcast.
        run(intent("EXPAND", null));
        assertEquals("ERROR_EXPANDING", status());
        assertEquals("ERROR", broadcasted());

        setPlaylist.accept(playlist());
        // An empty file name makes SAVE fail with ERROR_SAVING.
        run(intent("SAVE", ""));
        assertEquals("ERROR_SAVING", status());
        assertEquals("ERROR", broadcasted());

        // A CANCEL sent while no job runs is kept: the next EXPAND, under the same conditions as
        // the first, ends as CANCELLED_EXPANDING instead of ERROR_EXPANDING.
        run(intent("CANCEL", null));
        run(intent("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals("ERROR", broadcasted());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // A CANCEL that arrives while the playlist is being written
        Intent cancel = intent("CANCEL", null);
        // Writing the playlist calls size(), so this override sends CANCEL straight to the
        // manager's onStartCommand in the middle of the save, not through startService.
        setPlaylist.accept(new Playlist("cancelled", "Cancelled", new ArrayList<>()) {
            @Override
            public int size() {
                host.service(managerClass).onStartCommand(cancel, 0, 0);
                return super.size();
            }
        });
        run(intent("SAVE", "cancelled.json"));
        assertEquals("ERROR_SAVING", status());
        assertEquals("ERROR", broadcasted());
        // The cancelled save must leave no cancelled.json behind.
        assertFalse(host.application.getFileStreamPath("cancelled.json").exists());
    }
}
