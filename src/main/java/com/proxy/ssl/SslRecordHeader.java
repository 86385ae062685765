package com.proxy.ssl;

import com.xk72.proxy.io.HttpMessageParser;

import java.io.IOException;

final class SslRecordHeader {

    int contentType = 0;
    private int majorVersion;
    private int minorVersion;
    int length = 0;

    /** How many bytes are left unconsumed in this record. */
    int remaining = 0;

    SslRecordHeader() {
    }

    /**
     * Read a record header if nothing of the current record remains. If something remains, do nothing.
     *
     * @param reader the reader to read from
     * @throws IOException if bytes cannot be read
     */
    public final void readHeader(final HttpMessageParser reader) throws IOException {
        if (remaining == 0) {
            // Read the 5-byte record header: content type, two version bytes and a 16-bit length.
            contentType = reader.read() & 0xff;
            // The two version bytes are skipped.
            reader.read();
            reader.read();
            final int vh = reader.read() & 0xff;
            final int vl = reader.read() & 0xff;
            length = (vh << 8) + vl;
            remaining = length;
        }
    }
}
