package com.xk72.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the fields of network packets: big-endian integers and bit fields, most significant bit
 * first. A byte read starts at the next whole byte, dropping any bits left in the current one.
 */
public class PacketReader implements AutoCloseable {
    private final InputStream in;

    /**
     * The byte bit fields are being read from, and how many of its bits are still unread.
     */
    private int bitBuffer;
    private int bitsLeft;

    public PacketReader(InputStream in) {
        this.in = in;
    }

    /**
     * Reads into b until it is full or the stream ends.
     * 
     * @return the number of bytes read, or -1 if the stream had already ended.
     */
    public int read(byte[] b) throws IOException {
        bitsLeft = 0;
        int done = 0;
        while (done < b.length) {
            int n = in.read(b, done, b.length - done);
            if (n < 0) {
                // A stream already at its end gives -1, an empty array gives 0, and a partial fill
                // gives the count read.
                return done == 0 && b.length > 0 ? -1 : done;
            }
            done += n;
        }
        return done;
    }

    public int readUnsignedByte() throws IOException {
        bitsLeft = 0;
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public int readUnsignedShort() throws IOException {
        // High byte first: 0x12 then 0x34 give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() throws IOException {
        // Values of 0x80000000 and above come back negative, as a Java int.
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    /**
     * Reads an unsigned bit field of n bits (0 to 31), continuing from the bits left by the
     * previous bit read.
     */
    public int readBits(int n) throws IOException {
        int value = 0;
        while (n > 0) {
            if (bitsLeft == 0) {
                bitBuffer = readUnsignedByte();
                bitsLeft = 8;
            }
            // A field may span bytes: 6 bits with 2 left takes those 2, then 4 from the next byte.
            int take = Math.min(n, bitsLeft);
            bitsLeft -= take;
            // Example: byte 0xB2 (10110010) read as 3 bits then 4 gives 5 (101), then 9 (1001),
            // leaving 1 bit.
            value = (value << take) | ((bitBuffer >> bitsLeft) & ((1 << take) - 1));
            n -= take;
        }
        return value;
    }

    /**
     * Reads a single bit.
     */
    public boolean readBoolean() throws IOException {
        return readBits(1) != 0;
    }

    /**
     * Skips n bytes.
     * 
     * @throws EOFException if the stream ends first.
     */
    public void discard(int n) throws IOException {
        bitsLeft = 0;
        while (n > 0) {
            // skip may return 0 before the end; reading one byte tells the end apart by throwing
            // EOFException.
            long s = in.skip(n);
            if (s <= 0) {
                readUnsignedByte();
                s = 1;
            }
            n -= s;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
