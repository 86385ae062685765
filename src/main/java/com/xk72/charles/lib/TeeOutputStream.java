package com.xk72.charles.lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams, the first one first.
 */
public class TeeOutputStream extends OutputStream {

    private final OutputStream first;
    private final OutputStream second;

    public TeeOutputStream(OutputStream first, OutputStream second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void write(int b) throws IOException {
        // If the first write throws, the second stream never gets the data, and the two can
        // differ.
        first.write(b);
        second.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        first.write(b, off, len);
        second.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        first.flush();
        second.flush();
    }

    /**
     * Closes both streams; the second is closed even if closing the first fails.
     */
    @Override
    public void close() throws IOException {
        // If both closes fail, the second's exception propagates and the first's is lost.
        try {
            first.close();
        } finally {
            second.close();
        }
    }
}
