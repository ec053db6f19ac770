/*
 * Runs download requests in arrival order on IntentService's single worker thread. Each is written
 * to its path plus ".part" and renamed to the target only when complete. Cancel intents are
 * recorded as soon as they arrive in onStartCommand, and the worker checks that set before
 * starting and between reads; the same cancel intent, reaching onHandleIntent later, clears any
 * entry still left. Each outcome is sent as a local broadcast named by BROADCAST_PREFIX plus a
 * state word.
 */
package com.brameto.laguavrillavignemp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one uri to one path per intent, one after another, and tells of its progress through
 * local broadcasts. The CANCEL action stops the download of its uri, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brameto.laguavrillavignemp3offline.FileDownloader.action.CANCEL";
    /**
     * The broadcast action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.brameto.laguavrillavignemp3offline.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brameto.laguavrillavignemp3offline.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final int BUFFER_SIZE = 16384;
    /**
     * With full 16384-byte reads, the fourth read brings progress to 65536 and sends the first
     * PROGRESS broadcast.
     */
    private static final long PROGRESS_STEP_BYTES = 65536;

    // Uris whose download is to stop; filled on the main thread, read on the worker thread.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here: onHandleIntent would reach the cancel only after the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel that names no uri is ignored.
                cancelledUris.add(uri);
            }
        }
        // super still queues the cancel intent, so onHandleIntent sees it after the downloads
        // queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel is done by now: a later one may run.
            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // remove returns true only if the uri was cancelled before its turn: then nothing is
        // fetched and the entry is used up.
        if (cancelledUris.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File target = new File(toPath);
        // Writing to the part file keeps the target path free of incomplete downloads.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an ERROR broadcast whose message holds the code
            // and reason.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Only the media type is kept, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException(getString(R.string.unacceptable_content_type, mimeType));
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // the total.
            long total = connection.getContentLength();
            if (copy(connection.getInputStream(), partFile, fromUri, intent, total)) {
                // A failed rename throws, so the catch below deletes the part file and sends
                // ERROR.
                if (!partFile.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
                broadcast(intent, "DOWNLOADED", null);
            } else {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
            }
        } catch (IOException e) {
            // Also reached when copy throws; the message extra is left out when the exception has
            // none.
            partFile.delete();
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Copies the body to the file; false when the download was cancelled part way.
    private boolean copy(InputStream in, File file, String fromUri, Intent intent, long total) throws IOException {
        // Cancellation is checked after each read and before the write, so no bytes are written
        // once it is seen. finally closes both streams on return and on exceptions.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long progress = 0;
            long lastReported = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                // remove uses up the entry, so the later cancel intent's remove in onHandleIntent
                // finds nothing.
                if (cancelledUris.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                if (progress - lastReported >= PROGRESS_STEP_BYTES) {
                    lastReported = progress;
                    broadcastProgress(intent, progress, total);
                }
            }
            // A final report with the full count, since the last bytes may fall short of a whole
            // step.
            broadcastProgress(intent, progress, total);
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcastProgress(Intent intent, long progress, long total) {
        Intent broadcast = echo(intent, "PROGRESS");
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcast(Intent intent, String what, String errorMessage) {
        Intent broadcast = echo(intent, what);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Intent echo(Intent intent, String what) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + what);
        // Receivers must match CATEGORY_DEFAULT along with the action.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries back the download's extras: its uri, path, cache name and autoplay intent.
        broadcast.putExtras(intent);
        return broadcast;
    }
}
