/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the item, an optional
 * asset folder and the sound type, which is ringtone when absent, and copies the track's bytes
 * into the public folder for that type. It then inserts the file into the media store with flags
 * for its type and makes the new entry the default sound of the type. Success and failure both end
 * in a local broadcast in the default category: RINGTONE_SET carrying the new content uri, or
 * ERROR carrying the exception's message.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and sets it as the
 * default of its type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brameto.laguavrillavignemp3offline.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_URI = PREFIX + "URI";
    private static final String EXTRA_ERROR_MESSAGE = "com.brameto.laguavrillavignemp3offline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type that is neither notification nor alarm counts as a ringtone for the folder and
        // the IS_RINGTONE flag, while setActualDefaultRingtoneUri still gets the type as passed.
        boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
        boolean alarm = type == RingtoneManager.TYPE_ALARM;
        String directory = notification ? Environment.DIRECTORY_NOTIFICATIONS
                : alarm ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", ""));
        target.getParentFile().mkdirs();
        // open runs before copy creates the output file, so a failed open leaves no new file
        // behind, though the folder may already exist.
        copy(open(item, folder), target);

        String extension = MimeTypeMap.getFileExtensionFromUrl(target.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : target.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, !notification && !alarm);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);
        values.put(MediaStore.Audio.Media.IS_ALARM, alarm);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // A null from insert means no row was added; it becomes an IOException so it reaches the
        // ERROR broadcast.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + target);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    // The track's data: an asset under the folder, a remote file or a local one.
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are checked before remote uris, and anything else is read as a local file path.
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty folder
            // opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // A non-200 answer fails before copy starts, so no target file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Takes over the input stream it is given and closes it along with the output once the copy
     * ends or fails.
     */
    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[16384];
            // Copies 16 KB at a time until read returns -1, writing only the count actually read.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
