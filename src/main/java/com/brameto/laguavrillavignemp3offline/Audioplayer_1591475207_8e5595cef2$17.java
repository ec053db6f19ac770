package com.brameto.laguavrillavignemp3offline;

final class Audioplayer_1591475207_8e5595cef2$17 implements TrackInfoListener {
    final Audioplayer_1591475207_8e5595cef2 owner;
    final AudioItem item;

    Audioplayer_1591475207_8e5595cef2$17(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void trackInfoRetrieved(AudioItem trackInfo, IcecastStats stats) {
        this.owner.removeDialog(3);
        Audioplayer_1591475207_8e5595cef2.access$5300(this.owner);
        Audioplayer_1591475207_8e5595cef2 au = this.owner;
        au.infoTitle = this.item.title;
        if (trackInfo != null) {
            au.infoArtist = trackInfo.artist;
            // Re-reading the owner points at the same object, so the album and description go to
            // the same instance as the artist.
            au = this.owner;
            au.infoAlbum = trackInfo.album;
            au.infoDescription = trackInfo.description;
        } else {
            au.infoArtist = "";
            au.infoAlbum = "";
            au.infoDescription = "";
        }
        this.owner.infoNote = "";
        this.owner.infoLink = this.item.link;
        Audioplayer_1591475207_8e5595cef2.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1591475207_8e5595cef2.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
