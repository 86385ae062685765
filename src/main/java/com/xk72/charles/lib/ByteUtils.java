package com.xk72.charles.lib;

import com.xk72.charles.gui.transaction.chart.ContentEncodings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helpers for byte arrays.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Encodes bytes with an HTTP content encoding, the reverse of ContentEncodings.decode: gzip and
     * deflate (zlib) are compressed; any other encoding, or none, gives the bytes back as they are.
     */
    public static byte[] encode(byte[] bytes, String encoding) {
        // Only the names gzip and deflate, after normalizeEncoding, are compressed.
        encoding = ContentEncodings.normalizeEncoding(encoding);
        if (!"gzip".equals(encoding) && !"deflate".equals(encoding)) {
            return bytes;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream at the end of the try finishes compression and writes the gzip
        // trailer, so baos is complete only after the try. Reading it inside the try gives
        // truncated output.
        try (OutputStream out = "gzip".equals(encoding) ? new GZIPOutputStream(baos) : new DeflaterOutputStream(baos)) {
            out.write(bytes);
        } catch (IOException e) {
            // writing to memory does not fail
            throw new IllegalStateException(e);
        }
        return baos.toByteArray();
    }
}
