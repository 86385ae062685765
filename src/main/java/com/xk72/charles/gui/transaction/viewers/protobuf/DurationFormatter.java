/*
 * Renders a duration-shaped message, one with an int64 seconds field and an int32 nanos field, as
 * a readable summary label for its tree node. The constructor looks up both fields on the message
 * type of lastRead and keeps each only if it has the expected scalar type. computeSummary then
 * reads their current values, normalises sign and the nanosecond carry, and splits the seconds
 * into years, days, hours, minutes and seconds. Nodes that are not set fall back to the inherited
 * summary.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;

public final class DurationFormatter extends ScalarFieldNode {

    private static final int NANOS_PER_SECOND = (int) 1e9;

    private static final long SECONDS_PER_MINUTE = 60;
    private static final long SECONDS_PER_HOUR = SECONDS_PER_MINUTE * 60;
    private static final long SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    private static final long SECONDS_PER_YEAR = SECONDS_PER_DAY * 365;

    /**
     * The field in the message that represents the seconds.
     */
    private final FieldDescriptor secondsField;
    /**
     * The field in the message that represents the nanos.
     */
    private final FieldDescriptor nanosField;

    private ProtobufTreeModel model;


    public DurationFormatter(ProtobufTreeModel model,
                             ExtensionRegistryBuilder messageDescriptor,
                             MessageNodeParent parent,
                             FieldDescriptor fieldDescriptor,
                             String errorMessage,
                             boolean read,
                             Message lastRead) {
        super(
                model,
                messageDescriptor,
                parent,
                fieldDescriptor,
                errorMessage,
                read,
                lastRead);

        // capture the relevant fields
        secondsField = matchScalarField(FieldDescriptor.Type.INT64, lastRead.getDescriptorForType().findFieldByName("seconds"));
        // Each field is kept only when matchScalarField accepts it; a field of another type, a
        // repeated field or an extension is stored as null.
        nanosField = matchScalarField(FieldDescriptor.Type.INT32, lastRead.getDescriptorForType().findFieldByName("nanos"));
    }

    @Override
    protected final String computeSummary() {
        if (!isSet()) {
            return super.computeSummary();
        }

        // get the values of the seconds and nanos fields; either may be absent

        Number secondsNumber = readNumber(secondsField);
        Number nanosNumber = readNumber(nanosField);
        // An absent value counts as zero, so a message holding only seconds=5 renders as 5
        // seconds.
        long seconds = secondsNumber == null ? 0 : secondsNumber.longValue();
        int nanos = nanosNumber == null ? 0 : nanosNumber.intValue();

        // if the seconds are negative, then the nanos are also negative, but otherwise the label should be formatted
        // in absolute terms.
        final boolean negative;
        // Negative durations are shown as a Negative prefix plus the absolute value: seconds -90
        // with nanos -500000000 becomes 90 and 500000000, labelled Negative 1 minute 30.500
        // seconds.
        if (seconds < 0) {
            negative = true;
            seconds = -seconds;
            nanos = -nanos;
        } else {
            negative = false;
        }
        // defensive -- these should be the same magnitude and sign, but in case they're not, we should handle
        // this by decrementing the seconds.
        while (nanos < 0) {
            // Borrowing one second per pass brings nanos into 0..999999999: seconds 5 with nanos
            // -250000000 becomes 4 seconds and 750000000 nanos.
            seconds--;
            nanos += NANOS_PER_SECOND;
        }
        // Carries whole seconds out of an oversized nanos value, so the formatting below can
        // assume nanos is below one second.
        while (nanos >= NANOS_PER_SECOND) {
            seconds++;
            nanos -= NANOS_PER_SECOND;
        }

        long secs, mins, hrs, days, years;
        // Each unit is the remainder below the next larger unit, with a year fixed at 365 days:
        // 90061 seconds gives 1 second, 1 minute, 1 hour, 1 day and 0 years.
        secs = seconds % SECONDS_PER_MINUTE;
        mins = (seconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;
        hrs = (seconds % SECONDS_PER_DAY) / SECONDS_PER_HOUR;
        days = (seconds % SECONDS_PER_YEAR) / SECONDS_PER_DAY;
        years = seconds / SECONDS_PER_YEAR;

        final StringBuilder buf = new StringBuilder();

        if (negative) {
            buf.append("Negative ");
        }

        // Zero units are skipped entirely and a value of one takes the singular word, so 3661
        // seconds reads 1 hour 1 minute 1 seconds.
        if (years > 0L) {
            buf.append(years);
            if (years == 1L) {
                buf.append(" year ");
            } else {
                buf.append(" years ");
            }
        }
        if (days > 0L) {
            buf.append(days);
            if (days == 1L) {
                buf.append(" day ");
            } else {
                buf.append(" days ");
            }
        }
        if (hrs > 0L) {
            buf.append(hrs);
            if (hrs == 1L) {
                buf.append(" hour ");
            } else {
                buf.append(" hours ");
            }
        }
        if (mins > 0L) {
            buf.append(mins);
            if (mins == 1L) {
                buf.append(" minute ");
            } else {
                buf.append(" minutes ");
            }
        }

        // The seconds part is always written, even when zero, and always with the plural word.
        if (nanos == 0) {
            buf.append(secs).append(" seconds");
        } else {
            buf.append(secs);
            buf.append(".");
            // The fraction uses the shortest of 3, 6 or 9 digits that loses nothing: 500000000
            // nanos prints 500, 1500000 prints 001500, and 123 prints 000000123.
            buf.append(nanos % 1000000 == 0 ? String.format("%03d", nanos / 1000000)
                    : nanos % 1000 == 0 ? String.format("%06d", nanos / 1000) : String.format("%09d", nanos));
            buf.append(" seconds");
        }

        return buf.toString();
    }

    @SuppressWarnings("Duplicates")
    private String formatDuration(long seconds, int nanos) {
        // if the seconds are negative, then the nanos are also negative, but otherwise the label should be formatted
        // in absolute terms.
        final boolean negative;
        if (seconds < 0) {
            negative = true;
            seconds = -seconds;
            nanos = -nanos;
        } else {
            negative = false;
        }
        // defensive -- these should be the same magnitude and sign, but in case they're not, we should handle
        // this by decrementing the seconds.
        while (nanos < 0) {
            seconds--;
            nanos += NANOS_PER_SECOND;
        }
        while (nanos >= NANOS_PER_SECOND) {
            seconds++;
            nanos -= NANOS_PER_SECOND;
        }

        long secs, mins, hrs, days, years;
        secs = seconds % SECONDS_PER_MINUTE;
        mins = (seconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;
        hrs = (seconds % SECONDS_PER_DAY) / SECONDS_PER_HOUR;
        days = (seconds % SECONDS_PER_YEAR) / SECONDS_PER_DAY;
        years = seconds / SECONDS_PER_YEAR;

        final StringBuilder builder = new StringBuilder();

        if (negative) {
            builder.append("Negative ");
        }

        if (years > 0L) {
            builder.append(years);
            if (years == 1L) {
                builder.append(" year ");
            } else {
                builder.append(" years ");
            }
        }
        if (days > 0L) {
            builder.append(days);
            if (days == 1L) {
                builder.append(" day ");
            } else {
                builder.append(" days ");
            }
        }
        if (hrs > 0L) {
            builder.append(hrs);
            if (hrs == 1L) {
                builder.append(" hour ");
            } else {
                builder.append(" hours ");
            }
        }
        if (mins > 0L) {
            builder.append(mins);
            if (mins == 1L) {
                builder.append(" minute ");
            } else {
                builder.append(" minutes ");
            }
        }

        if (nanos == 0) {
            builder.append(secs);
            builder.append(" seconds");
        } else {
            builder.append(secs);
            builder.append(".");
            builder.append(formatNanos(nanos));
            builder.append(" seconds");
        }

        return builder.toString();
    }

    /**
     * Same digit choice as the inline fraction in computeSummary: millisecond, microsecond or
     * nanosecond precision, zero-padded so leading zeros of the fraction survive, so 5000000 nanos
     * gives 005.
     */
    private static String formatNanos(int nanos) {
        if (nanos % 1000000 == 0) {
            return String.format("%03d", nanos / 1000000);
        } else if (nanos % 1000 == 0) {
            return String.format("%06d", nanos / 1000);
        } else {
            return String.format("%09d", nanos);
        }
    }
}
