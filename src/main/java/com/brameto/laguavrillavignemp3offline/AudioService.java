/*
 * Keeps one MediaPlayer and one Playlist and moves through the Stopped, Preparing, Playing and
 * Paused states, copying each state into the playlist and announcing it by broadcast. A PLAY for a
 * playlist it does not hold is parked with its index while the caller's PendingIntent starts the
 * load; a playlist manager then hands the loaded list back through the static onPlaylistLoaded,
 * which hops to the main thread, reaches the running instance and starts playback. Preparing a
 * track puts the service in the foreground with a notification; stop and player errors release the
 * player and leave the foreground.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens start it with the play, pause,
 * stop, previous and next actions, bind to it for its state, and hear of changes through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.brameto.laguavrillavignemp3offline.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.brameto.laguavrillavignemp3offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.brameto.laguavrillavignemp3offline.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.brameto.laguavrillavignemp3offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.brameto.laguavrillavignemp3offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brameto.laguavrillavignemp3offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.brameto.laguavrillavignemp3offline.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.brameto.laguavrillavignemp3offline.broadcast.";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 615688;

    // The running service, for the playlist managers' static calls; touched on the main thread only.
    private static AudioService instance;
    /**
     * Tied to the main looper, so handOver's posts run on the thread that owns instance and the
     * player, whichever thread the playlist manager calls from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The index PLAY starts from when its intent names none. The screens reset it to 0 whenever
     * they hand over a playlist.
     */
    public int playIndex;

    private Playlist playlist;
    /**
     * Used only while no playlist is held; once one is held, the getters read its own modes
     * instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; getDuration, getCurrentPosition and
     * seekTo check it so they do not query a player that has not finished preparing.
     */
    private boolean prepared;
    private State state = State.Stopped;
    /**
     * Null while stopped, which hasTrack, isStreaming and getNowPlayingText rely on.
     */
    private AudioItem currentItem;
    // A PLAY that waits for the playlist with this id to be loaded.
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Whether the parked PLAY is still wanted; setAutoPlay(false) cancels it, and takePlaylist
     * clears it once it plays.
     */
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only when it still points to this object.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                moveTo(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service with a null intent after killing it; the null
        // check on the action still covers a null intent.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without an id targets the held list; only a different id, or any id while no list
        // is held, parks the request.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not our list: have it loaded, and play once onPlaylistLoaded hands it over.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                broadcastNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index, for example 7 in a five-track list, falls back to the first
        // track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Pressing play on the paused current track resumes the existing player where it stopped
        // instead of reopening the source.
        if (state == State.Paused && index == playlist.getCurrentIndex() && player != null) {
            player.start();
            setState(State.Playing);
        } else {
            play(index);
        }
    }

    // While a track plays or is paused the new one plays; while stopped only the index moves.
    private void moveTo(int index) {
        // Screens are still told of the new current track and the state so they can redraw, though
        // nothing starts playing.
        if (state == State.Stopped) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcastState();
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder joined to the track uri; folder "music"
                // and uri "a.mp3" give "music/a.mp3", and an empty folder gives "a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                // A local path, or a remote uri that is streamed
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            // The name for the message is taken before stop, because stop clears currentItem.
            String title = currentItem.title != null && currentItem.title.length() > 0
                    ? currentItem.title : currentItem.uri;
            stop();
            broadcastError(getString(R.string.error_unable_to_play_track, title));
            return;
        }
        // Order matters: the state and texts are set before the notification, which reads
        // getNowPlayingText, and prepareAsync comes last so onPrepared always finds the state at
        // Preparing.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText(getNowPlayingText());
        startForeground(NOTIFICATION_ID, buildNotification());
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track is paused; calls while preparing, paused or stopped do nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // true also removes the playback notification.
        stopForeground(true);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(State.Playing);
    }

    // The end of a track: on to the next by the playlist's modes, or stop.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides, from its modes, whether there is a next track; when next returns
        // false playback stops and the service leaves the foreground.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.error_unable_to_play_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private Notification buildNotification() {
        // Tapping the notification opens Audio615688.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Audio615688.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so anything holding the same Playlist object
            // can read it without binding.
            playlist.status = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, state.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The title of the current track, or its uri when it has none; "" with no track.
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    // -1 while unknown
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    // -1 while unknown
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeks before the track is prepared are ignored, and no POSITION_CHANGED is sent for
        // them.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference is replaced; the player and currentItem are left as they are.
        this.playlist = playlist;
    }

    // false drops a PLAY that waits for its playlist.
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    // A playlist manager has loaded a playlist; may be called off the main thread.
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    // A playlist manager has expanded a playlist; may be called off the main thread.
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist fresh) {
        if (fresh == null) {
            return;
        }
        // Both handOver entry points funnel here and post to the main thread, where instance is
        // read and changed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no running service the loaded list is dropped.
                if (instance != null) {
                    instance.takePlaylist(fresh);
                }
            }
        });
    }

    // Takes the fresh copy of our playlist, keeping the current track, or plays a waiting PLAY.
    private void takePlaylist(Playlist fresh) {
        // First branch: the list a parked PLAY waited for has arrived, so it becomes the held list
        // and the parked index plays.
        if (autoPlay && fresh.id != null && fresh.id.equals(pendingPlaylistId)) {
            playlist = fresh;
            pendingPlaylistId = null;
            autoPlay = false;
            if (fresh.size() > 0) {
                // A parked index outside the fresh list falls back to track 0.
                play(fresh.isValidIndex(pendingIndex) ? pendingIndex : 0);
            }
        } else if (playlist != null && playlist.isSame(fresh) && playlist != fresh) {
            // The playing track is found by uri in the fresh copy, so a track at index 2 that
            // moved to index 4 stays current at 4; if it is gone (-1), the old index is kept.
            int index = currentItem != null ? fresh.indexOfUri(currentItem.uri) : -1;
            fresh.setCurrentIndex(index != -1 ? index : playlist.getCurrentIndex());
            // The fresh copy takes the current state, since setState only wrote it into the old
            // playlist object.
            fresh.status = state;
            playlist = fresh;
        }
    }
}
