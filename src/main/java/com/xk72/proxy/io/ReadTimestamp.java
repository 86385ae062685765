/*
 * Filter stream that counts the bytes read and records the wall-clock times of the first and
 * latest read. Every read passes through recordRead, while skip only adds to the count.
 * findStatsStream locates an instance inside a chain of wrappers.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream class that records where the last activity from data input read
 * operations occurred.
 */

public class ReadTimestamp extends FilterInputStream {
	protected long bytesTransferred;

	private long firstActivityTime = -1;
	private long lastActivityTime = -1;

	/**
	 * Follows getInputStream through each WrappingStream until it reaches a ReadTimestamp. It
	 * returns null when the chain reaches a stream that is neither.
	 */
	public static ReadTimestamp findStatsStream(InputStream in) {
		while (!(in instanceof ReadTimestamp)) {
			if (in instanceof WrappingStream)
				in = ((WrappingStream) in).getInputStream();
			else
				return null;
		}

		return (ReadTimestamp) in;
	}

	public ReadTimestamp(InputStream in) {
		super(in);
	}

	/**
	 * A zero or negative length still updates lastActivityTime, so end of stream counts as
	 * activity. The first time is set once and stays until reset.
	 */
	protected final void recordRead(int length) {
		if (length > 0)
			bytesTransferred += length;

		lastActivityTime = System.currentTimeMillis();
		if (firstActivityTime < 0)
			firstActivityTime = lastActivityTime;
	}

	public long skip(long bytes) throws IOException {
		long n = in.skip(bytes);
		// Skipped bytes count as transferred but leave the activity times unchanged.
		bytesTransferred += n;

		return n;
	}

	public int read() throws IOException {
		int ch = in.read();
		recordRead(ch < 0 ? -1 : 1);

		return ch;
	}

	public int read(byte[] buf) throws IOException {
		int length = in.read(buf);
		recordRead(length);

		return length;
	}

	public int read(byte[] buf, int offset, int len) throws IOException {
		int length = in.read(buf, offset, len);
		recordRead(length);

		return length;
	}

	public final long getBytesTransferred() {
		return bytesTransferred;
	}

	public final void resetBytes() {
		bytesTransferred = 0;
	}

	public final long getFirstActivityTime() {
		return firstActivityTime;
	}

	public final long getLastActivityTime() {
		return lastActivityTime;
	}

	public final void resetFirstActivity() {
		firstActivityTime = -1;
	}

	/**
	 * lastActivityTime is left as it is.
	 */
	public final void resetCounters() {
		bytesTransferred = 0;
		firstActivityTime = -1;
	}
}
