/*
 * Robolectric tests that launch Audio615688 through Host, tap rows and buttons, and advance the
 * main looper to check AudioService's state, the shown times and the seek bar. Every action is
 * followed by host.idle or host.advance, so queued work has run before the asserts. The tracks are
 * 10 seconds long, as the 0:10 total shows, so an advance of 10200 ms carries one past its end.
 */
package com.brameto.laguavrillavignemp3offline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Playing the tracks from Audio615688 through the real AudioService.
@RunWith(RobolectricTestRunner.class)
public class Audio615688PlaybackTest {
    private final Host host = new Host();
    private Audio615688 activity;
    private AudioService service;

    @Before
    public void launch() {
        activity = host.launchMain();
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getChildAt counts laid-out rows, so a position matches the track index only while all three
     * rows are on screen and unscrolled.
     */
    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    @Test
    public void tapPlaysTheTrackAndTheTimeMoves() {
        tapRow(0);
        // Right after the tap the player is still preparing; 100 ms later it plays.
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals("Morning Tune", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        host.advance(100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        host.advance(2500);
        assertEquals("0:02", text(R.id.time_current));
        // Progress is in milliseconds and may be 100 either side of 2000.
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        host.advance(1100);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(visible(R.id.play));
        // Whichever way it started, the time view's visibility must flip within the next half
        // second while paused.
        boolean timeShown = visible(R.id.time_current);
        host.advance(500);
        assertNotEquals(timeShown, visible(R.id.time_current));
        int position = service.getCurrentPosition();
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Play resumes from the paused position, within 50 ms.
        assertEquals(position, service.getCurrentPosition(), 50);
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void stopResetsTheTimesAndEndsTheNotification() {
        tapRow(1);
        host.advance(3000);
        // Stop is an options menu item, not a view, so it is sent as one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousWhilePlaying() {
        tapRow(0);
        host.advance(100);
        click(R.id.next);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        // From index 1, two presses reach Night Tune, so prev on the first track wraps to the
        // last.
        click(R.id.prev);
        assertEquals("Night Tune", service.getNowPlayingText());
        host.advance(100);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void nextAndPreviousWhileStoppedOnlyMoveTheHighlight() {
        // Two presses from no selection highlight row 1, so the first press lands on row 0; none
        // of this loads a track.
        click(R.id.next);
        click(R.id.next);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        click(R.id.prev);
        assertTrue(list.getChildAt(0).isActivated());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        host.advance(100);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set, as a drag would call it; 6000 is a
        // position in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.idle();
        assertEquals(6000, service.getCurrentPosition(), 50);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        tapRow(2);
        // With repeat off, the last track stops at its end instead of wrapping to the first.
        host.advance(10200);
        assertEquals(AudioService.State.Stopped, service.getState());

        click(R.id.indicator_repeat); // one track
        // Repeat one restarts row 2 at its end, so the index stays 2 and playback goes on.
        tapRow(2);
        host.advance(10200);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        click(R.id.indicator_repeat); // all tracks
        // Row 2 is some 200 ms into its restarted run, so 10000 ms more ends it, and repeat all
        // wraps to row 0.
        host.advance(10000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Tune", text(R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheShuffledOrder() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat); // all tracks
        tapRow(0);
        Playlist playlist = service.getPlaylist();
        // Titles are looked up in the track resource arrays by the playlist's current index at
        // each step.
        Playlist expected = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Audio615688_track_files, R.array.Audio615688_track_titles,
                R.array.Audio615688_track_descriptions, R.array.Audio615688_track_types).build();
        java.util.Set<Integer> played = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            assertEquals(expected.getItem(playlist.getCurrentIndex()).title, service.getNowPlayingText());
            host.advance(10200);
        }
        // Three track ends under shuffle with repeat all visit three distinct indices, so no track
        // repeats before each has played.
        assertEquals(3, played.size());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        // Every media source opened after this gets 10 s of media that schedules the given error
        // 10 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
            info.scheduleErrorAtOffset(10, 1, -1004);
            return info;
        });
        tapRow(0);
        host.advance(200);
        assertEquals("Unable to play Morning Tune", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playWithNothingSelectedPlaysTheFirstTrack() {
        // Play with no track chosen starts index 0.
        click(R.id.play);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Tune", text(R.id.track_title));
    }
}
