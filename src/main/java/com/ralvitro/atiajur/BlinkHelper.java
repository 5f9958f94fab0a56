/*
 * A repeating tick runs on the main thread. start posts the loop, each run of the loop calls tick
 * and posts itself again 500 ms later, and stop removes the pending post. The first tick comes 500
 * ms after start, not at once.
 */
package com.ralvitro.atiajur;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(). start() while already
 * started does nothing, so the tick rate never doubles.
 */
public class BlinkHelper {

    private static final int TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean started;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(loop, TICK_MILLIS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(loop);
    }
}
