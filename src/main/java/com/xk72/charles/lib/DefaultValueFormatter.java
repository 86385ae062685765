/*
 * Turns numbers, byte counts, transfer rates, durations and dates into display text. The size
 * methods share scaled, which divides by 1024 while stepping through UNITS. formatDuration goes
 * through appendDuration. The compact and precise flags are instance state read on every call, so
 * a caller sets them before formatting. Dates and times use the system default time zone.
 */
package com.xk72.charles.lib;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * The formatter used for tables, viewers and charts. Compact mode shortens units for chart axes
 * ("B" for "bytes", no space before duration units); without precise mode durations keep one
 * decimal instead of three.
 */
public class DefaultValueFormatter implements ValueFormatter {

    private static final DefaultValueFormatter INSTANCE = new DefaultValueFormatter();

    /**
     * The index is the number of divisions by 1024; the loops stop at "TB", so anything larger
     * shows as many TB.
     */
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("d/MM/yy HH:mm:ss");
    private static final DateTimeFormatter DATE_TOOLTIP_FORMAT = DateTimeFormatter.ofPattern("EEE d MMM yyyy HH:mm:ss.SSS zzz", Locale.ENGLISH);
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private boolean compact;
    private boolean precise = true;

    /**
     * A shared instance in the default modes; callers must not change its modes.
     */
    public static DefaultValueFormatter getInstance() {
        return INSTANCE;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setPrecise(boolean precise) {
        this.precise = precise;
    }

    @Override
    public String format(long value) {
        // Uses the default locale's grouping, so 1234567 shows as "1,234,567" in English locales.
        return NumberFormat.getIntegerInstance().format(value);
    }

    @Override
    public String formatSize(long bytes) {
        return scaled(bytes, 2);
    }

    @Override
    public String formatSizeShort(long bytes) {
        return scaled(bytes, 0);
    }

    @Override
    public String formatSizeFull(long bytes) {
        // Below 1 KB the scaled form would already be the exact count, so only one form is shown;
        // 2048 gives "2.00 KB (2,048 bytes)".
        if (Math.abs(bytes) < 1024) {
            return formatBytes(bytes);
        }
        return formatSize(bytes) + " (" + formatBytes(bytes) + ")";
    }

    @Override
    public String formatBytes(long bytes) {
        return format(bytes) + (compact ? " B" : " bytes");
    }

    @Override
    public String formatRate(float bytesPerSecond) {
        // The rate is scaled like a size but unit 0 prints as "B"; 1536 bytes per second gives
        // 1.5, shown as "1.50 KB/s".
        int unit = 0;
        double value = bytesPerSecond;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.2f %s/s", value, unit == 0 ? "B" : UNITS[unit]);
    }

    /**
     * Sizes under 1 KB are exact; larger ones are scaled by 1024 to the given decimals.
     */
    private String scaled(long bytes, int decimals) {
        if (Math.abs(bytes) < 1024) {
            // Exact small sizes are appended without the locale grouping that format would add.
            return bytes + (compact ? " B" : " bytes");
        }
        int unit = 0;
        double value = bytes;
        // 1536 bytes ends at value 1.5 with unit 1, giving "1.50 KB" with two decimals and "2 KB"
        // with none, since String.format rounds half up.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%." + decimals + "f %s", value, UNITS[unit]);
    }

    @Override
    public String formatPercent(double fraction) {
        return String.format("%.1f%%", fraction * 100);
    }

    @Override
    public String formatCompression(long encodedSize, long decodedSize) {
        // Shows "-" for an unknown (negative) encoded size, a zero decoded size that would divide
        // by zero, or no change; encoded 250 of decoded 1000 gives "75%", and a larger encoded
        // size gives a negative percentage.
        if (encodedSize < 0 || decodedSize <= 0 || encodedSize == decodedSize) {
            return "-";
        }
        return Math.round((1 - encodedSize / (double) decodedSize) * 100) + "%";
    }

    @Override
    public String formatDuration(long millis) {
        return appendDuration(new StringBuilder(), millis).toString();
    }

    @Override
    public String formatShortDuration(long millis) {
        // Ignores the compact and precise flags.
        if (Math.abs(millis) < 1000) {
            return millis + "ms";
        }
        if (Math.abs(millis) < 60000) {
            return String.format("%.1fs", millis / 1000d);
        }
        return String.format("%.1fm", millis / 60000d);
    }

    @Override
    public StringBuilder appendDuration(StringBuilder sb, long millis) {
        String space = compact ? "" : " ";
        if (Math.abs(millis) < 1000) {
            return sb.append(millis).append(space).append("ms");
        }
        if (Math.abs(millis) < 60000) {
            return sb.append(String.format(precise ? "%.2f" : "%.1f", millis / 1000d)).append(space).append('s');
        }
        // Division truncates toward zero and the remainder is taken as absolute, so 125500 gives
        // "2 min 5.50 s" when precise and "2 min 6 s" otherwise, and -125500 gives "-2 min 5.50
        // s". The space before the seconds part is kept even in compact mode.
        long minutes = millis / 60000;
        sb.append(minutes).append(space).append("min");
        long rest = Math.abs(millis - minutes * 60000);
        if (rest > 0) {
            sb.append(' ').append(String.format(precise ? "%.2f" : "%.0f", rest / 1000d)).append(space).append('s');
        }
        return sb;
    }

    @Override
    public StringBuilder appendFullDuration(StringBuilder sb, long millis, boolean showMillis) {
        // The sign is written once, then all parts are computed from the absolute value.
        long rest = Math.abs(millis);
        if (millis < 0) {
            sb.append('-');
        }
        // 3725500 ms gives hours 1, minutes 2 and a seconds part of 5500 ms, so "1 h 2 min 5.500 s
        // (3,725,500 ms)".
        long hours = rest / 3600000;
        long minutes = rest / 60000 % 60;
        if (hours > 0) {
            sb.append(hours).append(" h ");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append(" min ");
        }
        sb.append(String.format("%.3f s", rest % 60000 / 1000d));
        // Below one second the seconds already show every millisecond, so the count is not
        // repeated.
        if (showMillis && rest >= 1000) {
            sb.append(" (").append(format(millis)).append(" ms)");
        }
        return sb;
    }

    @Override
    public String formatDate(Date date) {
        // A null date gives null rather than text.
        return date != null ? DATE_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault())) : null;
    }

    @Override
    public String formatDateTooltip(Date date) {
        return date != null ? DATE_TOOLTIP_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault())) : null;
    }

    @Override
    public String formatRange(long start, long end) {
        // Shows only the time of day of each end, with no date.
        return TIME_FORMAT.format(Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault())) + " - "
                + TIME_FORMAT.format(Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()));
    }
}
