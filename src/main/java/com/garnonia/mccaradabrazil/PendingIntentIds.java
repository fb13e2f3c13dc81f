/*
 * A process-wide counter that hands out increasing PendingIntent request codes.
 */
package com.garnonia.mccaradabrazil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each one is new in the process, so the system never hands back
 * an older PendingIntent with stale extras.
 */
public class PendingIntentIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // The first value is 1, and the atomic increment gives concurrent callers different
        // values.
        return last.incrementAndGet();
    }
}
