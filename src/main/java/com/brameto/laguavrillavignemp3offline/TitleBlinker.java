/*
 * Wraps the given tick in a runnable that reposts itself every 500 ms on the main looper while
 * running is set. start posts the first run one interval later and ignores repeated calls; stop
 * clears the flag and drops any pending post, so no further tick runs.
 */
package com.brameto.laguavrillavignemp3offline;

import android.os.Handler;
import android.os.Looper;

// Runs its tick on the main thread every half second between start and stop.
public class TitleBlinker {
    private static final long INTERVAL_MILLISECS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public TitleBlinker(final Runnable tick) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, INTERVAL_MILLISECS);
                }
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
