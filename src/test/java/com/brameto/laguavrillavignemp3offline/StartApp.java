/*
 * Runs one Robolectric test. A Host launches the activity, then the test reads views by id and the
 * saved preferences and prints one line for each. Last, it draws the decor view into a bitmap, and
 * the NATIVE graphics mode lets that draw produce real pixels for the PNG.
 */
package com.brameto.laguavrillavignemp3offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: launches Audio615688 through its launcher intent, prints what the
 * screen shows and writes a screenshot to target/main_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audio615688 activity = host.launchMain();
        System.out.println("Toolbar: " + activity.getTitle());
        System.out.println("Now playing: " + text(activity, R.id.track_title)
                + "  [" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "]");
        System.out.println("Controls: shuffle, previous, "
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + ", next, repeat; seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "on" : "off"));
        // Both modes come from the same preferences file. The fallbacks SEQUENTIAL and OFF are
        // printed when nothing is stored yet.
        System.out.println("Shuffle: " + activity.getSharedPreferences(
                "com.brameto.laguavrillavignemp3offline.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL")
                + ", repeat: " + activity.getSharedPreferences(
                "com.brameto.laguavrillavignemp3offline.AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are listed, so tracks outside the
        // visible area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder, so it must already exist.
        // Try-with-resources closes the stream on every path.
        try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main_screen.png");
    }

    /**
     * The cast is unchecked: if the id is missing from the layout or does not name a TextView,
     * this throws.
     */
    private static String text(Audio615688 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
