/*
 * Turns a millisecond count into clock-style text for display.
 */
package com.pelveren.claudia;

import java.util.Locale;

/**
 * Formats a playback time for the player line.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on; for instance 75000 gives "1:15".
     */
    static String format(int ms) {
        // Integer division drops the remainder, so 1999 ms shows as "0:01" and 3661000 ms as
        // "1:01:01".
        final int seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
