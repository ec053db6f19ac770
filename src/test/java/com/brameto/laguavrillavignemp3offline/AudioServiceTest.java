/*
 * Checks how Playlist moves between tracks under each repeat and shuffle mode, and how
 * AudioService answers a PLAY intent that names a playlist other than the one it holds. The
 * playlist tests call Playlist directly. The service test goes through Host, which delivers
 * started intents to the single AudioService and manager instances and runs their queued work.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules the service advances by, and PLAY for a playlist the service does not hold.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Host host = new Host();

    /**
     * Builds size tracks named track_1.wav, track_2.wav and so on, titled Track 1, Track 2 and so
     * on, with description and type arrays that hold only nulls; id is passed for both expander
     * arguments.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track_" + (i + 1) + ".wav";
            titles[i] = "Track " + (i + 1);
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, new String[size], new String[size]).build();
    }

    @Test
    public void eachRepeatModeAtTheLastTrack() {
        Playlist playlist = playlist("list", 3);
        // Index 2 is the last of three tracks; with the playlist's initial repeat mode, an
        // automatic advance reports false and leaves the index there.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays the same track, so next succeeds yet the index stays 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps an automatic advance from the last index, 2, back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // The user's next and previous wrap whatever the mode.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = playlist("list", 8);
        // Shuffling after choosing index 5 must keep 5 as the first track of the shuffled order.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(playlist.getCurrentIndex());
        // Automatic advances run until next reports false, which must happen after exactly eight
        // tracks, each index once.
        while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(5, (int) order.get(0));
        assertEquals(8, new java.util.HashSet<>(order).size());
        assertEquals(8, order.size());
        // After the loop the current track is order.get(7), so previous steps back to
        // order.get(6): previous follows the shuffled order, not index order.
        playlist.previous();
        assertEquals(order.get(6), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheIndex() throws IOException {
        // The same AudioService instance that Host bound in its constructor; it starts with a
        // two-track playlist whose id differs from the one the PLAY intent names.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist("current", 2));
        // Writes a three-track playlist with id stored to stored.json, so the manager's LOAD can
        // find it.
        new Playlist.PlaylistFile(playlist("stored", 3)).save(host.application, "stored.json");

        Intent play = new Intent("com.brameto.laguavrillavignemp3offline.audio.action.PLAY", null,
                host.application, AudioService.class);
        play.putExtra("com.brameto.laguavrillavignemp3offline.extra.TRACK_INDEX", 2);
        play.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_ID", "stored");
        // Index 2 does not exist in the held two-track list; the pending intent starts the
        // manager's LOAD of stored.json, which is how the stored playlist can reach the service.
        play.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.application, 1,
                        Audio615688_PlaylistManager.createLoadIntent(host.application, "stored.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        host.application.startService(play);
        // idle keeps delivering started intents and draining loopers, so the load started from
        // PLAY finishes within this one call.
        host.idle();
        assertEquals("stored", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Track 3", service.getNowPlayingText());
        // Host's media player stub prepares every track in 100 ms, so advancing 100 ms lets the
        // service reach Playing.
        host.advance(100);
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
