/*
 * Holds HTTP header fields as two parallel lists of names and values, kept in arrival order and
 * allowing repeated names. read and parse fill the lists from header lines, folding continuation
 * and colon-less lines into the previous value. write and toByteArray render them back as Latin-1
 * "Name: value" lines followed by a blank line. Lookups match names case-insensitively and act on
 * the first match, and the mutators here change both lists at the same index so that position i of
 * one pairs with position i of the other.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpExchange;
import com.xk72.proxy.io.HttpMessageParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Fields implements Serializable {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.Fields");
    private static final long serialVersionUID = 801536825957185048L;
    /**
     * ISO-8859-1 maps each of its characters to a single byte, so header text in that range
     * converts to bytes and back unchanged.
     */
    private static Charset CHARSET = Charset.forName("ISO-8859-1");
    protected static final byte[] CRLF = "\r\n".getBytes(CHARSET);
    private static final byte[] COLON_SPACE = ": ".getBytes(CHARSET);
    /**
     * fieldValues.get(i) is the value of fieldNames.get(i); the same name may appear at several
     * indexes.
     */
    protected ArrayList<String> fieldNames = new ArrayList<String>();
    protected ArrayList<String> fieldValues = new ArrayList<String>();

    public void reset() {
        fieldNames.clear();
        fieldValues.clear();
    }

    /**
     * Replaces the current fields with those read up to the blank line that ends the header block.
     * A field is stored only when the next field line or the end is reached, because later lines
     * may still extend its value.
     */
    public void read(HttpExchange exchange, boolean relaxed) throws IOException {
        fieldNames.clear();
        fieldValues.clear();
        String line = exchange.readLine();
        String lastFieldName = null;
        StringBuffer lastFieldValue = null;
        while (line != null && (line.length() != 0)) {
            if (LOG.isLoggable(Level.FINEST))
                LOG.finest(line);
            // A continuation keeps its leading space, so "A: x" followed by " y" builds " x y",
            // which is trimmed to "x y" when stored.
            if (line.startsWith(" ")) {
                if (lastFieldValue == null)
                    throw new IOException("Found header field continuation before a header field!: \"" + line + "\"");
                lastFieldValue.append(line);
            } else {
                int colonIndex = line.indexOf(':');
                // For ":path: /x" the first colon is at 0 and the next at 5, so the name is
                // ":path" and the value " /x"; a lone leading colon with no other colon leaves
                // index 0 and an empty name.
                int nextColonIndex;
                // A leading colon is part of the name when another colon follows.
                if (colonIndex == 0 && (nextColonIndex = line.indexOf(':', 1)) > 0)
                    colonIndex = nextColonIndex;
                // A line without a colon is joined to the previous value with a space; before any
                // field it is only logged and dropped.
                if (colonIndex == -1) {
                    if (lastFieldValue != null)
                        lastFieldValue.append(' ').append(line);
                    else if (line.length() > 0)
                        if (LOG.isLoggable(Level.WARNING))
                            LOG.warning("Header line broken: " + line);
                } else {
                    // Starting a new field stores the previous one, with its value trimmed.
                    if (lastFieldName != null)
                        addField(lastFieldName, lastFieldValue.toString().trim());
                    lastFieldName = line.substring(0, colonIndex).trim();
                    lastFieldValue = new StringBuffer();
                    // A line ending at the colon, such as "X-Empty:", leaves the value empty.
                    if (colonIndex + 1 < line.length())
                        lastFieldValue.append(line.substring(colonIndex + 1));
                }
            }
            line = exchange.readLine();
        }
        if (lastFieldName != null)
            addField(lastFieldName, lastFieldValue.toString().trim());
        // The EOFException is thrown only after the fields read so far have been stored, so a
        // caller that catches it can still see them.
        if (line == null)
            throw new EOFException("EOF reading HTTP headers");
    }

    /**
     * The bytes go to memory, so the checked IOException from write is wrapped in a
     * RuntimeException rather than declared.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            write(baos);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("IOException during Fields.toByteArray", e);
        }
    }

    /**
     * For a single field Host=a the output is "Host: a\r\n\r\n". A null value, or a values list
     * shorter than the names list, writes the name and ": " with no value and logs a warning.
     */
    protected void write(ByteArrayOutputStream baos) throws IOException {
        int len = fieldNames.size();
        for (int ii = 0; ii < len; ii++) {
            String fieldName = fieldNames.get(ii);
            String fieldValue = null;
            if (ii < fieldValues.size())
                fieldValue = fieldValues.get(ii);
            if (fieldValue == null)
                LOG.warning("FIELDNAMES vs FIELDVALUES SIZE MISMATCH");
            baos.write(HttpMessageParser.toLatin1Bytes(fieldName));
            baos.write(COLON_SPACE);
            if (fieldValue != null)
                baos.write(HttpMessageParser.toLatin1Bytes(fieldValue));
            baos.write(CRLF);
        }
        baos.write(CRLF);
    }

    /**
     * Appends the entries of additions after the existing ones without merging, so a name present
     * in both then appears twice.
     */
    public void concat(Fields additions) {
        fieldNames.addAll(additions.getFieldNames());
        fieldValues.addAll(additions.getFieldValues());
    }

    /**
     * Returns the backing list itself; any edit made through it must be matched in getFieldValues
     * to keep the indexes paired.
     */
    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<String> getFieldValues() {
        return fieldValues;
    }

    public String get(String name) {
        return getField(name);
    }

    /**
     * Returns null when the name is absent; when a name repeats, only the value at its first index
     * is returned.
     */
    public String getField(String name) {
        int index;
        if ((index = indexOf(name)) != -1) {
            return fieldValues.get(index);
        } else return null;
    }

    /**
     * Linear scan using equalsIgnoreCase, so a null name matches nothing and gives -1.
     */
    public int indexOf(String name) {
        for (int ii = 0, fnl = fieldNames.size(); ii < fnl; ii++) {
            String fieldName = (String) fieldNames.get(ii);
            if (fieldName.equalsIgnoreCase(name))
                return ii;
        }
        return -1;
    }

    public String getFieldName(int index) {
        return fieldNames.get(index);
    }

    public String getFieldValue(int index) {
        return fieldValues.get(index);
    }

    public int getFieldCount() {
        return fieldNames.size();
    }

    public int getIntField(String name) {
        return getIntField(name, -1);
    }

    /**
     * defaultValue is returned only when the field is absent; a present value that cannot be
     * parsed goes through the prefix fallback instead.
     */
    public int getIntField(String name, int defaultValue) {
        String fieldValue;
        if ((fieldValue = getField(name)) != null) {
            String fv = fieldValue.trim();
            try {
                return Integer.parseInt(fv);
            } catch (NumberFormatException e) {
                // Fall back to the longest numeric prefix.
                int lastGoodResult = -1;
                int len = 1;

                // Tries ever longer prefixes. For "42abc" the prefixes 4 and 42 parse, 42a fails,
                // so 42 is returned. If the first character fails, or an all-digit value is too
                // large for an int, the original exception is thrown.
                while (len <= fv.length()) {
                    try {
                        lastGoodResult = Integer.parseInt(fv.substring(0, len));
                        len++;
                    } catch (NumberFormatException nfe) {
                        // Failing on a digit means the prefix overflowed an int, so "9999999999x"
                        // rethrows despite its non-digit tail; "-x" fails at length 1 and rethrows
                        // as well.
                        if (len > 1 && !Character.isDigit(fv.charAt(len - 1))) {
                            return lastGoodResult;
                        }
                        break;
                    }
                }

                throw e;
            }
        } else return defaultValue;
    }

    public long getLongField(String name) {
        return getLongField(name, -1);
    }

    public long getLongField(String name, long defaultValue) {
        String fieldValue;
        if ((fieldValue = getField(name)) != null) {
            String fv = fieldValue.trim();
            try {
                return Long.parseLong(fv);
            } catch (NumberFormatException e) {
                // Fall back to the longest numeric prefix.
                long lastGoodResult = -1l;
                int len = 1;

                while (len <= fv.length()) {
                    try {
                        lastGoodResult = Long.parseLong(fv.substring(0, len));
                        len++;
                    } catch (NumberFormatException nfe) {
                        // Any failure after the first character returns the last good prefix,
                        // overflow included: "12abc" gives 12, and twenty 9s give eighteen 9s, the
                        // longest prefix that fits a long.
                        if (len > 1) {
                            return lastGoodResult;
                        }
                        break;
                    }
                }

                throw e;
            }
        } else return defaultValue;
    }

    /**
     * Collects every case-insensitive match in order; returns null rather than an empty array when
     * nothing matches.
     */
    public String[] getFieldValues(String name) {
        List<String> values = null;
        for (int ii = 0, fnl = fieldNames.size(); ii < fnl; ii++) {
            String fieldName = (String) fieldNames.get(ii);
            if (fieldName.equalsIgnoreCase(name)) {
                if (values == null)
                    values = new ArrayList<String>();
                values.add(fieldValues.get(ii));
            }
        }
        if (values == null)
            return null;
        String[] outValues = new String[values.size()];
        values.toArray(outValues);
        return outValues;
    }

    /**
     * Appends without looking for an existing name. Both strings are interned, so repeated header
     * names share one instance. A null value is stored as null, and write then renders it as
     * "Name: " with a warning.
     */
    public void addField(String name, String value) {
        fieldNames.add(name.intern());
        fieldValues.add(value != null ? value.intern() : null);
    }

    public void removeField(String name) {
        for (int ii = 0, fnl = fieldNames.size(); ii < fnl; ii++) {
            String fieldName = (String) fieldNames.get(ii);
            if (fieldName.equalsIgnoreCase(name)) {
                fieldNames.remove(ii);
                fieldValues.remove(ii);
                // Stepping the index and the bound back re-examines the slot the next entry
                // shifted into, so adjacent duplicates are all removed.
                ii--;
                fnl--;
            }
        }
    }

    @Override
    public Fields clone() {
        // Copies both lists, so adding or removing fields on the clone leaves this instance
        // unchanged.
        Fields clone = new Fields();
        clone.fieldNames = new ArrayList<String>(this.fieldNames);
        clone.fieldValues = new ArrayList<String>(this.fieldValues);
        return clone;
    }

    @Override
    public String toString() {
        return new String(toByteArray(), CHARSET);
    }

    /**
     * Two newlines are appended so that text lacking a closing blank line still ends the block.
     * read stops at the first empty line, so a non-empty line after it means either a blank line
     * inside the text or, when no field was read, text that began with an empty line.
     */
    public void parse(String headers, boolean relaxed) throws ParseException {
        HttpMessageParser input = new HttpMessageParser(new ByteArrayInputStream((headers + "\n" + "\n").getBytes(CHARSET)));
        try {
            read(input, relaxed);
            String garbage;
            while ((garbage = input.readLine()) != null) {
                if (!garbage.isEmpty()) {
                    if (getFieldCount() == 0) {
                        throw new ParseException("Invalid first line of header");
                    } else {
                        throw new ParseException("Header contained an empty line");
                    }
                }
            }
        } catch (IOException e) {
            // IOExceptions from read, such as a continuation line before any field, surface as
            // ParseException with the same message.
            throw new ParseException(e.getMessage(), e);
        }
    }

    public void removeField(int index) {
        fieldNames.remove(index);
        fieldValues.remove(index);
    }

    /**
     * Replaces the first case-insensitive match in place, keeping its position but taking the
     * given spelling of the name; later duplicates stay. Appends when the name is absent.
     */
    public void setField(String name, String value) {
        int index;
        if ((index = indexOf(name)) != -1) {
            setField(index, name, value);
        } else {
            addField(name, value);
        }
    }

    /**
     * value must be non-null here, because it is interned before being stored.
     */
    public void setField(int index, String name, String value) {
        fieldNames.set(index, name.intern());
        fieldValues.set(index, value.intern());
    }

    public String getHost() {
        return getField("Host");
    }

    /**
     * A null host removes every Host field; otherwise only the first Host field is replaced, or
     * one is appended.
     */
    public void setHost(String host) {
        if (host == null) {
            removeField("Host");
        } else {
            setField("Host", host);
        }
    }

    public String getCookies() {
        return getField("Cookie");
    }

    public void setCookies(String cookies) {
        if (cookies == null) {
            removeField("Cookie");
        } else {
            setField("Cookie", cookies);
        }
    }

    /**
     * Counts s in ISO-8859-1, which is one byte per character for text in that charset.
     */
    public static int byteLength(String s) {
        return s.getBytes(CHARSET).length;
    }

    /**
     * Header text that cannot be read as fields.
     */
    public static class ParseException extends Exception {

        public ParseException(String message) {
            super(message);
        }

        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
