package com.brameto.laguavrillavignemp3offline;

import android.widget.Toast;

final class Audioplayer_1591475207_8e5595cef2$19 implements Runnable {
    final Audioplayer_1591475207_8e5595cef2 owner;

    Audioplayer_1591475207_8e5595cef2$19(Audioplayer_1591475207_8e5595cef2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
