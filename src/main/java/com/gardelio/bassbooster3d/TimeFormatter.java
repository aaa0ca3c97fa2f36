/*
 * Turns a playback time into minutes and seconds for display.
 */
package com.gardelio.bassbooster3d;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", for example 75000 as "1:15". A negative time, which
 * stands for unknown, gives "0:00".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Integer division drops the part below a second, so 75999 still shows 1:15. Minutes are
        // not capped: 3600000 shows 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
