/*
 * Stateless static formatters. Time texts use Locale.US so their digits stay ASCII, while size
 * texts go through Formatter, whose units follow the context's locale.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts of play times and download sizes. */
public class TimeFormat {
    /** A position in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int millis) {
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 only for the hours form: 3725 s gives 1 h, 2 min and 5 s, shown as
        // "1:02:05", while 125 s gives "2:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** "x of y" with both sizes in readable units, in the given format (two %s). */
    static String formatByteProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes in kilobytes, so that sizes over 2 GB still fit a ProgressBar's int. */
    static int toProgressUnits(long bytes) {
        // Integer division drops the remainder, so 1536 bytes become 1.
        return (int) (bytes / 1024);
    }
}
