/*
 * Builds a live-stream item for the given uri, then asks the stream with the Icy-MetaData header
 * and, on a 200 answer, takes a non-empty icy-name as the title and icy-description as the
 * description. Unless the task was cancelled meanwhile, it then fetches 7.html from the same
 * protocol, host and port and parses it into the inherited stats. Any IOException sets failed, so
 * the base task's onPostExecute runs its failure callback if one is set; the item is returned
 * either way.
 */
package com.brameto.laguavrillavignemp3offline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the info of a live stream: the station's name and description from the stream's ICY
 * headers, and the statistics from its server's 7.html page.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLISECS = 10000;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        String uri = uris[0];
        // Title and uri start as the same string, so a stream without a non-empty icy-name keeps
        // its uri as its title.
        AudioItem item = new AudioItem(uri, uri, null, AudioItem.Type.LIVE_STREAM);
        try {
            URL streamUrl = new URL(uri);
            HttpURLConnection connection = open(streamUrl);
            try {
                connection.setRequestProperty("Icy-MetaData", "1");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String name = connection.getHeaderField("icy-name");
                    if (name != null && name.length() > 0) {
                        item.title = name;
                    }
                    item.description = connection.getHeaderField("icy-description");
                }
            } finally {
                connection.disconnect();
            }
            if (!isCancelled()) {
                // getPort gives -1 when the uri names no port, and the URL constructor then uses
                // the protocol's default port, so 7.html is asked of the same server either way.
                stats = IcecastStats.parse(fetch(new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                        streamUrl.getPort(), "/7.html")));
            }
        } catch (IOException e) {
            // No statistics: stats stays empty()
            failed = true;
        }
        return item;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // Stream servers answer 7.html to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? Playlist.read(connection.getInputStream()) : null;
        } finally {
            connection.disconnect();
        }
    }
}
