package com.brameto.laguavrillavignemp3offline;

final class Audioplayer_1591475207_8e5595cef2$18 implements Runnable {
    final Audioplayer_1591475207_8e5595cef2 owner;
    final AudioItem item;

    Audioplayer_1591475207_8e5595cef2$18(Audioplayer_1591475207_8e5595cef2 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1591475207_8e5595cef2.access$5300(this.owner);
        Audioplayer_1591475207_8e5595cef2.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoDescription = "";
        this.owner.infoNote = "";
        this.owner.infoLink = this.item.link;
        Audioplayer_1591475207_8e5595cef2.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
