/*
 * Passes every write straight to the wrapped stream while keeping a running byte total and the
 * wall-clock time of the first write, so callers can read how much was sent.
 */
package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends FilterOutputStream {
	/**
	 * A firstWriteTime of zero means nothing has been written yet; the first write replaces it
	 * with the clock reading, and later writes keep that value.
	 */
	private long bytesWritten, firstWriteTime;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        // The total grows only after the wrapped write returns, so a write that throws adds
        // nothing; write(b, 2, 5) adds 5.
        out.write(b, off, len);
        bytesWritten += len;
        if (firstWriteTime == 0)
        	firstWriteTime = System.currentTimeMillis();
    }

    @Override
    public final void write(byte[] b) throws IOException {
        out.write(b);
        bytesWritten += b.length;
        if (firstWriteTime == 0)
        	firstWriteTime = System.currentTimeMillis();
    }

    @Override
    public final void write(int b) throws IOException {
        out.write(b);
        bytesWritten += 1;
        if (firstWriteTime == 0)
        	firstWriteTime = System.currentTimeMillis();
    }

    public final long getBytesWritten() {
        return bytesWritten;
    }

    private void resetBytesWritten() {
        this.bytesWritten = 0;
    }

    private long getFirstWriteTime() {
        return firstWriteTime;
    }

    private void resetFirstWriteTime() {
        this.firstWriteTime = 0;
    }

    private void resetCounters() {
    	bytesWritten = 0;
    	firstWriteTime = 0;
    }

}
