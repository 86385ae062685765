package com.xk72.proxy.io;

import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one HTTP message to a connection: the header block, then the body through the plain
 * write methods. HTTP/2 streams subclass it to frame the same calls.
 */
public class ProxyOutputStream extends OutputStream {
	private final OutputStream out;

	public ProxyOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes the header block (first line, fields and the blank line) in one write.
	 *
	 * @param hasBody whether a body follows; an HTTP/1 header block is the same either way
	 * @return the header as written and its size in bytes
	 */
	public WriteResult writeHeaders(Fields fields, boolean hasBody) throws IOException {
		// Serialised once, so the size returned is exactly the number of bytes written.
		byte[] bytes = fields.toByteArray();
		out.write(bytes);
		return new WriteResult(fields, bytes.length);
	}

	/**
	 * Marks the end of the message body. HTTP/1 bodies end by length or chunking, so this only
	 * pushes out what is buffered.
	 */
	public void endBody() throws IOException {
		flush();
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		// Also closes the connection's stream; to finish one message and keep the connection open,
		// use endBody instead.
		out.close();
	}
}
