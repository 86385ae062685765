/*
 * Wraps a java.util.Date plus an offset field as an AMF date value whose type is "Date". Values
 * come from the constructors or from valueOf. valueOf parses the default-locale MEDIUM date-time
 * format, which is the same format toString produces, so a string round-trips in one locale but
 * loses any detail the pattern omits, such as milliseconds. Equality and hashing look only at the
 * date.
 */
package com.xk72.amf;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Represents an AMF date
 */
public class AmfDate implements TypedValue {
    
    /**
     * The date may be null. toString and equals handle null, but AmfWriter.writeDate calls getTime
     * on it directly.
     */
    private Date date;
    /**
     * AmfWriter divides this by -60000 when writing, so it is read as milliseconds and written as
     * minutes with the sign flipped.
     */
    private int timezoneOffset;

    public AmfDate(final Date date) {
        // The offset defaults to 0.
        this(date, 0);
    }
    
    public AmfDate(final Date date, final int timezoneOffset) {
        this.date = date;
        this.timezoneOffset = timezoneOffset;
    }
    
    /**
     * The copy holds the same Date object, not a clone. Date is mutable, so a change through one
     * AmfDate shows in the other.
     */
    public AmfDate(final AmfDate other) {
        this.date = other.date;
        this.timezoneOffset = other.timezoneOffset;
    }
    
    /**
     * A new DateFormat is made on each call because DateFormat instances are not thread-safe.
     * parse throws ParseException when no date can be read from the start of the string, and the
     * result always has offset 0.
     */
    public static AmfDate valueOf(final String value) throws ParseException {
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        final Date parsed = df.parse(value);
        return new AmfDate(parsed);
    }
    
    @Override
    public String getType() {
        return "Date";
    }

    public final Date getDate() {
        return date;
    }

    private void setDate(final Date date) {
        this.date = date;
    }

    public final int getTimezoneOffset() {
        return timezoneOffset;
    }

    private void setTimezoneOffset(final int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }
    
    @Override
    public String toString() {
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        // A null date gives a null result, not the text "null".
        if (date != null) {
            return df.format(date);
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the date goes into the hash, which matches equals. Two values that differ only in
        // timezoneOffset are therefore equal and hash the same.
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AmfDate other = (AmfDate) obj;
        if (date == null) {
            if (other.date != null) {
                return false;
            }
        } else if (!date.equals(other.date)) {
            return false;
        }
        return true;
    }
}
