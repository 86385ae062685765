/*
 * Decodes HTTP content encodings. normalizeEncoding maps a header token to the exact tokens that
 * decodeStream matches, decodeStream wraps a stream in the matching decoder, and decode runs a
 * byte array through it, falling back to the input when nothing decodes.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.gzip.GzipInputStream;
import com.xk72.proxy.io.UnixCompressInputStream;
import com.xk72.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;

/**
 * Static helpers that decode HTTP content encodings (gzip, compress, deflate, br).
 */
public final class ContentEncodings {

    private ContentEncodings() {
    }

    private static String gzipToken = "gzip";
    private static String compressToken = "compress";
    private static String deflateToken = "deflate";
    private static String brToken = "br";

    /**
     * Matches without regard to case and also accepts the x- aliases, so "X-GZIP" becomes "gzip";
     * any other value, and null, is returned unchanged.
     */
    public static String normalizeEncoding(String s) {
		if (s != null) {
			if (s.equalsIgnoreCase(gzipToken) || s.equalsIgnoreCase("x-gzip")) {
				s = gzipToken;
			} else if (s.equalsIgnoreCase(compressToken) || s.equalsIgnoreCase("x-compress")) {
				s = compressToken;
			} else if (s.equalsIgnoreCase(deflateToken) || s.equalsIgnoreCase("x-deflate")) {
				s = deflateToken;
			} else if (s.equalsIgnoreCase(brToken)) {
				s = brToken;
			}
		}
		return s;
	}

	public static byte[] decode(byte[] input, String encoding) throws IOException {
		ByteArrayOutputStream baos;
		try {
			InputStream wrapped = decodeStream(new ByteArrayInputStream(input), encoding);
			baos = new ByteArrayOutputStream();
			try {
				FileUtils.copy(wrapped, baos);
			} catch (IOException e) {
				// If decoding fails before any output, the input is returned; if some bytes were
				// decoded first, those bytes are kept.
				if (baos.toByteArray().length == 0) {
					return input;
				}
			}
			baos.flush();
		} catch (IOException e) {
			return input;
		}
		return baos.toByteArray();
	}
	
	public static InputStream decodeStream(InputStream inputStream, String encoding) {
		try {
			// Tokens are compared exactly, so an encoding that has not been normalized, or an
			// unknown one, leaves the stream undecoded.
			if (encoding.equals(gzipToken)) {
				return new GzipInputStream(inputStream);
			} else if (encoding.equals(compressToken)) {
				return new UnixCompressInputStream(inputStream);
			} else if (!encoding.equals(deflateToken)) {
				return encoding.equals(brToken) ? new BrotliInputStream(inputStream) : inputStream;
			} else {
				PushbackInputStream pb = new PushbackInputStream(inputStream, 4);
				byte[] header = new byte[2];
				int bytesRead;
				if ((bytesRead = FileUtils.readFully(pb, header)) == 2) {
					int headerWord = ((header[0] & 255) << 8) + (header[1] & 255);
					// A zlib header, read as a big-endian word, is a multiple of 31. Data that
					// passes this check keeps its header; other data is treated as raw deflate.
					if (headerWord % 31 == 0) {
						pb.unread(header);
					} else {
						// raw deflate data: put a zlib header in front of it
						pb.unread(header);
						// unread puts bytes in front of the stream, so these two bytes are read
						// before the original two. 120 * 256 + 1 = 30721 = 31 * 991, which passes
						// the check, and the pushback buffer of 4 holds both pairs.
						header[0] = 120;
						header[1] = 1;
						pb.unread(header);
					}

					return new InflaterInputStream(pb, new Inflater());
				} else {
					throw new EOFException("No header bytes for DEFLATE stream");
				}
			}
		} catch (Throwable thrown) {
			// Checked exceptions, such as the EOFException above, escape without being declared;
			// the outer catch in decode turns them into returning the input.
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
