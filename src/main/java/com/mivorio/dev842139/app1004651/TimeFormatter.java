/*
 * Truncates to whole seconds, then splits them into hours, minutes and seconds. For example,
 * 3725000 ms is 3725 s and gives "1:02:05", while 65999 ms gives "1:05". Locale.US keeps the
 * digits ASCII.
 */
package com.mivorio.dev842139.app1004651;

import java.util.Locale;

/** Formats a play time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
