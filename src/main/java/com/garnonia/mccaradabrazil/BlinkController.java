/*
 * Repeats an action on the main thread every 500 ms: the tick runs the action and reposts itself
 * only while running is true, so stop() both clears the flag and removes a tick already waiting.
 */
package com.garnonia.mccaradabrazil;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second between start() and stop(), to blink a view. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The flag is checked after the action, so a stop() called from inside the action
                // ends the chain.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    /** Starts blinking; does nothing while already blinking. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
