/*
 * Loads and plays one audio item, and shows its info on request. onStart binds the playback
 * service and starts a track load. Whichever of the load result and the service connection comes
 * last starts playback, with pendingPlaylist holding the playlist in between. Load errors reach
 * trackLoadError through TrackLoadHandler and are drawn once the load finishes. The info menu item
 * picks an info task by the item's kind, and its handlers fill one reused info view from the
 * shared info fields before showing the info dialog; onStop cancels the load and unbinds.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the one track handed in its starting intent: loads it with TrackLoader, then plays it
 * through AudioService as a one-track playlist. Its menu shows the track's info.
 */
public class Audioplayer_1591475207_8e5595cef2 extends AndromoActivity {
    /**
     * Key under which the starting intent carries the AudioItem; onCreate reads it with
     * getParcelableExtra.
     */
    static final String EXTRA_AUDIO_ITEM = "com.brameto.laguavrillavignemp3offline.extra.AUDIO_ITEM";
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    // The message of the last failed load, shown on the screen.
    String trackLoadError;
    /**
     * The info fields are written by TrackInfoHandler or ItemInfoFallback and then copied into the
     * info view by fillInfoView; both paths set all six before filling.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDescription;
    String infoNote;
    String infoLink;
    /**
     * Set true when the info dialog is shown, and false when its OK button is clicked.
     */
    boolean trackInfoShown;

    /**
     * Null when the intent had no item; onCreate, onStart, the menu and the analytics title each
     * check for that.
     */
    private AudioItem item;
    /**
     * The running load; onStop cancels and clears it, so each onStart begins a fresh one.
     */
    private TrackLoader trackLoader;
    /**
     * The running info fetch; cancelInfoTask ends it on a result, on the fallback or when the
     * waiting dialog is cancelled.
     */
    private TrackInfoTask infoTask;
    /**
     * Inflated once by getInfoView and shared by fillInfoView, scrollInfoToTop and the info
     * dialog, so text written before showDialog appears in the dialog.
     */
    private View infoView;
    private AudioService audioService;
    /**
     * Guards unbindService in onStop, which may only be called for a live binding.
     */
    private boolean serviceBound;
    // A loaded track that waits for the service to be bound.
    private Playlist pendingPlaylist;
    /**
     * Created with the activity, so it posts to the main thread; ItemInfoFallback is posted so
     * that it runs after fetchTrackInfo has returned and the waiting dialog is up.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // A track that finished loading before the connection is played now and cleared, so a
            // later reconnect does not play it again.
            if (pendingPlaylist != null) {
                play(pendingPlaylist);
                pendingPlaylist = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audioplayer_1591475207_8e5595cef2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // item stays null when the extra is missing, and the title is then left empty.
        item = getIntent().getParcelableExtra(EXTRA_AUDIO_ITEM);
        ((TextView) findViewById(R.id.track_title)).setText(item != null ? item.title : "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
        // sets audioService.
        Intent intent = new Intent("com.brameto.laguavrillavignemp3offline.audio.action.START",
                null, this, AudioService.class);
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
        if (item != null) {
            // Clears any message from an earlier load so it is not shown again for this one.
            trackLoadError = null;
            // showTrackLoadError runs after super.onPostExecute, so it draws whatever
            // trackLoadError holds then; when no error was stored it stays null and the error view
            // is hidden.
            trackLoader = new TrackLoader(this, new TrackLoadHandler(this, item)) {
                @Override
                protected void onPostExecute(TrackResult trackResult) {
                    super.onPostExecute(trackResult);
                    showTrackLoadError();
                }
            };
            trackLoader.execute(item);
        }
    }

    @Override
    public void onStop() {
        // Cancels so that a result cannot arrive after the activity has stopped.
        if (trackLoader != null) {
            trackLoader.cancel(true);
            trackLoader = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    private void showTrackLoadError() {
        TextView errorView = (TextView) findViewById(R.id.track_error);
        errorView.setText(trackLoadError != null ? trackLoadError : "");
        // GONE rather than INVISIBLE, so an absent error takes no room in the layout.
        errorView.setVisibility(trackLoadError != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the loader's callbacks to the activity, and holds the item that the loaded track
     * takes its metadata from.
     */
    static final class TrackLoadHandler implements TrackLoader.TrackLoadListener {
        final Audioplayer_1591475207_8e5595cef2 owner;
        final AudioItem item;

        TrackLoadHandler(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            playLoadedTrack(this.owner, this.item, trackResult);
        }

        @Override
        public final void onTrackLoadError(String errorMessage, int errorCode) {
            // Only these error codes keep their message
            if (errorCode == TrackLoader.ERROR_NOT_AUDIO || errorCode == TrackLoader.ERROR_IO) {
                this.owner.trackLoadError = errorMessage;
            }
        }
    }

    // Plays the loaded track as a one-track playlist.
    static void playLoadedTrack(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item, TrackResult trackResult) {
        // The new item takes the loaded uri and copies the metadata of the requested item.
        AudioItem track = new AudioItem(trackResult.uri, item.title, item.description, item.type);
        track.artist = item.artist;
        track.album = item.album;
        track.year = item.year;
        track.link = item.link;
        // The playlist key is the class name, a slash, and the loaded uri.
        Playlist playlist = new Playlist("Audioplayer_1591475207_8e5595cef2/" + trackResult.uri, item.title,
                new ArrayList<>(Collections.singletonList(track)));
        // A null service means no connection yet; onServiceConnected plays the pending playlist
        // when it comes.
        if (owner.audioService != null) {
            owner.play(playlist);
        } else {
            owner.pendingPlaylist = playlist;
        }
    }

    /**
     * Needs a connected audioService. It sets a one-track playlist at index 0 with autoplay off,
     * then starts the service with its play action and track index 0.
     */
    private void play(Playlist playlist) {
        audioService.setPlaylist(playlist);
        audioService.playIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.brameto.laguavrillavignemp3offline.extra.TRACK_INDEX", 0);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added before super runs, so the base class adds its own items after it.
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.audio_context_menu_track_info);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // With no item, the selection falls through to the base class.
        if (menuItem.getItemId() == R.id.track_info && item != null) {
            fetchTrackInfo();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows the waiting dialog and fetches the info: TrackInfoHandler takes it, ItemInfoFallback
     * runs when the track has no info to fetch, TrackInfoFailure when the fetch fails.
     */
    private void fetchTrackInfo() {
        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
        TrackInfoHandler listener = new TrackInfoHandler(this, item);
        // The info task is chosen by the item's kind: live streams use the remote task; assets
        // open a descriptor first; remote items and existing local files use the local task;
        // anything else gets only the title and link.
        if (item.type.isLiveStream()) {
            infoTask = new RemoteTrackInfoTask(listener);
        } else if (item.isAsset()) {
            try {
                // openFd throws IOException for an asset it cannot open as a descriptor, and the
                // fallback then shows the title and link.
                AssetFileDescriptor descriptor = getAssets().openFd(item.uri);
                infoTask = new AssetTrackInfoTask(listener);
                infoTask.setOnFailure(new TrackInfoFailure(this));
                ((AssetTrackInfoTask) infoTask).execute(descriptor);
            } catch (IOException e) {
                handler.post(new ItemInfoFallback(this, item));
            }
            // Returns early because the asset task has already been started with its descriptor
            // rather than with a uri.
            return;
        } else if (item.isRemote() || new File(item.uri).exists()) {
            infoTask = new LocalTrackInfoTask(listener);
        } else {
            handler.post(new ItemInfoFallback(this, item));
            return;
        }
        // The remote and local tasks share this failure handler and are started with the item's
        // uri.
        infoTask.setOnFailure(new TrackInfoFailure(this));
        ((TrackInfoTask<String>) infoTask).execute(item.uri);
    }

    /**
     * Receives the fetched info, closes the waiting dialog and shows the info dialog; a null
     * trackInfo blanks the artist, album and description.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final Audioplayer_1591475207_8e5595cef2 owner;
        final AudioItem item;

        TrackInfoHandler(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void trackInfoRetrieved(AudioItem trackInfo, IcecastStats stats) {
            this.owner.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
            cancelInfoTask(this.owner);
            this.owner.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoDescription = trackInfo.description;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoDescription = "";
            }
            this.owner.infoNote = "";
            this.owner.infoLink = this.item.link;
            fillInfoView(this.owner);
            this.owner.trackInfoShown = true;
            // Scrolls back to the top after filling, so a dialog shown earlier does not open
            // scrolled down.
            scrollInfoToTop(this.owner);
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the item's own title and link with the other fields blank, when there is no file to
     * read info from.
     */
    static final class ItemInfoFallback implements Runnable {
        final Audioplayer_1591475207_8e5595cef2 owner;
        final AudioItem item;

        ItemInfoFallback(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
            cancelInfoTask(this.owner);
            scrollInfoToTop(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoDescription = "";
            this.owner.infoNote = "";
            this.owner.infoLink = this.item.link;
            fillInfoView(this.owner);
            this.owner.trackInfoShown = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the waiting dialog and shows a toast; the info dialog is not shown.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1591475207_8e5595cef2 owner;

        TrackInfoFailure(Audioplayer_1591475207_8e5595cef2 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Ends the pending info fetch.
    static void cancelInfoTask(Audioplayer_1591475207_8e5595cef2 owner) {
        // The null check makes later calls do nothing, so the result, the fallback and the dialog
        // cancel may each call it.
        if (owner.infoTask != null) {
            owner.infoTask.cancel(true);
            owner.infoTask = null;
        }
    }

    // Writes the info fields into the info dialog's view.
    static void fillInfoView(Audioplayer_1591475207_8e5595cef2 owner) {
        // The first call inflates the view.
        View view = owner.getInfoView();
        ((TextView) view.findViewById(R.id.info_title)).setText(owner.infoTitle);
        ((TextView) view.findViewById(R.id.info_artist)).setText(owner.infoArtist);
        ((TextView) view.findViewById(R.id.info_album)).setText(owner.infoAlbum);
        ((TextView) view.findViewById(R.id.info_description)).setText(owner.infoDescription);
        ((TextView) view.findViewById(R.id.info_note)).setText(owner.infoNote);
        ((TextView) view.findViewById(R.id.info_link)).setText(owner.infoLink);
    }

    // Scrolls the info dialog back to its top.
    static void scrollInfoToTop(Audioplayer_1591475207_8e5595cef2 owner) {
        ((ScrollView) owner.getInfoView()).scrollTo(0, 0);
    }

    /**
     * Inflated without a parent, because the AlertDialog attaches it through setView.
     */
    private View getInfoView() {
        if (infoView == null) {
            infoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_track_info, null);
        }
        return infoView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds this dialog once and keeps it, since it is never removed; later info
        // reaches it through the shared infoView.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(getInfoView())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShown = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // The spinner has no end. Cancelling it, for example with back, ends the fetch, and
            // removing it makes the next showDialog build a fresh one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelInfoTask(Audioplayer_1591475207_8e5595cef2.this);
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type reported to the base class's analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the item's title, or empty when there is no item.
        return item != null ? item.title : "";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
