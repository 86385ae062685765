/*
 * Wraps an HttpMessageParser so that line reads and unreads update the byte count and activity
 * times kept by ReadTimestamp. Each unread subtracts the bytes pushed back, so bytes that are put
 * back and read again are counted once.
 */
package com.xk72.proxy.io;

import java.io.IOException;

/**
 * A stream class that records where the last activity from data input read
 * operations occurred.
 */

public final class CountingLineInputStream extends ReadTimestamp implements
        HttpExchange {
    public CountingLineInputStream(HttpMessageParser parser) {
        super(parser);
    }

    public final String readLine() throws IOException {
        String s = ((HttpMessageParser) in).readRawLine();
        // The length is taken before the line ending is stripped, so the CR and LF bytes are
        // counted. A null line (end of stream) still updates the activity time.
        recordRead(s == null ? -1 : s.length());

        if (s != null)
            s = HttpMessageParser.stripLineEnding(s);
        return s;
    }

    public final String readRawLine() throws IOException {
        String s = ((HttpMessageParser) in).readRawLine();
        recordRead(s == null ? -1 : s.length());

        return s;
    }

    public final void unread(int ch) throws IOException {
        ((HttpMessageParser) in).unread(ch);
        bytesTransferred--;
    }

    public final void unread(byte[] buf, int offset, int len) throws IOException {
        ((HttpMessageParser) in).unread(buf, offset, len);
        bytesTransferred -= len;
    }
}
