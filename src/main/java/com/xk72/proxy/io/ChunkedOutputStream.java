package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes HTTP chunked transfer coding, the counterpart of ChunkedInputStream. Each write becomes
 * one chunk; close writes the last (zero-size) chunk and closes the wrapped stream.
 */
public final class ChunkedOutputStream extends FilterOutputStream {
	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

	private final byte[] single = new byte[1];
	private boolean closed = false;

	public ChunkedOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Uses one shared one-byte array, so a single instance must not be written from two threads at
	 * once.
	 */
	public final void write(int b) throws IOException {
		single[0] = (byte) b;
		write(single, 0, 1);
	}

	public final void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * An empty write sends nothing, because a zero-size chunk would end the body.
	 */
	public final void write(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return;

		// The size line is hex without leading zeros: a 300-byte write gives "12c\r\n", then the
		// data, then CRLF.
		out.write(Integer.toHexString(len).getBytes(StandardCharsets.ISO_8859_1));
		out.write(CRLF);
		out.write(b, off, len);
		out.write(CRLF);
	}

	/**
	 * Flushing does not end the body; only close sends the last chunk.
	 */
	public final void flush() throws IOException {
		out.flush();
	}

	/**
	 * Writes the last chunk once; later calls do nothing.
	 */
	public final void close() throws IOException {
		if (closed)
			return;
		closed = true;
		out.write(LAST_CHUNK);
		out.close();
	}
}
