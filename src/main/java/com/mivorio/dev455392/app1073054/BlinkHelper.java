/*
 * Repeats the given tick on the main thread every INTERVAL_MS, through a Runnable that reposts
 * itself on a main-looper Handler.
 */
package com.mivorio.dev455392.app1073054;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second from start() until stop(). */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first means a second start() restarts the timer instead of running two loops;
        // the first tick comes after 500 ms, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
