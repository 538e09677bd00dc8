/*
 * Flashes something by running the caller's toggle on the main thread every 500 ms. The Runnable
 * built in the constructor runs the toggle and then posts itself again, so one post keeps the loop
 * going until stop() removes it.
 */
package com.mivorio.dev842139.app1004651;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the UI thread every half second from start() until stop(). */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing any pending tick first means a second start() restarts the timer instead of
        // running two loops at once; the first toggle comes 500 ms after start().
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
