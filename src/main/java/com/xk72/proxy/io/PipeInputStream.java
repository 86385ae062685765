package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * A growable circular buffer passed from a writer thread to a reader thread. All state is guarded
 * by this object's monitor, and every change calls notifyAll to wake waiting readers.
 */
public class PipeInputStream extends InputStream {
	private byte[] buffer;

	/**
	 * writeIndex is -1 when the buffer is empty. When it equals readIndex, the buffer is
	 * completely full.
	 */
	private int writeIndex = -1;
	private int readIndex = 0;

	private boolean writerClosed = false;
	private volatile boolean readerClosed = false;

	private IOException error = null;

	private long bytesRead = 0;
	private long readDeadline = -1;

	public PipeInputStream(int size) {
		buffer = new byte[MAX_SEGMENT_SIZE * 20];
	}

	public final synchronized void write(byte[] buf, int offset, int length)
			throws IOException {
		if (error != null)
			throw new IOException("Pipe waiting to clear exception", error);

		if (writerClosed || readerClosed)
			throw new IOException("Pipe closed");

		for (int n = 0; n < length;) {
			// Empty is marked by -1, so equal indexes here can only mean full. The buffer doubles
			// in size, e.g. from 28960 to 57920 bytes.
			if (writeIndex == readIndex) {
				/* Buffer is full. Must grow. */
				byte[] newBuf = new byte[buffer.length << 1];

				/* Copy old content to new buffer */
				System.arraycopy(buffer, 0, newBuf, 0, writeIndex);

				// Unread data from readIndex to the old end moves to the tail of the new array.
				// This opens the free gap between writeIndex and readIndex and keeps the wrapped
				// byte order.
				int rlen = buffer.length - readIndex;
				int newReadIndex = newBuf.length - rlen;

				System.arraycopy(buffer, readIndex, newBuf, newReadIndex, rlen);
				readIndex = newReadIndex;

				assert readIndex > writeIndex;

				buffer = newBuf;
			}

			/*
			 * When you get here, you have:
			 *
			 * - Either an empty buffer OR - writeIndex != readIndex; the
			 * interval between the indexes contains free buffer space.
			 */

			int len = 0;

			// Restarting both indexes at zero lets the next write use the whole array in one copy.
			if (writeIndex < 0) {
				/*
				 * Buffer empty. Can safely fill buffer, and start at index
				 * zero.
				 */
				writeIndex = 0;
				readIndex = 0;
				len = buffer.length;
			} else if (readIndex < writeIndex) {
				/* Valid data in middle of the buffer. */
				len = buffer.length - writeIndex;
			} else if (writeIndex < readIndex) {
				/* Valid data is around the ends of the buffer. */
				len = (readIndex - writeIndex);
			}

			// Each pass copies only up to the array end or the read index, so a write that wraps
			// takes two passes.
			if (len > (length - n))
				len = length - n;

			System.arraycopy(buf, offset + n, buffer, writeIndex, len);
			n += len;

			writeIndex += len;
			if (writeIndex >= buffer.length)
				writeIndex = 0;
		}

		notifyAll();
	}

	/**
	 * Once the buffer drains, readers throw this error, and writers are refused from now on.
	 */
	public final synchronized void setError(IOException exception) {
		error = exception;

		notifyAll();
	}

	/**
	 * Makes reads that would have to wait for more data time out.
	 */
	public final synchronized void setReadDeadline() {
		// A read that is already waiting has a count no greater than bytesRead. When it wakes it
		// sees readDeadline >= its count and throws SocketTimeoutException.
		readDeadline = bytesRead;

		notifyAll();
	}

	public final synchronized void closeWriter() {
		writerClosed = true;

		notifyAll();
	}

	/**
	 * Discards any buffered data. Later writes fail with "Pipe closed".
	 */
	public synchronized void close() {
		readerClosed = true;
		writeIndex = -1;

		notifyAll();
	}

	/**
	 * A full buffer reports its whole length. Wrapped data counts both pieces, e.g. length 100,
	 * read 90, write 10 gives 20.
	 */
	public synchronized int available() {
		if (writeIndex < 0)
			return 0;

		if (writeIndex == readIndex)
			return buffer.length;

		int count = 0;

		if (writeIndex > readIndex)
			count = (writeIndex - readIndex);
		else
			count = ((writeIndex + buffer.length) - readIndex);

		return count;
	}

	public synchronized int read() throws IOException {
		// The count is taken before waiting so that setReadDeadline can target this call.
		bytesRead++;
		long currentRead = bytesRead;

		/*
		 * If no buffers available, wait until data is available. Continue once
		 * data obtained, or exit on EOF.
		 */

		while (writeIndex < 0) {
			// Reader close takes precedence over a stored error, and the error over writer EOF. An
			// error set before closeWriter therefore still surfaces.
			if (readerClosed)
				throw new IOException("Pipe closed");

			if (error != null)
				throw error;

			if (writerClosed)
				return -1;

			if (readDeadline >= currentRead)
				throw new SocketTimeoutException();

			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		int b = buffer[readIndex++] & 0xff;
		if (readIndex >= buffer.length)
			readIndex = 0;

		// Taking the last byte marks the buffer empty again.
		if (writeIndex == readIndex)
			writeIndex = -1;

		return b;
	}

	/**
	 * Reads bytes from this pipe.
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();

		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();

		if (len == 0)
			return 0;

		// Only the first byte can block, via read(). The rest copies whatever is already buffered,
		// so fewer than len bytes may be returned.
		int c, count = 1;

		if ((c = read()) < 0)
			return -1;

		b[off] = (byte) c;

		while ((writeIndex >= 0) && (count < len)) {
			int n = 0;

			if (writeIndex > readIndex)
				n = writeIndex - readIndex;
			else
				n = buffer.length - readIndex;

			if (n > (len - count))
				n = len - count;

			System.arraycopy(buffer, readIndex, b, off + count, n);
			count += n;

			readIndex += n;
			if (readIndex >= buffer.length)
				readIndex = 0;

			if (writeIndex == readIndex)
				writeIndex = -1;
		}

		return count;
	}

	private static final int MAX_SEGMENT_SIZE = NetworkConstants.MAX_SEGMENT_SIZE;
}
