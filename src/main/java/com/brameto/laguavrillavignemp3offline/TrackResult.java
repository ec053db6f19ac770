package com.brameto.laguavrillavignemp3offline;

// A track that TrackLoader found playable: the uri to play and what it holds.
public class TrackResult {
    public final String uri;
    /**
     * For a remote track this is the server's Content-Type without parameters; otherwise it is
     * guessed from the name and may be null.
     */
    public final String contentType;

    public TrackResult(String uri, String contentType) {
        this.uri = uri;
        this.contentType = contentType;
    }
}
