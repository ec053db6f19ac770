/*
 * Drives the single-track player screen: launching it with an AudioItem loads the track through
 * TrackLoader, hands it to the shared AudioService and shows its title. The track info menu item
 * shows a progress dialog, then a dialog filled from the track's metadata and link, or a toast on
 * failure. Items are assets, tracks served by LocalServer, or URLs at which nothing answers, and
 * Host runs loading and playback to completion. The last test calls TrackLoader directly to pin
 * down its error codes.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The one-track screen: loading its track with TrackLoader, playing it, and its track info.
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Host host = new Host();
    /**
     * Host binds this same instance for the screens, so its state is what the launched activity
     * played.
     */
    private final AudioService service = host.service(AudioService.class);
    /**
     * Set only by tests that need a server; stop closes it after each of them.
     */
    private LocalServer server;

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Every launched item gets the same link, so the info tests can check that the dialog shows
     * it; host.launch runs the loader and the looper before returning the activity.
     */
    private Audioplayer_1591475207_8e5595cef2 launch(AudioItem item) {
        item.link = "https://127.0.0.1:1/about";
        Intent intent = new Intent(host.application, Audioplayer_1591475207_8e5595cef2.class)
                .putExtra(Audioplayer_1591475207_8e5595cef2.EXTRA_AUDIO_ITEM, item);
        return host.launch(Audioplayer_1591475207_8e5595cef2.class, intent).get();
    }

    private static String text(Audioplayer_1591475207_8e5595cef2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetItemPlays() {
        // A bare file name is read as an asset; 100 ms covers the stub's prepare time, after which
        // the title reaches both the service's now-playing text and the screen.
        Audioplayer_1591475207_8e5595cef2 activity = launch(new AudioItem("track_2.wav", "Evening Tune", "", AudioItem.Type.AUDIO));
        host.advance(100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tune", service.getNowPlayingText());
        assertEquals("Evening Tune", text(activity, R.id.track_title));
    }

    @Test
    public void aRemoteItemServedAsAudioPlays() throws IOException {
        // The body is 1000 zero bytes served as audio/mpeg; the next test serves the same path as
        // text/html, and only that content type differs.
        server = new LocalServer().serve("/song.mp3", "audio/mpeg", new byte[1000]);
        launch(new AudioItem(server.url("/song.mp3"), "Song", "", AudioItem.Type.AUDIO));
        host.advance(100);
        assertEquals(AudioService.State.Playing, service.getState());
        // The service keeps the remote URL itself as the current item's uri.
        assertEquals(server.url("/song.mp3"), service.getCurrentItem().uri);
    }

    @Test
    public void aRemoteItemServedAsAPageShowsTheError() throws IOException {
        // Served as text/html, the track is refused: the screen names the content type in its
        // error view, and the service neither plays nor keeps a track.
        server = new LocalServer().serve("/song.mp3", "text/html", "<html></html>");
        Audioplayer_1591475207_8e5595cef2 activity = launch(new AudioItem(server.url("/song.mp3"), "Song", "", AudioItem.Type.AUDIO));
        host.advance(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.track_error).getVisibility());
        assertEquals("Not an audio track: text/html", text(activity, R.id.track_error));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(!service.hasTrack());
    }

    @Test
    public void trackInfoShowsTheFields() {
        // Host's retriever stub sees every asset as one data source, so these tags apply to every
        // asset; the genre is what the description field shows.
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_GENRE, "Calm");
        Audioplayer_1591475207_8e5595cef2 activity = launch(new AudioItem("track_1.wav", "Morning Tune", "", AudioItem.Type.AUDIO));
        // The progress dialog appears at once; the info dialog becomes the latest dialog only
        // after idle runs the metadata fetch.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.track_info));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tune", dialogText(info, R.id.info_title));
        assertEquals("The Tones", dialogText(info, R.id.info_artist));
        assertEquals("Tests", dialogText(info, R.id.info_album));
        assertEquals("Calm", dialogText(info, R.id.info_description));
        assertEquals("https://127.0.0.1:1/about", dialogText(info, R.id.info_link));
        assertTrue(activity.trackInfoShown);
    }

    @Test
    public void anItemWithNoInfoShowsItsTitleAndLink() {
        // missing.wav has no asset and so no metadata: the dialog still opens, with an empty
        // artist and the item's own title and link.
        Audioplayer_1591475207_8e5595cef2 activity = launch(new AudioItem("missing.wav", "Lost", "", AudioItem.Type.AUDIO));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.track_info));
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Lost", dialogText(info, R.id.info_title));
        assertEquals("", dialogText(info, R.id.info_artist));
        assertEquals("https://127.0.0.1:1/about", dialogText(info, R.id.info_link));
    }

    @Test
    public void aFailedFetchShowsTheToast() throws IOException {
        // Opening a server for its port and then closing it leaves a URL at which nothing answers,
        // so the fetch fails.
        server = new LocalServer();
        String gone = server.url("/live");
        server.close();
        server = null;
        Audioplayer_1591475207_8e5595cef2 activity = launch(new AudioItem(gone, "Radio", "", AudioItem.Type.LIVE_STREAM));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.track_info));
        host.idle();
        // On failure only a toast appears: the progress dialog stays the latest dialog and
        // trackInfoShown stays false.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(!activity.trackInfoShown);
    }

    @Test
    public void trackLoaderErrorCodes() throws IOException {
        server = new LocalServer().serve("/page", "text/html", "<html></html>");
        List<String> results = new ArrayList<>();
        // Records the content type of each success and the code of each error, in the order the
        // callbacks arrive.
        TrackLoader.TrackLoadListener listener = new TrackLoader.TrackLoadListener() {
            @Override
            public void onTrackLoaded(TrackResult trackResult) {
                results.add(trackResult.contentType);
            }

            @Override
            public void onTrackLoadError(String errorMessage, int errorCode) {
                results.add(String.valueOf(errorCode));
            }
        };
        // Four loads, each running its background part at once through Host's executor override: a
        // path that does not exist gives -1, an HTML page -3, a loader cancelled before execute
        // -2, and an asset its content type audio/x-wav.
        new TrackLoader(host.application, listener).execute(new AudioItem("/none/song.mp3", "", "", AudioItem.Type.AUDIO));
        new TrackLoader(host.application, listener).execute(new AudioItem(server.url("/page"), "", "", AudioItem.Type.AUDIO));
        TrackLoader cancelled = new TrackLoader(host.application, listener);
        cancelled.cancel(true);
        cancelled.execute(new AudioItem("track_1.wav", "", "", AudioItem.Type.AUDIO));
        new TrackLoader(host.application, listener).execute(new AudioItem("track_1.wav", "", "", AudioItem.Type.AUDIO));
        // AsyncTask results are posted to the main looper, so the callbacks run only here, in the
        // order the loads ran.
        host.idle();
        assertEquals("[-1, -3, -2, audio/x-wav]", results.toString());
    }
}
