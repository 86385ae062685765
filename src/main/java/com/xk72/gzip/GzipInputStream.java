package com.xk72.gzip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes gzip data, every member of it in turn. Unlike {@link GZIPInputStream} nothing is read
 * when it is created: the first member's header is read by the first read, so data that is not
 * gzip fails there rather than in the constructor.
 */
public class GzipInputStream extends FilterInputStream {
    private boolean started;

    public GzipInputStream(InputStream in) {
        super(in);
    }

    /**
     * @return the decoding stream, reading the gzip header the first time.
     */
    private InputStream decoder() throws IOException {
        // The first read, skip or available replaces in with the decoding stream, which reads the
        // header as it is made.
        if (!started) {
            started = true;
            in = new GZIPInputStream(in);
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        return decoder().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return decoder().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips decoded bytes, not compressed ones.
        return decoder().skip(n);
    }

    @Override
    public int available() throws IOException {
        // When this is the first call, it too reads the gzip header.
        return decoder().available();
    }

    @Override
    public boolean markSupported() {
        // The wrapped stream is swapped on first use, so mark and reset are never offered.
        return false;
    }
}
