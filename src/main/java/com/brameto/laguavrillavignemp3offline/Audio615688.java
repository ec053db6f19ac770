/*
 * Lists the tracks of one playlist in a RecyclerView and drives their playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle and repeat. The
 * playlist is either built straight from resource arrays or loaded from, and expanded into, a
 * stored JSON file by the playlist manager service, which answers with local broadcasts that
 * replace the activity's playlist, update the service and redraw the list. Service broadcasts
 * update the title, seek bar, times and buttons, but only while the service plays this activity's
 * playlist. Context menu entries set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission checks, share a label, manage cached downloads, or open a
 * track info dialog filled by background tasks. The audio binding and the receivers are set up in
 * onStart and released in onStop, and the shuffle and repeat modes persist in shared preferences.
 */
package com.brameto.laguavrillavignemp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Activity that lists the tracks of a playlist and controls their playback
// through the AudioService.
public class Audio615688
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate then asks AppInfo for the theme, and both share
     * fallbacks pass the result to AppInfo.getAppName.
     */
    int themeResId = -1; // set in onCreate
    /**
     * Layout inflated once for the track info dialog in onCreateDialog; onPrepareDialog fills its
     * fields, and onSaveInstanceState reads the scroll offset of its scroll view while the dialog
     * is showing.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved with the instance state,
     * restored in onCreate, applied by a posted scrollTo once the description is set, and reset to
     * 0 by showTrackInfo for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the info dialog. showTrackInfo fills them from
     * the item and the stream statistics, onPrepareDialog shows each one or hides its heading,
     * rule and text when it is null or empty, and they survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the formatted stream statistics from showTrackInfo, or "" when there are none, which
     * makes onPrepareDialog hide that whole section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The track whose info is being fetched for the track info dialog.
    AudioItem pendingAudioItem;
    // The AsyncTask that gets the track info (if any) of the AudioItem in pendingAudioItem.
    TrackInfoTask trackInfoTask;
    // The previous bad HTML body that we got for getting track info (for an Internet radio stream).
    volatile String lastBadHtml;

    // Whether the playlist is expanded and stored by the playlist manager.
    private boolean playlistExpandable;

    // Auto-play pending flag: if set, the first track of the playlist is played.
    private boolean autoPlayPending;

    // True if we are gonna return non-null onRetainCustomNonConfigurationInstance.
    private boolean retainingInstance;

    /**
     * Assigned in onCreate before any playlist is shown; updateControls, playTrack, the receivers
     * and the prev and next handlers read its adapter directly.
     */
    protected RecyclerView trackRecyclerView;
    /**
     * Gives saveListPosition the first fully visible row and lets restoreListPosition scroll back
     * to it.
     */
    protected LinearLayoutManager trackLayoutManager;

    // Holder for the menu item that shows the refresh progress.
    private MenuItem refreshMenuItem;

    // Saved state of whether we were expanding the playlist
    private boolean refreshActionRunning;
    // Whether we're using an expandable list
    private boolean needRefreshAction;

    // Flag to tell whether we're showing the track info dialog.
    boolean showingTrackInfo;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. Preparing the waiting
     * dialog starts the info fetch, and the fetch result removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Group ids of the context menu entries. Each entry's item id is the track position, so
     * onContextItemSelected takes the action from the group id and the track from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_METADATA_GROUP = 6;

    // Permission request codes
    private static final int SET_RINGTONE = 1;
    /**
     * Together with SET_RINGTONE these codes serve both as pendingRequestType values and as the
     * request code given to requestPermissions, so onRequestPermissionsResult maps the answer back
     * to a RingtoneManager type.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    // Maximum age of the stored playlist before it is reloaded
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Builds the text shared for a track. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". A remote track then gets a space and its uri appended. A track with no
     * title falls back to its uri alone. A label that is not empty is wrapped in
     * R.string.listening_to; a null item, or one with neither title nor uri, gives "", so callers
     * can fall back to their own text.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        // Create the "listening to" label for the audioItem, used for sharing.
        String trackMsg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Make a title with artist, album and year, if any
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part joins the fields that are present with ", " in the order
                // artist, album, year. Example: album "B" and year "2001" without artist give
                // "Title (B, 2001)"; a title with none of the three stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String itemLabel = title + " (";
                    if (hasArtist) {
                        itemLabel += artist;
                        if (hasAlbum) {
                            itemLabel += ", " + album;
                        }
                        if (hasYear) {
                            itemLabel += ", " + year;
                        }
                    } else {
                        // no artist, just album, or just year, or album + year
                        if (hasAlbum) {
                            itemLabel += album;
                            if (hasYear) {
                                itemLabel += ", " + year;
                            }
                        } else if (hasYear) {
                            itemLabel += year;
                        }
                    }
                    title = itemLabel + ")";
                }
                // The title is not empty at this point, so a remote item always gets the
                // separating space before its uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackMsg = title;
            } else {
                // Use the uri when the track has no title
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackMsg = audioItem.uri;
                }
            }
        }
        // Only a label that is not empty gets the prefix.
        if (trackMsg.length() > 0) {
            trackMsg = getString(R.string.listening_to, trackMsg);
        }
        return trackMsg;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to continue the
     * stored ringtone request.
     */
    private static final int CHECK_PERMISSION_SET_RINGTONE = 50;
    /**
     * The sound request waiting on a permission answer: type is SET_RINGTONE,
     * SET_NOTIFICATION_SOUND or SET_ALARM_SOUND and position is the playlist index, with -1 in
     * either meaning nothing is pending. Each cancel, denial and completion path sets both back to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestPosition = -1;

    /**
     * Second step of setting a sound, once system settings may be written: checks the external
     * storage write permission and, when it is granted, hands the track to setAsRingtoneOrSound.
     * Without it, the request is stored and either explained first, when the platform asks for a
     * rationale, or requested at once; onRequestPermissionsResult then finishes it. Example:
     * SET_ALARM_SOUND at position 4 with the permission granted calls setAsRingtoneOrSound(4,
     * TYPE_ALARM).
     */
    private void setRingtoneWithPermission(int requestType, int pos) {
        // Stored before any dialog or request so the callbacks can find the request after this
        // method has returned.
        pendingRequestType = requestType;
        pendingRequestPosition = pos;
        // Check permission first
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the dialog and ask for permission if the user chooses OK
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored type as request code;
                                // the cancel button, any other button and a back-key dismissal
                                // drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio615688.this,
                                                permissions, pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestType);
                // Wait for onRequestPermissionsResult.
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case SET_RINGTONE: {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION_SOUND: {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM_SOUND: {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared on the direct path too, so a later onActivityResult finds nothing to
            // continue.
            pendingRequestType = -1;
            pendingRequestPosition = -1;
        }
    }

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks the playlist manager service to read the stored JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist. maxAge is passed on as is: onCreate gives 0 while track info is shown or
     * fetched, and otherwise PLAYLIST_MAX_AGE_MILLISECS, 86400000 ms or one day.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.action.LOAD",
                null, this, Audio615688_PlaylistManager.class);
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.FILENAME",
                "Audio615688_playlist.json");
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Listener callback for the track info tasks. It may run off the main thread, so all UI work
     * is posted to the handler. Artist, album and year come from the item. For live streams the
     * stats go into the shoutcast text.
     */
    private void showTrackInfo(final AudioItem audioItem, final IcecastStats stats) {
        // Clear the current task now that we've read the metadata
        trackInfoTask = null;
        // Cleared before the UI work so that a later cancel of the waiting dialog finds no task to
        // stop.
        pendingAudioItem = null;

        // Remove the progress dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    String statsText = "";
                    // Statistics are formatted only when present and not the very object
                    // IcecastStats.empty() returns, which this class passes when there is nothing
                    // to show.
                    if (stats != null && stats != IcecastStats.empty()) {
                        String LS = System.getProperty("line.separator");
                        // A stream that reports its current song shows it under the item title
                        // after a blank line, for example the station name, an empty line, then
                        // "Artist - Song".
                        if (stats.getCurrentSong().length() > 0) {
                            trackInfoTitle = audioItem.title + LS + LS + stats.getCurrentSong();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // One line each for status (online when status is non-zero), current with
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // by the platform line separator.
                        statsText =
                                getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS +
                                        getString(R.string.metadata_current_listeners,
                                                stats.currentListeners, stats.uniqueListeners) + LS +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + LS +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + LS +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // For Internet radio, the stream statistics go into the shoutcast line.
                    trackInfoShoutcast = statsText;
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // Every newly fetched track opens its info at the top rather than at the
                    // previous dialog's offset.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the fields instead of leaving
                    // the dialog as it was.
                    showingTrackInfo = true;
                    // Show the metadata dialog.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Last text passed to setTrackTitleText. Comparing it with R.string.no_track tells whether a
     * real title is on screen, which decides if state changes may blank or replace it; it is also
     * saved with the instance state.
     */
    private String statusText;

    /**
     * Applies a shuffle mode to the activity's playlist and separately to the service's playlist,
     * then repaints the shuffle control, stores the mode name under PREF_PLAYLIST_MODE and shows
     * msg when it is not empty. getShuffleMode reads the stored value first, so the choice
     * outlives both playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set mode on our current playlist if any
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set mode on our service-retained playlist if we have one
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle now if it's a different playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without an activity playlist the service list is shuffled; otherwise only when
                // isSameOrder reports that its order differs from the activity's list.
                boolean differentPlaylist = playlist != null ? !servicePlaylist.isSameOrder(playlist) : true;
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update shuffle control
        updateShuffleIndicator(mode);
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the preferences synchronously before returning.
                editor.commit();
            }
        }
        // Show the message, if any
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE and the inactive color with the plain
     * icon for SEQUENTIAL. SHUFFLE keeps whatever drawable the button holds. The view is looked up
     * on each call, so nothing happens while the controls are not inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update shuffle control
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int shuffleColor = 0;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    shuffleColor = activeColor;
                    break;
                }
                // Any other mode resets icon and tint itself and returns before the shared tint
                // after the switch.
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS end with the active tint and OFF with the inactive one, through the shared
     * setColorFilter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update repeat control
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int repeatColor = 0;
            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, repaints the
     * indicator, stores the mode name under PREF_REPEAT_MODE and toasts msg when it is not empty.
     * The options menu passes null, so its changes are silent, while the repeat button passes a
     * message for each mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Set mode on the service if we have one
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set mode on our current playlist if any
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update repeat control
        updateRepeatIndicator(mode);
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // Show the message, if any
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Key in the shared audio preferences from getPrefs; it holds the enum name that
     * loadRepeatModePref parses back.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";


    /**
     * The same click listener serves both OK and Cancel, so callers tell them apart by the which
     * argument; a dismissal by the back key goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's playlist, so playback of another list still shows play here.
     * Both buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton =
                playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                // Hide the play button
                playButton.setVisibility(View.GONE);
            } else {
                // Show the play button
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the source is not null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null source counts as new. onPrepareDialog uses this to choose between a remote
     * statistics fetch and showing the live stream at once with empty statistics.
     */
    private boolean hasNewBadHtml(String htmlSource) {
        if (htmlSource != null && !htmlSource.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    // Whether the cached file with the given name exists.
    private boolean isFileCached(String fileName) {
        // False while the cache service is not bound or the name is null or empty, so callers
        // treat those cases as not cached.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First step of setting a sound when canWriteSettings is false: explains the need and, on OK,
     * opens the system write-settings screen. onActivityResult with CHECK_PERMISSION_SET_RINGTONE
     * then checks again and continues with setRingtoneWithPermission using the stored type and
     * position.
     */
    private void requestWriteSettingsPermission(int requestType, int pos) {
        pendingRequestType = requestType;
        pendingRequestPosition = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings screen directly at this
                                // application's own entry.
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.brameto.laguavrillavignemp3offline"));
                                startActivityForResult(writeSettingsIntent,
                                        CHECK_PERMISSION_SET_RINGTONE);
                                // Wait for onActivityResult.
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                    }
                });
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a bound service and a new playlist. When the service holds
        // a list that differs from the activity's but isSame as newPlaylist, its current track is
        // carried over: the service's own index if it still names the service's current item, else
        // that item's position in newPlaylist, found by item and then by uri. Example: the current
        // item has uri u, which sits at index 7 in newPlaylist, so newPlaylist.setCurrentIndex(7)
        // runs.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Compared with the activity's playlist field, which each caller in this class has
                // just set to newPlaylist.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service list that is not the same list as newPlaylist leaves the service
                    // untouched, since this return also skips setPlaylist below.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the playback state the service reports, so row markers
                // match what is actually playing.
                newPlaylist.status = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * One Toast is reused by showToast, so quick repeated messages replace the text of the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Feature switches for the context menu and the share action; they are private, start true and
     * are never reassigned in this class.
     */
    private boolean allowNotificationSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Start value until applyToolbarColors derives the real one from the toolbar theme; it tints
     * the shuffle and repeat controls when their mode is off.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls, stored by onToolbarSwatchReady when it reports a real
     * color.
     */
    private int toolbarSwatchColor;

    /**
     * Derives activeColor from overrideColor, or from the toolbar theme's text color when it is
     * -1, and inactiveColor as the theme's secondary text color for that active color. It then
     * tints play, pause, prev, next, the title and both times with the active color and resets
     * shuffle and repeat to the inactive tint. onCreate calls it with -1 and onToolbarSwatchReady
     * with the swatch's text color; -1 with no theme style keeps the previous activeColor.
     */
    private void applyToolbarColors(int overrideColor) {
        // Without an override color, use the text color of the toolbar theme.
        if (overrideColor == -1) {
            int textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textStyle != 0) {
                overrideColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, textStyle));
                this.activeColor = overrideColor;
            }
        } else {
            this.activeColor = overrideColor;
        }
        // Without a toolbar style there is no secondary color, so inactive equals active.
        this.inactiveColor = activeColor;
        int textStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textStyle != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, textStyle), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to the inactive tint here until the next
        // updateModeIndicators call repaints them for the real modes.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }


    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every UI path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested stops a second bindService while one is in flight; onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowAlarmSound = true;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate; all receivers here register with it, so they only receive broadcasts
     * sent within this application's process.
     */
    private LocalBroadcastManager localBroadcastManager;


    // UI-updating receiver for AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the service's state, position, now-playing text, track and error broadcasts.
         * Each one is dropped unless the service is on this activity's playlist, so playback
         * started from another screen does not change this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Some playlist but not ours
                return;
            }
            if ("com.brameto.laguavrillavignemp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brameto.laguavrillavignemp3offline.extra.STATE");
                intent.getIntExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is no State and
                // NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's text and the pause button early, stops any
                    // blinking and resets the seek bar and time to 0:00 until the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears a real title but keeps the no_track text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the current time blink; the other states stop it through
                        // hideTimeLabel.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so the per-track playing markers follow the
                // service.
                RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameto.laguavrillavignemp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position goes straight into the seek bar, whose max updateControls sets
                    // from getDuration, and through TimeFormatter into the time label.
                    int seekPosition = intent.getIntExtra("com.brameto.laguavrillavignemp3offline.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brameto.laguavrillavignemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brameto.laguavrillavignemp3offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text is blanked instead when the
                // service has stopped and the title already shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text once playback has stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.brameto.laguavrillavignemp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brameto.laguavrillavignemp3offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brameto.laguavrillavignemp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Non-null only between onStart and onStop; the null check in onStart prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection. isFileCached, CacheSyncTask and the cache menu entries use it, and
     * the menu entries fall back to intents sent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheController serviceHolder;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    // UI-updating receiver for AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect it adopts the service, refreshes the controls and reconciles playlists: when the
     * service already holds a non-empty list that isSame as ours, the activity switches to the
     * service's instance, and when the service holds none or an empty one it gets ours. Any
     * requested auto-play then runs. On disconnect only the bound flag is cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service reference taken from the binder; the code below checks audioService for
            // null before using it.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                // Put back the blink animation if we're paused.
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing one instance lets index, shuffle order and status changes made on
                    // either side show on the other.
                    if (playlist.isSame(servicePlaylist)) {
                        // Use the service's instance of our playlist
                        playlist = servicePlaylist;
                        audioService.playIndex = 0;
                        audioService.setAutoPlay(false);
                        // Inform the adapter of the playlist
                        AudioListAdapter adapter = (AudioListAdapter) trackRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a play list, or has an empty one,
                    // give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent takes precedence over the
                // pending first-track auto-play; both are consumed here so each fires once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play first track of new list
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * On connect, the cache index stored under "audio_cache.dat" is merged in before the service
     * switches to this activity's own "Audio615688_cache.dat" key; on disconnect only the flags
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentKey("Audio615688_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    // Brings the cache states of the playlist items up to date with the player and the cache files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads. doInBackground reads these fields
         * from the worker thread, so it sees whatever they hold while it runs.
         */
        Audio615688 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item the cache knows and returns true when any cache flag or state
         * was changed, which onPostExecute turns into a list redraw. With the audio service bound
         * it also marks the current item STREAMING, PLAYING or PAUSED and moves stale PLAYING or
         * STREAMING states to STOPPED; without it only the cached flags are reconciled. The loop
         * ends early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // needCache must be true for a file on disk to count as cached; cacheOnly makes
                // items in the QUEUED state start downloading.
                boolean needCache = NetworkSettings.isAutoDownload();
                boolean cacheOnly = NetworkSettings.isAutoDelete();
                if (activity.audioService != null) {
                    // Is the audio service playing the current playlist?
                    boolean isCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem playingItem = isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingCurrentItem = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A cached flag survives only when auto-download is on and the
                                // file still exists; a DOWNLOADED item without the flag gets it
                                // when both hold and otherwise drops back to NONE.
                                if (item.cached) {
                                    // Clear the flag if the file is not in the cache anymore
                                    if (!(needCache && activity.isFileCached(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.Status.DOWNLOADED) {
                                    if (needCache && activity.isFileCached(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Example: a STREAMING item that is not the service's current
                                // track of this list becomes STOPPED, and a QUEUED item with
                                // cacheOnly set is downloaded if cacheable and not a live stream.
                                CacheItem.Status cacheState = item.state;
                                if (cacheOnly && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING)
                                        && (!isCurrent || !isPlayingCurrentItem)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING while
                            // streaming, PLAYING while playing otherwise, PAUSED when paused; a
                            // stopped service leaves the state as it is.
                            if (isCurrent && isPlayingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags and DOWNLOADED states are
                    // checked, by the same rules as above.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (needCache && activity.isFileCached(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (item.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (needCache && activity.isFileCached(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object param) {
            // The value always comes from doInBackground, which returns false when there was
            // nothing to do.
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed.booleanValue() && activity.trackRecyclerView != null) {
                // Update list
                RecyclerView.Adapter adapter = activity.trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Tint for controls that are on, for the play and pause buttons and the time texts; set by
     * applyToolbarColors.
     */
    private int activeColor = -536870913;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed by onServiceConnected
     * or refreshTrackList, whichever first runs with both playlist and service present.
     */
    private int autoPlayTrack = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The list shown here. After onServiceConnected it may be the very object the service plays,
     * so changes to it also reach the service.
     */
    private Playlist playlist;

    // UI-updating receiver for SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguavrillavignemp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brameto.laguavrillavignemp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // UI-updating receiver for PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's static playlist, apply the
         * stored repeat and shuffle modes and refresh list and indicators; LOADED also saves the
         * list and refreshes controls, EXPANDED hides the refresh progress. PLAYLIST_NOT_LOADED
         * falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING only
         * hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Extract the loaded playlist and replace our current one.
                boolean updateService = true;
                // Decided before the playlist field is replaced: the service gets the new list
                // only if it is bound and holds either no list or the list this activity showed so
                // far.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                // Modes come from the stored preferences first, so a freshly loaded list keeps the
                // user's choice rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio615688_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Save the playlist
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        // Put back the blink animation if we're paused.
                        startTimeBlink();
                    }
                }
            } else if ("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Extract the expanded playlist and replace our current one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio615688_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                // Hide progress view if visible
                hideRefreshAction();
            } else if ("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nada
            } else if ("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    // A status name that is no LoadStatus makes valueOf throw
                    // IllegalArgumentException.
                    LoadStatus status = LoadStatus.valueOf(msg);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Hide progress view if visible
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Final step of setting a sound, once both permissions are settled. It checks in turn that
     * external storage is mounted, a playlist exists, the index is valid, the item is no live
     * stream and, for TYPE_RINGTONE, that the device has a phone radio; each failure shows a long
     * toast and stops. Otherwise SetRingtoneService receives the item, the playlist's asset folder
     * and the type, and answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtoneOrSound(int pos, int ringtoneType) {
        // Check for SD card
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Check for live streaming URL
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Ringtones only work on cellular devices
        if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brameto.laguavrillavignemp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.brameto.laguavrillavignemp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brameto.laguavrillavignemp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Key in the shared audio preferences holding the ShuffleMode name that loadShuffleModePref
     * parses.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The view is looked up once and cached; nothing happens while the layout has no time_total
     * view.
     */
    private void setTotalTimeText(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    /**
     * Marks index as current, then, only when the adapter has an item there and the service is
     * bound, gives the service this playlist and a play intent with TRACK_INDEX. If the binding
     * has not completed, it binds again with that intent and onServiceConnected refreshes the
     * controls; otherwise they refresh now. Without a service only the current index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackRecyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Give the service our playlist
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brameto.laguavrillavignemp3offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls look it up again and, when the
            // service has a track, replace the title with the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later state checks and the saved
     * state still see the latest title.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service and, because
     * SAVE_AFTER_EXPANDING is set, saves it to the JSON file afterwards. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; either way the refresh progress started
     * here is hidden again.
     */
    private void expandPlaylist() {
        // Kick off an asynchronous list expansion, which we listen for as a broadcast.
        Intent intent = new Intent("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio615688_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio615688/playlist_0";
        expander.expansionMode = Playlist.Expansion.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Determine whether this playlist belongs to us or other(s)
        expander.ownerName = getClass().getName();
        // The playlist built from the expander's settings (name, modes, owner) is stored in the
        // manager before the service starts, and the service gets the resource ids of files,
        // titles, descriptions and types.
        Audio615688_PlaylistManager.setLoadedPlaylist(expander.build());
        // Files
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615688_track_files);
        // Get the titles
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615688_track_titles);
        // Get the descriptions
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615688_track_descriptions);
        // Get the types
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615688_track_types);
        // Use a JSON as the storage file with the full list
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.FILENAME",
                "Audio615688_playlist.json");
        // The manager writes the expanded list to the same JSON file loadPlaylistFile reads.
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh progress
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
     * the saved row. With both playlist and service present it runs any pending auto-play: the
     * requested track, or track 0, but only when the service is stopped or paused on another list,
     * so a track playing or paused on this list is left alone. The request is cleared once
     * checked.
     */
    private void refreshTrackList() {
        if (trackRecyclerView == null) {
            return;
        }
        // Create an adapter to show our data
        if (trackRecyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio615688);
            trackRecyclerView.setAdapter(adapter);
        } else {
            // Swap in the updated playlist
            AudioListAdapter adapter = (AudioListAdapter) trackRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Now that we've loaded the data, restore the list position
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // The saved preference wins; otherwise use the playlist's mode, then the service's.
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatModePref gives null only when getPrefs does and otherwise falls back to OFF,
        // so the playlist and service branches below run only when there are no preferences.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, else the playlist's mode, else the
     * service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is no RepeatMode makes valueOf throw IllegalArgumentException; a missing
     * key reads as OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * A stored name that is no ShuffleMode makes valueOf throw IllegalArgumentException; a missing
     * key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    // Preferences shared by the audio activities
    private SharedPreferences getPrefs() {
        // This named file is separate from the getPreferences file that saveListPosition uses, so
        // modes and list position live in different files.
        return getSharedPreferences("com.brameto.laguavrillavignemp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the row saved by saveListPosition from this activity's own preferences, 0 when none
     * was saved, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * status name and current index. Nothing is saved while the layout manager is null. Runs in
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {
        int firstVisibleItem = 0;
        if (trackLayoutManager != null) {
            int firstItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = (firstItem != RecyclerView.NO_POSITION) ? firstItem : 0;
            // Save state in preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Save player status and current track in preferences
                    if (playlist != null) {
                        editor.putString("playerState", playlist.status.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and current time to the start; the seek bar is looked up again when
     * onStop has cleared it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The shared test of this screen: true only when the service is bound and its playlist isSame
     * as ours. A false result makes the service receiver ignore broadcasts and the controls show
     * the idle state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it returns true there.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * A missing TelephonyManager counts as cellular; otherwise any phone type but PHONE_TYPE_NONE
     * does.
     */
    private boolean isCellularDevice() {
        boolean isCell = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            isCell = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            isCell = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isCell;
    }

    /**
     * Starts toggling the current time's visibility; hideTimeLabel stops it.
     */
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has
     * found the item, it records the request in refreshActionRunning so the menu code starts it
     * later; the flag is also saved across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionRunning = false;
        } else {
            // Flag that we'll start it when we instantiate it
            refreshActionRunning = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionRunning = false;
    }

    /**
     * Brings seek bar, times, title and play and pause in line with the service. When the service
     * is on this playlist and has a track, the seek bar's max is the duration, the title is set
     * unless a real one shows, the times show position and total (0:00 for -1), progressUpdater
     * starts while playing, and the seek listener is installed again. Otherwise everything goes
     * idle with no_track and the rows are redrawn.
     */
    private void updateControls() {
        // Looked up again on every call because onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the progress bar's max to the track duration
                    progressBar.setMax(audioService.getDuration());
                    // Display the track name
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeLabel = "";
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        timeLabel = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                        timeLabel = "0:00";
                    }
                    setCurrentTimeText(timeLabel);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        timeLabel = TimeFormatter.format(totalDuration);
                    } else {
                        timeLabel = "0:00";
                    }
                    setTotalTimeText(timeLabel);
                    // progressUpdater then reschedules itself every 1000 ms as long as the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        // Set the update mechanism going
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Respond to seek events on the progress bar
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and the
                        // receivers arrive with fromUser false and change nothing here. The label
                        // follows the drag even when the service plays another list.
                        if (fromUser && audioService != null) {
                            // Seek to requested position if we're playing our playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            String timeLabel = TimeFormatter.format(position);
                            setCurrentTimeText(timeLabel);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTimeLabel();
                RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks the manager
     * service to write it to the JSON file; the answer is a PLAYLIST_SAVED broadcast, which the
     * receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.action.SAVE",
                null, this, Audio615688_PlaylistManager.class);
        intent.putExtra("com.brameto.laguavrillavignemp3offline.PlaylistManager.extra.FILENAME",
                "Audio615688_playlist.json");
        // Hand the playlist to the manager
        Audio615688_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Repaints both controls from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stopping the blinker could leave the time invisible mid-blink, so its visibility is forced
     * back on.
     */
    private void hideTimeLabel() {
        // Stop blinking the time field and show it
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Found lazily by the setters and cached; onStop clears trackTitleView so it is looked up
     * again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created with the activity on the main thread, so posted work runs there; showTrackInfo uses
     * it for results delivered by background tasks.
     */
    private final Handler handler = new Handler();

    /**
     * Places the content ad into contentAdLayout once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);
    }


    /**
     * A row tap plays that track; negative positions are ignored. Each play is logged as an Audio
     * Play event for this activity.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics stuff
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio615688");
    }

    /**
     * Ids of the cache and playback entries; onContextItemSelected matches them against the
     * selected item's group id, like the groups above.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Type and title reported with the analytics events of this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615688_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Builds the per-track menu, and each entry carries the track position as its item id. Track
     * info appears only when the item exists, the ringtone entry only on phones, and the other
     * entries follow their allow flags. Without a playlist or with an invalid position the menu
     * stays empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_METADATA_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isCellularDevice()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control bar. Play hands this playlist to the service and starts its current
     * track, 0 without a playlist; prev and next go through the service when it plays this list
     * and otherwise only move the local selection; shuffle toggles; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brameto.laguavrillavignemp3offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio615688");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Nothing plays from this list, so only the highlighted selection moves and the rows
            // are redrawn.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            switch (getRepeatMode()) {
                // Each step passes a message, so the user sees the new mode as a toast.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position. Track info opens the
     * waiting dialog, whose preparation starts the fetch; sound settings go through write-settings
     * and then storage permission; share builds a label; cache entries download, stop or delete
     * through the bound cache service or by intent. Pause and stop act only on the service's
     * current track of this list, while rewind can also reset the cached progress of any track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means no track position was attached, so the base class handles the item.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_METADATA_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE_GROUP: {
                if (allowRingtone) {
                    // Write-settings is checked first; storage permission follows inside
                    // setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_GROUP: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE_GROUP: {
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareItemText = buildTrackLabel(audioItem);
                            // buildTrackLabel gives "" for an item with neither title nor uri, and
                            // the app name is shared then.
                            if (shareItemText.length() == 0) {
                                shareItemText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareItemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.brameto.laguavrillavignemp3offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio615688_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.TITLE", title);
                        }
                        // The play intent carries the track index, the playlist id, the manager
                        // prefix, the title when there is one, and a PendingIntent that loads this
                        // activity's stored JSON playlist.
                        Intent loadIntent = Audio615688_PlaylistManager.createLoadIntent(this,
                                "Audio615688_playlist.json");
                        playIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the play intent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brameto.laguavrillavignemp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.brameto.laguavrillavignemp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_STREAM: {
                playTrack(itemId);
                logPlay = true;
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only when the service plays this list and the item is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_STOP_PLAYBACK: {
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_MENU_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track the service seeks to 0 and any cached progress is
                    // reset; for another track only the cached progress is reset, which needs the
                    // bound cache service.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.brameto.laguavrillavignemp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brameto.laguavrillavignemp3offline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Set for play, stream and download-and-play, so each is logged once as an Audio Play
        // event.
        if (logPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio615688");
        }
        return true;
    }

    /**
     * Each tick flips the current time between visible and invisible; startTimeBlink and
     * hideTimeLabel start and stop it.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Visibility applied on the next tick; it is not reset when blinking stops.
     */
    private boolean titleBlinkOn = false;

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service is
     * playing; it stops on its own once playback stops, the service is gone or onStop clears the
     * seek bar. A position of -1 is passed to the seek bar and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        String timeLabel = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeLabel);
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Try again after a second
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar progressBar;

    private int lastRotation = -1;

    /**
     * Registered in onStart and unregistered and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;


    /**
     * Saves what onCreate needs to resume: the item whose info was being fetched, the info texts
     * and scroll offset, the refresh flags, the expandable flag and the title text. The scroll
     * offset is read from the dialog only while it is showing. Each key must match the one
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle currentState) {
        super.onSaveInstanceState(currentState);
        if (pendingAudioItem != null) {
            currentState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Keep track of the last bad html we got
        currentState.putString("LastBad7Html", lastBadHtml);
        currentState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                currentState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        currentState.putString("TrackInfoTitle", trackInfoTitle);
        currentState.putString("TrackInfoAlbum", trackInfoAlbum);
        currentState.putString("TrackInfoArtist", trackInfoArtist);
        currentState.putString("TrackInfoYear", trackInfoYear);
        currentState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        currentState.putString("TrackInfoDescription", trackInfoDescription);
        currentState.putBoolean("StartProgressWhenActionReady", refreshActionRunning);
        currentState.putBoolean("NeedRefreshAction", needRefreshAction);
        currentState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        currentState.putString("StatusText", statusText);
    }

    /**
     * Returning from the system write-settings screen: if the grant now holds and a request is
     * pending, the ringtone flow continues with the storage permission check; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHECK_PERMISSION_SET_RINGTONE: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestPosition != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingRequestPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the sound type stored when asking, so a grant sets the stored track as
     * that sound. A denial or an unknown code does nothing further, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Binds to AudioService once, with the START action and player type 0, registers the three
     * local receivers if they are not registered, and refreshes the controls; the binding result
     * arrives later in audioConnection.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.loadPlayerType(this);
        // Bind to the audio service if we aren't bound
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brameto.laguavrillavignemp3offline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brameto.laguavrillavignemp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Get updates from the audio service
            IntentFilter filter = new IntentFilter("com.brameto.laguavrillavignemp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguavrillavignemp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.laguavrillavignemp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.laguavrillavignemp3offline.Audio615688.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update any control states
        updateControls();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops view
     * references so they are found again after a restart. The service keeps playing when it was
     * started with startService.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if the manager hasn't saved it
        if (playlistExpandable && !Audio615688_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds, also a bind still in flight, but the service keeps playing if it was started
        // with startService.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear other references
        trackTitleView = null;
        progressBar = null;
        // Clear the refresh flags
        hideRefreshAction();
    }

    /**
     * Cancels any track info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For a stored playlist, refreshes the ads and reloads the list: expands again when the
     * manager reports EXPANDED, loads the file with the one-day limit when it reports SAVED, and
     * keeps the current list for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            // Ask our playlist manager if the list is expanded or saved.
            LoadStatus status = Audio615688_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Creates the two dialogs once; their content is set in onPrepareDialog each time they are
     * shown. OK or cancel on the info dialog clears showingTrackInfo, so a later recreation does
     * not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear the flag
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the flag
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the task and removes the dialog, so the next request
                // builds a fresh one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Try to stop the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the list menu, shows share as a permanent action or removes it, and keeps the
     * refresh item only when needRefreshAction is set. Finding the refresh item here is what lets
     * a refresh requested earlier show its progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the action
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is set only for stored playlists, which a refresh can reload;
        // resource-built lists lose the item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle and repeat menu items
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleModeItem = shuffleModeSubMenu.findItem(shuffleId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                repeatModeItem = repeatModeSubMenu.findItem(repeatId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and expands the playlist again; stop sends the stop action;
     * the repeat entries count as handled only with a playlist; share prefers the service's
     * now-playing text plus a remote uri, then the selected track's label, then the app name.
     * Unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                // Log the event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio615688");
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.share: {
                handled = true;
                // Share the currently playing track, or the selected one, or the app name.
                String shareItemText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareItemText = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append the uri if any
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareItemText.length() > 0) {
                            shareItemText += " ";
                        }
                        shareItemText += audioItem.uri;
                    }
                } else {
                    // If we're not playing a track, but a track is selected,
                    // share the selected track label
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareItemText = buildTrackLabel(audioItem);
                    }
                }
                // Always have a non-empty string
                if (shareItemText.length() == 0) {
                    shareItemText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareItemText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the current list position & other status info
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For the info dialog, fills each section or hides heading, rule and text when it is empty.
     * For the waiting dialog, starts the fetch: live streams are fetched remotely only when
     * hasNewBadHtml is true and otherwise shown at once with empty statistics; assets are read
     * through a descriptor opened under the playlist's folder; other items are read by uri. Each
     * result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo) {
                // Nothing to show
            } else if (trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out and the
                            // restored offset fits its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            final AudioItem nowPlaying = pendingAudioItem;
            if (nowPlaying == null) {
                // Nothing to get the track info for, remove the dialog
                if (handler != null) {
                    // Removed on a later pass of the main loop rather than inside this preparation
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    });
                }
            } else {
                if (nowPlaying.type.isLiveStream()) {
                    if (hasNewBadHtml(nowPlaying.uri)) {
                        pendingAudioItem = nowPlaying;
                        TrackInfoListener trackInfoListener = new TrackInfoListener() {
                            @Override
                            public void trackInfoRetrieved(AudioItem audioItem, IcecastStats stats) {
                                showTrackInfo(audioItem, stats);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{nowPlaying.uri});
                    } else {
                        showTrackInfo(nowPlaying, IcecastStats.empty());
                    }
                } else {
                    pendingAudioItem = nowPlaying;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void trackInfoRetrieved(AudioItem audioItem, IcecastStats stats) {
                            showTrackInfo(audioItem, stats);
                        }
                    };
                    if (nowPlaying.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = nowPlaying.uri;
                            String assetFolderName = playlist.folder;
                            // Example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder uses the uri as it is.
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                fileName = assetFolderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(nowPlaying, IcecastStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackInfoListener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{nowPlaying.uri});
                    }
                }
            }
        }
    }

    /**
     * -1 means no swatch color, so the background stays and only the text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            // Use the swatch color for the music controls background
            toolbarSwatchColor = swatchColor;
            final LinearLayout musicControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * The base class calls this to set the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in order: control bar stub, button listeners, recycler, theme, restored
     * dialog state, auto-play request, then the playlist source. If the manager is not expanding,
     * a stored playlist is loaded from the file and any other one is built from resources at once;
     * while it is expanding, the manager's current list is shown until PLAYLIST_EXPANDED replaces
     * it. Volume keys then drive the music stream and the toolbar colors start from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio615688_activity_title);

        ViewStub toolbarView = (ViewStub) findViewById(R.id.music_controls);

        // Inflate the music controls, hiding the stub if nothing was inflated.
        if (toolbarView != null) {
            toolbarView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the control buttons found by id below
            // stay reachable.
            toolbarView.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (toolbarView.inflate() == null) {
                toolbarView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip its own relayout when rows change.
        trackRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecyclerView.setLayoutManager(trackLayoutManager);

        if (themeResId == -1) {
            themeResId = AppInfo.getThemeResId(this);
        }
        // True when the info dialog was showing or a fetch was pending at save time;
        // loadPlaylistFile then gets 0 instead of the one-day limit.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Preserve the scroll view position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Flag whether to start the refresh progress when the menu has been created.
            refreshActionRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Allow auto-play request
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio615688_PlaylistManager.isExpanding(this)) {
            // isStored decides from the type and file arrays whether the list lives in the JSON
            // file, which also enables the refresh action.
            playlistExpandable = Playlist.isStored(this,
                    R.array.Audio615688_track_types,
                    R.array.Audio615688_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't refetch while the track info is being shown
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio615688/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio615688_track_files,
                        R.array.Audio615688_track_titles,
                        R.array.Audio615688_track_descriptions,
                        R.array.Audio615688_track_types);
                resourceExpander.expansionMode = Playlist.Expansion.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // Determine whether this list belongs to us or others
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the flags restored above are kept.
                needRefreshAction = playlistExpandable = Playlist.isStored(this,
                        R.array.Audio615688_track_types,
                        R.array.Audio615688_track_files);
            }
            // Show the list the manager holds until its PLAYLIST_EXPANDED broadcast replaces it.
            playlist = Audio615688_PlaylistManager.getLoadedPlaylist();
            refreshTrackList();
            if (Audio615688_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);
        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the active color from the toolbar theme until the swatch callback supplies one.
        applyToolbarColors(-1);
    }
}
