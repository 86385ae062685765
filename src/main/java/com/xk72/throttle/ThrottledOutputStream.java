/*
 * Paces writes through a ThrottleControl. For each chunk it asks getBytesAllowed how much may go,
 * writes that much, then passes the byte count and the time taken before the write to delay, so
 * the limiter can sleep off the rest.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.OutputStream;

public final class ThrottledOutputStream extends OutputStream {

	// Wrapped output stream
	private final OutputStream delegate;

	private final ThrottleControl limiter;

	public ThrottledOutputStream(OutputStream output,
			ThrottleControl limiter) {
		this.delegate = output;
		this.limiter = limiter;
	}

	@Override
	public final void write(int b) throws IOException {
		limiter.getBytesAllowed(1);
		// The time is taken before the write, so the write's own duration counts toward the delay.
		long time = System.currentTimeMillis();
		delegate.write(b);
		limiter.delay(1, time);
	}

	@Override
	public final void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public final void write(byte b[], int off, int len) throws IOException {
		int l2 = limiter.getBytesAllowed(len);
		long time = System.currentTimeMillis();
		// Example: len 1000 with a grant of 300 writes 300 here, then the loop writes 300, 300 and
		// 100 as remaining falls to 700, 400 and 100.
		delegate.write(b, off, l2);
		limiter.delay(l2, time);

		// The limiter may grant less than requested, so write the rest in turns
		for (int remaining = len - l2; remaining > 0; remaining -= l2) {
			off += l2;
			l2 = limiter.getBytesAllowed(remaining);
			time = System.currentTimeMillis();
			delegate.write(b, off, l2);
			limiter.delay(l2, time);
		}
	}

	@Override
	public final void close() throws IOException {
		delegate.close();
	}

	@Override
	public final void flush() throws IOException {
		delegate.flush();
	}
}
