package com.brameto.laguavrillavignemp3offline;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks off the main thread that a track's source can be played: an asset or a file is opened,
 * a remote uri is requested as audio. Answers its listener on the main thread.
 */
public class TrackLoader extends AsyncTask<AudioItem, Void, TrackResult> {
    public interface TrackLoadListener {
        void onTrackLoaded(TrackResult trackResult);

        void onTrackLoadError(String errorMessage, int errorCode);
    }

    public static final int ERROR_IO = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_NOT_AUDIO = -3;
    private static final int TIMEOUT_MILLISECS = 15000;

    private final Context context;
    private final TrackLoadListener listener;
    /**
     * Set in doInBackground only on the paths that return null, and read by onPostExecute after
     * it.
     */
    private String errorMessage;
    private int errorCode;

    public TrackLoader(Context context, TrackLoadListener listener) {
        // The application context is held rather than the caller's, so a task that outlives an
        // activity does not keep it referenced.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(AudioItem... items) {
        AudioItem item = items[0];
        try {
            if (item.isRemote()) {
                return request(item.uri);
            }
            if (item.isAsset()) {
                // openFd throws for a missing asset and also for one stored compressed in the APK,
                // so either counts as an IO error.
                context.getAssets().openFd(item.uri).close();
            } else if (!new File(item.uri).canRead()) {
                throw new FileNotFoundException(item.uri);
            }
            // The content type is guessed from the name alone and is null for an unknown
            // extension.
            return new TrackResult(item.uri, URLConnection.guessContentTypeFromName(item.uri));
        } catch (IOException e) {
            errorCode = ERROR_IO;
            errorMessage = context.getString(R.string.unable_to_load_track, e.getMessage());
            return null;
        }
    }

    // Asks for the uri as audio; an answer that is not audio is refused.
    private TrackResult request(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("Accept", "audio/*");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and case folded, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing Content-Type gives the empty string, which the check below
            // refuses.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (!mimeType.startsWith("audio/") && !mimeType.equals("application/ogg")
                    && !mimeType.equals("application/octet-stream")) {
                errorCode = ERROR_NOT_AUDIO;
                errorMessage = context.getString(R.string.not_an_audio_track, mimeType);
                return null;
            }
            return new TrackResult(uri, mimeType);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackResult trackResult) {
        if (trackResult != null) {
            listener.onTrackLoaded(trackResult);
        } else {
            listener.onTrackLoadError(errorMessage, errorCode);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onTrackLoadError(context.getString(R.string.track_load_cancelled), ERROR_CANCELLED);
    }
}
