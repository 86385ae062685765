/*
 * Returns the bytes of a fixed array before the wrapped stream's content. prefixPos counts how
 * many prefix bytes have been consumed. Reads, skip and available all consult it first, and they
 * reach the wrapped stream only once prefixPos equals prefix.length.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PrefixedInputStream extends FilterInputStream {
    private int prefixPos = 0;
    private final byte[] prefix;

    public PrefixedInputStream(byte[] prefix, InputStream in) {
        super(in);
        this.prefix = prefix;
    }

    public final int available() throws IOException {
        return super.available() + prefix.length - prefixPos;
    }

    public final long skip(long n) throws IOException {
        // Skips within the prefix first, then asks the wrapped stream for the rest. For example,
        // with 3 prefix bytes left and n=10, it skips 3 here and requests 7.
        long prefixSkip = Math.max(0, Math.min(n, prefix.length - prefixPos));
        prefixPos += (int) prefixSkip;
        return prefixSkip + super.skip(n - prefixSkip);
    }

    public final int read() throws IOException {
        if (prefixPos < prefix.length) {
            return prefix[prefixPos++] & 0xff;
        } else {
            return super.read();
        }
    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte[] buf, int offset, int len) throws IOException {
        int i;
        // A read that touches the prefix returns only prefix bytes and never joins them with
        // wrapped-stream data, so it may return fewer than len bytes.
        if ((i = (prefix.length - prefixPos)) > 0) {
            // first return any prefixed bytes
            if (len < i)
                i = len;
            System.arraycopy(prefix, prefixPos, buf, offset, i);
            prefixPos += i;
            return i;
        } else {
            return super.read(buf, offset, len);
        }
    }
}
