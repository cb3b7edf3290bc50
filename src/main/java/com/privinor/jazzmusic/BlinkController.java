/*
 * Wraps the action in a runnable that, after each run, posts itself to the main-thread handler
 * again while running is true, so the action repeats every intervalMillis, 500 ms by default.
 */
package com.privinor.jazzmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * BlinkController repeats a runnable on the main thread every intervalMillis while running
 *
 */
public class BlinkController {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    long intervalMillis = 500;

    public BlinkController(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so clearing running stops the next repost without
                // cancelling the current run.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
