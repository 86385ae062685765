/*
 * Decodes an HTTP/1.1 chunked body from the wrapped stream and returns only the chunk payload
 * bytes. All the work happens in read(byte[],int,int). When no chunk is open, it calls
 * readChunkSize to parse the hex size line. It then hands out at most that many bytes and discards
 * the two bytes that follow the chunk data. A zero-size chunk, or EOF before a size line, ends the
 * stream, and single-byte read and skip both go through this method.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.Fields.ParseException;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends FilterInputStream {
	private byte[] buf = new byte[1];
	
	/**
	 * A value of -1 means the next read must parse a size line. Any other value is the number of
	 * payload bytes left in the current chunk.
	 */
	private long chunkRemaining = -1;
	private boolean eof = false;

	public ChunkedInputStream(InputStream in) {
		super(in);
	}

	public final synchronized int read() throws IOException {
		int c = read(buf, 0, 1);
		return c == 1 ? (buf[0] & 0xff) : -1;
	}

	public final synchronized int read(byte b[], int off, int len)
			throws IOException {
		if (eof)
			return -1;

		if (chunkRemaining == -1) {
			try {
				chunkRemaining = readChunkSize(in);
			} catch (ParseException e) {
				throw new IOException(e.toString());
			} catch (EOFException e) {
				eof = true;
				return -1;
			}
		}

		if (chunkRemaining > 0) {
			// Clamping to the chunk keeps the next size line out of the caller's buffer. For
			// example, len 4096 with 10 bytes left reads only 10.
			if (len > chunkRemaining)
				len = (int) chunkRemaining;

			int numBytes = in.read(b, off, len);
			if (numBytes == -1)
				throw new EOFException("Premature EOF encountered");

			chunkRemaining -= numBytes;
			if (chunkRemaining == 0) {
				// The CR and LF that end the chunk data are discarded unchecked, so the next read
				// starts at a size line.
				in.read(); // CR
				in.read(); // LF

				chunkRemaining = -1;
			}

			return numBytes;
		} else {
			// A chunk size of zero marks the last chunk.
			eof = true;
			return -1;
		}
	}

	/**
	 * Parses one size line. It skips leading blanks, then collects up to 16 characters until CR,
	 * LF, a blank or a semicolon. It then skips blanks and drops any ";" extension up to the line
	 * end, and requires LF or CRLF to finish. For example, "1a;x=y\r\n" yields 26.
	 */
	private static final long readChunkSize(InputStream in)
			throws ParseException, IOException {
		byte[] buf = new byte[16];
		int k = 0;
		int by;

		while ((by = in.read()) > 0 && (by == ' ' || by == '\t'));

		if (by < 0)
			throw new EOFException("Premature EOF while reading chunk length");

		buf[k++] = (byte) by;

		while ((by = in.read()) > 0 && (by != CR && by != LF && by != ' ' && by != '\t' && by != SEMICOLON)
				&& k < 16)
			buf[k++] = (byte) by;

		while ((by == ' ' || by == '\t') && (by = in.read()) > 0);

		if (by == SEMICOLON) {
			while ((by = in.read()) > 0 && (by != CR && by != LF));
		}

		if (by > 0 && (by == LF || (by == CR && in.read() == LF))) {
			/* All OK */
		} else if (by < 0) {
			throw new EOFException("Premature EOF while reading chunk length");
		} else {
			throw new ParseException("Didn't find valid chunk length: "
					+ new String(buf, 0, k, "8859_1"));
		}

		try {
			// The collected text is parsed in base 16. Text that isn't hex, or that overflows a
			// long, becomes a ParseException.
			return Long.parseLong(new String(buf, 0, k, "8859_1").trim(), 16);
		} catch (java.lang.NumberFormatException e) {
			throw new ParseException("Didn't find valid chunk length: "
					+ new String(buf, 0, k, "8859_1"));
		}
	}

	public final synchronized long skip(long bytes) throws IOException {
		if (bytes <= 0)
			return 0;
		// Only one read of at most 4096 bytes is made, so the result can be smaller than requested
		// even in mid-stream.
		int size = (int) Math.min(bytes, 4096);
		byte[] discard = new byte[size];
		int n;
		n = read(discard, 0, size);
		return n > 0 ? n : 0;
	}

	public final synchronized int available() throws IOException {
		if (eof)
			return 0;
		// Adds the bytes left in the open chunk to the wrapped stream's count, and that count
		// includes framing bytes.
		if (chunkRemaining != -1)
			return (int) chunkRemaining + in.available();
		else
			return in.available();
	}

	private static final int CR = '\r';
	private static final int LF = '\n';
	private static final int SEMICOLON = ';';
}
