/*
 * Repeats a given Runnable every 500 ms on the main looper, the first run coming 500 ms after
 * start(). The loop reposts itself only while running is true, and stop() both clears the flag and
 * removes the queued post, so a stopped timer never ticks again.
 */
package com.gardelio.bassbooster3d;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick twice a second on the main thread between start() and stop(). Starting a running
 * timer changes nothing.
 */
final class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, 500L);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500L);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
