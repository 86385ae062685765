package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a fixed number of bytes from the wrapped stream, then reports end of stream. Used
 * to stop at Content-Length so the next message on a kept-alive connection is not consumed.
 */
public final class LimitedInputStream extends DelegatingInputStream {
	private long remaining;

	public LimitedInputStream(InputStream in, long limit) {
		super(in);
		this.remaining = limit;
	}

	@Override
	public final InputStream getInputStream() {
		return in;
	}

	public final int read() throws IOException {
		if (remaining <= 0)
			return -1;

		int c = in.read();
		// Only bytes actually read are counted; end of stream leaves remaining unchanged.
		if (c >= 0)
			remaining--;
		return c;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0)
			return -1;

		// min keeps the read within the limit; the result never exceeds len, so the cast fits an
		// int.
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n > 0)
			remaining -= n;
		return n;
	}

	public final long skip(long n) throws IOException {
		long skipped = in.skip(Math.min(n, remaining));
		if (skipped > 0)
			remaining -= skipped;
		return skipped;
	}

	public final int available() throws IOException {
		// Capped at the bytes left: 10 buffered with 4 remaining reports 4.
		return (int) Math.min(in.available(), remaining);
	}

	public final boolean markSupported() {
		return false;
	}

	/**
	 * Leaves the wrapped stream open: it belongs to the connection, not to this message body.
	 */
	public final void close() {
	}
}
