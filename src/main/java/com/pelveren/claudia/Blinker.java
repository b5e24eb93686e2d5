/*
 * Keeps one self-reposting Runnable on a Handler bound to the main looper. Each tick runs the task
 * and then schedules itself again. start and stop both clear any pending tick first.
 */
package com.pelveren.claudia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop, for instance to blink
 * a text. Starting a running blinker starts it over; it never runs twice at once.
 */
final class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The tick reposts only after the task has run, so a task that runs long delays
                // the next tick rather than overlapping it.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
