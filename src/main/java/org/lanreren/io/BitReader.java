package org.lanreren.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bit fields and integers from an input stream. Bit fields are read most significant bit
 * first; byte reads start at the next whole byte, dropping any bits left in the current one.
 * Multi-byte integers are little-endian unless a subclass says otherwise.
 * <p>
 * Bytes are taken from the stream one at a time, so nothing past the last value read is consumed.
 */
public class BitReader {
    /**
     * Bytes are taken one at a time through nextByte, or in blocks by read and skipBytes, and each
     * of them advances position.
     */
    private final InputStream in;

    /**
     * The number of bytes read from the stream so far.
     */
    private long position;

    /**
     * The byte bits are being read from, and how many of its bits are still unread.
     */
    private int bitBuffer;
    /**
     * Zero means the next bit read fetches a fresh byte. Byte reads set it to zero first, so they
     * never start mid-byte.
     */
    private int bitsLeft;

    public BitReader(InputStream in) {
        this.in = in;
    }

    /**
     * @return true if multi-byte integers are stored least significant byte first.
     */
    protected boolean isLittleEndian() {
        return true;
    }

    /**
     * Drops the unread bits of the current byte, so the next read starts on a byte boundary.
     */
    public final void alignToByte() {
        bitsLeft = 0;
    }

    /**
     * Reads the next byte from the stream.
     * 
     * @throws EOFException at the end of the stream.
     */
    private int nextByte() throws IOException {
        // Counts only bytes actually returned, so position matches what the stream has given up.
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        position++;
        return b;
    }

    /**
     * Reads len bytes into b, starting at byte boundary.
     * 
     * @return the number of bytes read, always len.
     * 
     * @throws EOFException if the stream ends first.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        // Returns 0 at once for a len of 0. The loop otherwise keeps going until all len bytes are
        // in, because one read may return fewer.
        alignToByte();
        int done = 0;
        while (done < len) {
            int n = in.read(b, off + done, len - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
            position += n;
        }
        return done;
    }

    public final int readUI8() throws IOException {
        alignToByte();
        return nextByte();
    }

    /**
     * Reads an unsigned integer of the given number of bytes in the reader's byte order.
     */
    protected final long readUnsigned(int bytes) throws IOException {
        // Little-endian builds from the low byte up: bytes 01 02 give 0x0201 = 513. Big-endian
        // shifts earlier bytes up, so the same bytes give 0x0102 = 258.
        alignToByte();
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            long b = nextByte();
            if (isLittleEndian()) {
                value |= b << (8 * i);
            } else {
                value = (value << 8) | b;
            }
        }
        return value;
    }

    /**
     * Reads a 32-bit integer; values from 2^31 up come back negative.
     */
    public final int readUI32() throws IOException {
        // The cast keeps the low 32 bits, so bytes FF FF FF FF give -1.
        return (int)readUnsigned(4);
    }

    public final boolean readBit() throws IOException {
        return readUBits(1) == 1;
    }

    /**
     * Reads an unsigned bit field of nBits bits (0 to 32).
     */
    public final int readUBits(int nBits) throws IOException {
        // At 32 bits the cast makes a field with its top bit set negative.
        return (int)readBits(nBits);
    }

    /**
     * Reads a signed bit field of nBits bits, whose top bit is the sign.
     */
    public final long readSBits(int nBits) throws IOException {
        long value = readBits(nBits);
        // Subtracts 2^nBits when the sign bit is set. A 4-bit field 1110 = 14 gives 14 - 16 = -2.
        // A width of 0 gives 0.
        if (nBits > 0 && (value & (1L << (nBits - 1))) != 0) {
            value -= 1L << nBits;
        }
        return value;
    }

    /**
     * Takes bits from the high end of the current byte. A 3-bit field from byte 1011 0110 is 101 =
     * 5, leaving 5 bits. A field longer than the bits left continues into the next byte.
     */
    private long readBits(int nBits) throws IOException {
        long value = 0;
        while (nBits > 0) {
            if (bitsLeft == 0) {
                bitBuffer = nextByte();
                bitsLeft = 8;
            }
            int take = Math.min(nBits, bitsLeft);
            // shift is the position of the lowest bit taken. The mask keeps just take bits.
            int shift = bitsLeft - take;
            value = (value << take) | ((bitBuffer >> shift) & ((1 << take) - 1));
            bitsLeft -= take;
            nBits -= take;
        }
        return value;
    }

    /**
     * Skips up to n bytes, fewer only if the stream ends first.
     * 
     * @return the number of bytes skipped.
     */
    public final int skipBytes(int n) throws IOException {
        // Bytes skipped are counted in position like bytes read. The one-byte read below counts as
        // one skipped byte.
        alignToByte();
        int done = 0;
        while (done < n) {
            long s = in.skip(n - done);
            if (s <= 0) {
                // skip may stop short without being at the end; a read tells the two apart
                if (in.read() < 0) {
                    break;
                }
                s = 1;
            }
            done += s;
            position += s;
        }
        return done;
    }

    /**
     * @return the number of bytes read or skipped so far.
     */
    public final long getPosition() {
        return position;
    }

    public void close() throws IOException {
        in.close();
    }
}
