/*
 * Turns a millisecond time into minutes and zero-padded seconds, with the US locale keeping the
 * digits ASCII.
 */
package com.privinor.jazzmusic;

import java.util.Locale;

/**
 * TimeFormatter writes track times as m:ss
 *
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** The time as minutes and two-digit seconds. */
    public static String format(int millis) {
        // Integer division drops the fraction: 125999 ms gives 125 s, printed as 2:05. Minutes are
        // not capped at 59.
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
