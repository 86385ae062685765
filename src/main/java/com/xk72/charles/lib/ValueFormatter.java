package com.xk72.charles.lib;

import java.util.Date;

/**
 * Formats counts, sizes, durations, rates and dates for display.
 */
public interface ValueFormatter {

    /** A count with grouping separators, e.g. "12,345". */
    String format(long value);

    /** A size in the largest fitting unit, e.g. "12.06 KB" or "512 bytes". */
    String formatSize(long bytes);

    /** A short size for narrow labels, e.g. "12 KB". */
    String formatSizeShort(long bytes);

    /** A size in the largest fitting unit with the exact byte count, e.g. "12.06 KB (12,345 bytes)". */
    String formatSizeFull(long bytes);

    /** An exact byte count, e.g. "12,345 bytes". */
    String formatBytes(long bytes);

    /** A transfer rate in bytes per second, e.g. "128.00 KB/s". */
    String formatRate(float bytesPerSecond);

    /** A fraction as a percentage, e.g. 0.125 gives "12.5%". */
    String formatPercent(double fraction);

    /**
     * How much smaller the encoded form is than the decoded one, e.g. "75%"; "-" when either
     * size is unknown or nothing was saved.
     */
    String formatCompression(long encodedSize, long decodedSize);

    /** A duration in milliseconds, e.g. "345 ms", "1.23 s" or "2 min 5.00 s". */
    String formatDuration(long millis);

    /** A short duration for narrow labels, e.g. "345ms" or "1.2s". */
    String formatShortDuration(long millis);

    /** Appends formatDuration(millis). */
    StringBuilder appendDuration(StringBuilder sb, long millis);

    /**
     * Appends the duration in hours, minutes and seconds as far as they are needed, e.g.
     * "1 h 2 min 5.123 s"; with showMillis the exact milliseconds follow, e.g. " (3,725,123 ms)".
     */
    StringBuilder appendFullDuration(StringBuilder sb, long millis, boolean showMillis);

    /** A date and time to the second. */
    String formatDate(Date date);

    /** A date and time with milliseconds and time zone, for tool tips. */
    String formatDateTooltip(Date date);

    /** A range of two times in milliseconds since the epoch, e.g. "12:00:01.250 - 12:00:02.500". */
    String formatRange(long start, long end);
}
