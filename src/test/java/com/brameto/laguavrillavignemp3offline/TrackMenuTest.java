/*
 * Builds the first visible row's context menu by hand, picks an item by its title and passes it to
 * onContextItemSelected. host.idle() then lets background work finish before the test checks the
 * dialog, ringtone defaults, toast or share intent. Tracks come from the shipped arrays or, for
 * live streams, from TrackArrays pointing at a LocalServer. That server's /7.html page holds a
 * comma-separated statistics line. Ringtone tests first register a fake media store under the
 * media authority, grant permissions, mount storage and set a GSM phone type.
 */
package com.brameto.laguavrillavignemp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Audio615688's context and options menus: track info, ringtone and sounds, share.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class TrackMenuTest {
    private final Host host = new Host();
    /**
     * Only tests that need a server create one; otherwise it stays null, which stop() checks.
     */
    private LocalServer server;

    @After
    public void stop() {
        TrackArrays.set(null, null, null, null);
        if (server != null) {
            server.close();
        }
    }

    // Stands for the system's media store: keeps the rows it is given.
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are keyed by the content URI that insert returns and live as long as this provider
         * instance.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the number of rows already held, so the first insert gets /1 and the
            // second /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues values = rows.get(uri);
            // Only a mime_type stored with the row is answered; an unknown URI gives null.
            return values != null ? values.getAsString("mime_type") : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Query returns no cursor, and delete and update change nothing, so only insert and
            // getType hold data.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static List<MenuItem> contextMenu(Audio615688 activity, int position) {
        // The framework's internal menu class; creating the row's context menu into it follows the
        // path a long press takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The position indexes laid-out children, not adapter positions, so the row must be on
        // screen.
        list.getChildAt(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private static MenuItem item(List<MenuItem> menu, String title) {
        for (MenuItem item : menu) {
            // Matched by the displayed title text. It returns null when no item matches, which the
            // telephony test relies on.
            if (item.getTitle().toString().equals(title)) {
                return item;
            }
        }
        return null;
    }

    private void select(Audio615688 activity, String title) {
        // Always uses the first row's menu, then idles so work started by the item can finish
        // before the asserts.
        activity.onContextItemSelected(item(contextMenu(activity, 0), title));
        host.idle();
    }

    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so a test can assert that a section was left out.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void liveStream(String path) {
        // One live_stream track pointing at the given server path, with an empty description.
        TrackArrays.set(new String[]{server.url(path)}, new String[]{"Radio"}, new String[]{""},
                new String[]{"live_stream"});
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() {
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Host.tagAssets(MediaMetadataRetriever.METADATA_KEY_GENRE, "Calm");
        Audio615688 activity = host.launchMain();
        activity.onContextItemSelected(item(contextMenu(activity, 0), "Track info"));
        // Before idling, only the progress dialog is showing; the info dialog with the tags
        // follows after host.idle().
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.idle();
        assertEquals("Sunrise", dialogText(R.id.title_text));
        assertEquals("The Tones", dialogText(R.id.artist_text));
        assertEquals("Tests", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("Calm", dialogText(R.id.description_text));
        // An asset track has no statistics, so the statistics section stays hidden.
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws IOException {
        server = new LocalServer().serve("/stream", "audio/mpeg", "")
                .serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Artist - Song, Part 2</body></html>");
        liveStream("/stream");
        Audio615688 activity = host.launchMain();
        select(activity, "Track info");
        // The title holds the stream URL, then a blank line, then the current song from the
        // statistics page.
        assertEquals(server.url("/stream") + "\n\nArtist - Song, Part 2", dialogText(R.id.title_text));
        // Status 1 shows as Online, and the unique count 4 sits in parentheses after the current
        // 5.
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamWithoutStatisticsShowsNone() throws IOException {
        server = new LocalServer().serve("/stream", "audio/mpeg", "")
                .serve("/7.html", "text/html", "<html><body>Not here</body></html>");
        liveStream("/stream");
        Audio615688 activity = host.launchMain();
        select(activity, "Track info");
        assertEquals(server.url("/stream"), dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheWaitShowsNoInfo() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are held rather than run, so the waiting dialog can be cancelled before the lookup
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Audio615688 activity = host.launchMain();
        activity.onContextItemSelected(item(contextMenu(activity, 0), "Track info"));
        Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.cancel();
        host.idle();
        held.forEach(Runnable::run);
        host.idle();
        // Running the held task after the cancel opens no info dialog: the latest dialog is still
        // the cancelled one.
        assertEquals(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
    }

    private Audio615688 phoneWithPermissions() {
        // The fake store answers the media authority, so the inserts made when setting a sound
        // land in its rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.application.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        return host.launchMain();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        Audio615688 activity = phoneWithPermissions();
        String[] titles = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < titles.length; i++) {
            select(activity, titles[i]);
            // After each select, the default for that type must point into the fake store's
            // external audio table. The track must also be copied as track_1.wav into the matching
            // public folder.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            assertTrue(titles[i], uri != null && uri.toString().startsWith("content://media/external/audio/media/"));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track_1.wav").exists());
        }
    }

    @Test
    public void withoutTelephonyTheRingtoneIsNotOffered() {
        Audio615688 activity = phoneWithPermissions();
        // The phone type changes after launch, and the menu built afterwards leaves out the
        // ringtone while keeping the alarm item.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<MenuItem> menu = contextMenu(activity, 0);
        assertNull(item(menu, "Set as ringtone"));
        assertTrue(item(menu, "Set as alarm sound") != null);
    }

    @Test
    public void aLiveStreamOrNoStorageGivesItsToast() throws IOException {
        server = new LocalServer();
        liveStream("/stream");
        Audio615688 activity = phoneWithPermissions();
        select(activity, "Set as alarm sound");
        // A live stream is refused with a toast that names the chosen sound type.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Back to the shipped arrays. Storage is removed after launch, so the check runs when the
        // item is selected.
        TrackArrays.set(null, null, null, null);
        Audio615688 plain = host.launchMain();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(plain, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionSetsNothing() {
        Audio615688 activity = phoneWithPermissions();
        shadowOf(host.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(activity, "Set as ringtone");
        // The denial is delivered by hand to the activity's result callback, and afterwards no
        // default ringtone exists.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    private static String shared(Audio615688 activity) {
        // Takes the next queued started activity, so each share must be read before the next one
        // or an older intent is seen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheContextMenuAndTheOptionsMenu() {
        Audio615688 activity = host.launchMain();
        select(activity, "Share");
        assertEquals("Listening to Morning Tune", shared(activity));

        // With nothing playing, the options-menu share falls back to the app name, while the
        // context menu used the row's title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to La Guavrilla Vigne MP3 Offline", shared(activity));

        // Edits the service's own AudioItem in place, which the share label then reads.
        AudioItem first = host.service(AudioService.class).getPlaylist().getItem(0);
        // With both title and uri empty, the context-menu share also falls back to the app name.
        first.title = "";
        first.uri = "";
        select(activity, "Share");
        assertEquals("Listening to La Guavrilla Vigne MP3 Offline", shared(activity));
    }

    @Test
    public void shareOfAPlayingRemoteTrackAddsItsUri() throws IOException {
        server = new LocalServer();
        liveStream("/stream");
        Audio615688 radio = host.launchMain();
        RecyclerView list = radio.findViewById(R.id.recycler);
        // Clicking the row starts that track, so the options-menu share then describes it and
        // appends its remote URI.
        list.getChildAt(0).performClick();
        host.idle();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Radio " + server.url("/stream"), shared(radio));
    }

    @Test
    public void theLabelTellsWhatIsKnownOfTheTrack() {
        Audio615688 activity = host.launchMain();
        AudioItem first = host.service(AudioService.class).getPlaylist().getItem(0);
        // Artist, album and year each appear only when non-empty, joined by commas inside
        // parentheses; null and empty count the same.
        String[][] cases = {
                {"A", "B", "1999", "Morning Tune (A, B, 1999)"},
                {"A", null, "1999", "Morning Tune (A, 1999)"},
                {"", "B", "1999", "Morning Tune (B, 1999)"},
                {null, "B", "", "Morning Tune (B)"},
                {"", "", "1999", "Morning Tune (1999)"},
                {"", "", "", "Morning Tune"}};
        for (String[] labelCase : cases) {
            first.artist = labelCase[0];
            first.album = labelCase[1];
            first.year = labelCase[2];
            select(activity, "Share");
            assertEquals("Listening to " + labelCase[3], shared(activity));
        }
        // A remote URI is appended after the label; artist, album and year are all empty after the
        // last case.
        first.uri = "https://127.0.0.1:1/song.mp3";
        select(activity, "Share");
        assertEquals("Listening to Morning Tune https://127.0.0.1:1/song.mp3", shared(activity));
        // With no title, only the URI is shared.
        first.title = null;
        select(activity, "Share");
        assertEquals("Listening to https://127.0.0.1:1/song.mp3", shared(activity));
    }

    @Test
    public void theStatisticsPageParses() {
        // The title element is skipped and the numbers come from the body: 3,0,7,50,2,64, then the
        // song "A, B, C" with its commas kept.
        IcecastStats stats = IcecastStats.parse("<html><head><title>7</title></head><body>3,0,7,50,2,64,A, B, C</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(0, stats.status);
        assertEquals(7, stats.peakListeners);
        assertEquals(50, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("A, B, C", stats.getCurrentSong());
        // Fewer than six numbers, a non-numeric field or null input each give a value equal to
        // IcecastStats.empty().
        assertEquals(IcecastStats.empty(), IcecastStats.parse("<body>3,0,7,50,2</body>"));
        assertEquals(IcecastStats.empty(), IcecastStats.parse("<body>3,x,7,50,2,64,Song</body>"));
        assertEquals(IcecastStats.empty(), IcecastStats.parse(null));
    }
}
