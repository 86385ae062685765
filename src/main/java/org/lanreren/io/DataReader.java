package org.lanreren.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the data types of SWF and FLV files: the bit fields and integers of {@link BitReader}
 * plus 16-bit integers and strings. SWF data is little-endian; FLV overrides the byte order.
 */
public class DataReader extends BitReader {
    public DataReader(InputStream in) {
        super(in);
    }

    /**
     * Always 0 to 65535.
     */
    public final int readUI16() throws IOException {
        return (int)readUnsigned(2);
    }

    public final int readSI16() throws IOException {
        // The short cast gives the sign: bytes FF FF give -1, and 00 80 little-endian gives
        // -32768.
        return (short)readUnsigned(2);
    }

    /**
     * Reads a string stored as a UI8 byte count followed by that many UTF-8 bytes, as font names
     * are. Trailing NUL bytes, which some writers count in the length, are dropped.
     */
    public final String readString() throws IOException {
        // A count of 0 gives an empty string without touching the stream beyond the count byte.
        byte[] b = new byte[readUI8()];
        read(b, 0, b.length);
        int len = b.length;
        // "ab" followed by one NUL, with a count of 3, gives "ab". An all-NUL string gives "".
        while (len > 0 && b[len - 1] == 0) {
            len--;
        }
        return new String(b, 0, len, StandardCharsets.UTF_8);
    }
}
