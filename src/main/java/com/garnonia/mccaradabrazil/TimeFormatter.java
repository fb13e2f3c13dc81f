/*
 * Turns a millisecond count into a clock string, dropping the leftover milliseconds.
 */
package com.garnonia.mccaradabrazil;

import java.util.Locale;

/** Formats playback times. */
public class TimeFormatter {
    /** "m:ss" under an hour, "h:mm:ss" from an hour on; 0 gives "0:00". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // The hours branch wraps minutes with % 60: 3725000 ms is 3725 s, giving "1:02:05"; 125000
        // ms gives "2:05".
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
