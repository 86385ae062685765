/*
 * Checks, possibly on a partial buffer, whether the start of an HTTP message looks like a request
 * line or a status line. A request line is a token, a target and an HTTP version ending at a line
 * break. A status line is an HTTP version and a three-digit code, with a line break somewhere
 * after it. validateHeaderBlock walks the tokens with findTokenEnd and skipSpaces and answers
 * true, false, or null when the bytes end before a verdict, so a buffer is never rejected only for
 * being short.
 */
package com.proxy.http;

import java.nio.charset.StandardCharsets;

public final class HttpHeaderValidator {
    private static final byte[] HTTP_PREFIX = "HTTP/".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Bytes that may not appear in a request's first token; ISO-8859-1 maps each character to
     * exactly one byte.
     */
    private static final byte[] SEPARATORS = "()<>@,;:\\\"/[]?={}".getBytes(StandardCharsets.ISO_8859_1);

    public static Boolean validateHeaderBlock(final boolean isRequest, final byte[] buffer, final int from, final int length) {
        // The buffer is scanned from index from up to from + length.
        final int to = from + length;
        int pos = from;
        while (pos < to && (buffer[pos] == '\n' || buffer[pos] == '\r')) {
            ++pos; // skip leading empty lines
        }
        if (pos >= to) {
            return null; // need more data
        }
        int start = pos;
        // findTokenEnd returns to when no delimiter is found, so end == to means the token may
        // still be incomplete; the length checks below run only when end < to.
        int end = findTokenEnd(buffer, pos, to);
        if (end < to) {
            if (buffer[end] == '\n' || buffer[end] == '\r') {
                // A first token followed straight by a line break, such as GET then CRLF, can't
                // start a valid line.
                return false; // only one token
            }
        }
        if (isRequest) {
            for (pos = start; pos < end; ++pos) {
                final byte c = buffer[pos];
                boolean valid = true;
                // Java bytes are signed, so any byte of 0x80 or above is negative and fails this
                // test too; the next test therefore only catches 0x7F.
                if (c < '!') { // space or control character
                    valid = false;
                } else if (c > '~') {
                    valid = false;
                } else {
                    for (final byte sep : SEPARATORS) {
                        if (c == sep) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (!valid) {
                    return false; // error
                }
            }
            if (end < to) {
                if (end - start == 0) { // first token has zero length
                    return false; // error
                }
            }
        } else {
            if (!isVersionToken(buffer, to, start, end)) {
                return false; // error
            }
        }
        // end + 1 steps over the delimiter; when end == to it passes to, which yields null.
        pos = skipSpaces(buffer, end + 1, to);
        if (pos >= to) {
            return null; // need more data
        }
        start = pos;
        end = findTokenEnd(buffer, pos, to);
        if (isRequest) {
            if (end < to) {
                if (buffer[end] == '\n' || buffer[end] == '\r') {
                    return false; // only two tokens
                }
            }
            if (end < to) {
                if (end - start == 0) { // second token has zero length
                    return false; // error
                }
            }
        } else {
            int tokenLength = end - start;
            // Too many digits is final even mid-buffer: "HTTP/1.1 2000" gives false, while
            // "HTTP/1.1 20" at the end of the buffer falls through and later gives null.
            if (tokenLength > 3) { // Status code too long
                return false; // error
            }
            if (end < to) {
                if (tokenLength < 3) { // Status code too short
                    return false; // error
                }
            }
            for (pos = start; pos < end; ++pos) {
                if (!isDigit(buffer[pos])) {
                    return false; // error
                }
            }
            // A complete code still needs a line break somewhere after it, and the reason phrase
            // is not checked, so "HTTP/1.1 200 OK" plus CRLF is true and the same bytes without
            // CRLF give null.
            if (tokenLength == 3) {
                if (containsLineBreak(buffer, end, to)) {
                    return true; // valid
                }
                return null; // need more data
            }
        }
        pos = skipSpaces(buffer, end + 1, to);
        if (pos >= to) {
            return null; // need more data
        }
        start = pos;
        end = findTokenEnd(buffer, pos, to);
        if (isRequest) {
            if (!isVersionToken(buffer, to, start, end)) {
                return false; // error
            }
            // The version must end right at a line break: "GET / HTTP/1.1 x" is false.
            if (end < to) {
                if (buffer[end] != '\n' && buffer[end] != '\r') {
                    return false; // error
                }
            } else {
                return null; // need more data
            }
        }
        return true; // valid
    }

    private static boolean containsLineBreak(final byte[] buffer, final int from, final int to) {
        for (int i = from; i < to; ++i) {
            if (buffer[i] == '\n' || buffer[i] == '\r') {
                return true;
            }
        }
        return false;
    }

    /**
     * The prefix is matched only over the bytes present, so a cut-off "HTT" at the buffer end
     * passes; after the prefix only digits and dots are allowed.
     */
    private static boolean isVersionToken(final byte[] buffer, int to, int start, int end) {
        int pos = start;
        while (pos < end) {
            int relPos = pos - start;
            if (relPos < HTTP_PREFIX.length) {
                if (buffer[pos] != HTTP_PREFIX[relPos]) {
                    return false;
                }
            } else {
                if (isDigit(buffer[pos])) {
                } else if (buffer[pos] == '.') {
                } else {
                    return false;
                }
            }
            pos++;
        }
        // A complete version token must be at least 8 bytes long
        return !(end < to && end - start < HTTP_PREFIX.length + 3);
    }

    /**
     * Returns to when the token runs to the end of the buffer.
     */
    private static int findTokenEnd(final byte[] buffer, int pos, int to) {
        // Find next space, tab or line break
        while (pos < to &&
                buffer[pos] != ' ' &&
                buffer[pos] != '\t' &&
                buffer[pos] != '\n' &&
                buffer[pos] != '\r') {
            ++pos;
        }
        return pos;
    }

    private static int skipSpaces(final byte[] buffer, int pos, int to) {
        // Skip spaces and TABs.
        while (pos < to &&
                (buffer[pos] == ' ' || buffer[pos] == '\t'
                )) {
            ++pos;
        }
        return pos;
    }

    private static int skipLineBreaks(final byte[] buffer, int from, int length) {
        int pos = from;
        while (pos < from + length &&
                (buffer[pos] == '\n' || buffer[pos] == '\r')) {
            ++pos;
        }
        return pos;
    }

    private static boolean isDigit(final byte b) {
        return (b >= '0') && (b <= '9');
    }

    private static boolean isTokenChar(final byte b) {
        if (b < '!') {
            return false; // invalid
        } else if (b > '~') {
            return false; // invalid
        }
        for (final byte sep : SEPARATORS) {
            if (b == sep) {
                return false; // invalid
            }
        }
        return true; // valid
    }
}
