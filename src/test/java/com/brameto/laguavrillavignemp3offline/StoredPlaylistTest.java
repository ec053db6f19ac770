/*
 * Serves an M3U body and a PLS body from a LocalServer that each test instance builds for itself.
 * Their URLs go straight to Playlist.PlaylistExpander, or through the TrackArrays shadow to the
 * activity. The server's request counter shows when the saved JSON file is used in place of a
 * fresh download. The @After method puts back the shipped arrays and closes the server, so one
 * test's arrays never reach the next.
 */
package com.brameto.laguavrillavignemp3offline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Playlist files in the track arrays: their expansion, and Audio615688's stored-list path.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class StoredPlaylistTest {
    /**
     * Two EXTINF entries divided by a blank line: a relative file and an absolute URL. The test
     * expects the first to resolve against the list's own URL and the second to stay as written.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,First Song\nfirst.mp3\n\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/live\n";
    /**
     * NumberOfEntries is 2 but only File1 has a Title, so the expander must fill in a title for
     * two.mp3 itself.
     */
    private static final String PLS = "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=two.mp3\nNumberOfEntries=2\n";

    private final Host host = new Host();
    private final LocalServer server;

    public StoredPlaylistTest() throws IOException {
        // Built in the constructor: JUnit makes a new instance for each test method, so every test
        // gets its own server.
        server = new LocalServer().serve("/list.m3u", "audio/x-mpegurl", M3U).serve("/list.pls", "audio/x-scpls", PLS);
    }

    @After
    public void stop() {
        // The shadow's arrays are static, so passing null files here resets all four for later
        // tests.
        TrackArrays.set(null, null, null, null);
        server.close();
    }

    @Test
    public void m3uAndPlsEntriesExpandToTheirTracks() {
        // Entries of types m3u, audio and pls expand to 2 + 1 + 2 = 5 tracks, kept in source
        // order.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                new String[]{server.url("/list.m3u"), "plain.wav", server.url("/list.pls")},
                new String[]{"M3U list", "Plain", "PLS list"}, new String[]{"m", "p", "s"},
                new String[]{"m3u", "audio", "pls"}).build();
        assertEquals(5, playlist.size());
        assertEquals(server.url("/first.mp3"), playlist.getItem(0).uri);
        assertEquals("First Song", playlist.getItem(0).title);
        // The absolute URL stays unchanged, while first.mp3 above was resolved against the list's
        // URL.
        assertEquals("http://127.0.0.1:9/live", playlist.getItem(1).uri);
        assertEquals("Plain", playlist.getItem(2).title);
        assertEquals(server.url("/one.mp3"), playlist.getItem(3).uri);
        assertEquals("One", playlist.getItem(3).title);
        // two.mp3 has no Title line, so it takes the PLS entry's own title and description from
        // the input arrays.
        assertEquals("PLS list", playlist.getItem(4).title);
        assertEquals("s", playlist.getItem(4).description);
    }

    @Test
    public void anUnreachableListFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // A path never registered with serve makes build() return null, and hasFailed() then
        // reports the failure.
        assertEquals(null, expander.expand(new String[]{server.url("/none.m3u")}, new String[]{"x"},
                new String[]{""}, new String[]{"m3u"}).build());
        assertTrue(expander.hasFailed());
    }

    private static MenuItem refreshItem(Audio615688 activity) {
        // The item is read from the toolbar's own menu, so the activity must have inflated refresh
        // there.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void audio615688ExpandsSavesThenLoadsAndRefreshes() {
        TrackArrays.set(new String[]{server.url("/list.m3u")}, new String[]{"Radio list"},
                new String[]{"Stations"}, new String[]{"m3u"});
        Audio615688 activity = Robolectric.buildActivity(Audio615688.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        host.step(); // LOAD finds no file, so the list is expanded
        // The refresh item's action view stays expanded while the expansion is in flight, then
        // collapses once host.idle() lets it finish.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        host.idle();
        assertFalse(refreshItem(activity).isActionViewExpanded());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("First Song", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0)).title);
        assertTrue(activity.getFileStreamPath("Audio615688_playlist.json").exists());
        // Exactly one request, for the M3U itself: its first.mp3 entry is not fetched while the
        // list expands.
        assertEquals(1, server.requests.get());

        // A second launch reads the saved JSON file, so the request count stays at 1.
        Audio615688 later = host.launchMain();
        RecyclerView laterList = later.findViewById(R.id.recycler);
        assertEquals(2, laterList.getAdapter().getItemCount());
        assertEquals(1, server.requests.get());

        // Refresh downloads the list again: requests go to 2, and the track count stays at 2.
        later.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.idle();
        assertEquals(2, server.requests.get());
        assertEquals(2, laterList.getAdapter().getItemCount());

        // Created while the manager is expanding: the list it holds shows meanwhile.
        host.application.getSharedPreferences("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // The new activity shows the two tracks the manager holds, even though the stored status
        // says an expansion is running.
        RecyclerView createdList = host.launchMain().findViewById(R.id.recycler);
        assertEquals(2, createdList.getAdapter().getItemCount());
    }
}
