package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * A simple proxied output stream class that flushes its output
 * when closed, leaving the underlying stream open.
 *
 */
final public class FlushOnCloseOutputStream extends FilterOutputStream {
	public FlushOnCloseOutputStream(OutputStream out) {
		super(out);
	}

	public final void write(int b) throws IOException {
		out.write(b);
	}

	public final void write(byte[] b) throws IOException {
		out.write(b);
	}

	/**
	 * Passes the array straight through. FilterOutputStream's default would write it one byte at a
	 * time.
	 */
	public final void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public final void flush() throws IOException {
		out.flush();
	}

	/**
	 * Only flushes; the wrapped stream stays open.
	 */
	public final void close() throws IOException {
		flush();
	}
}
