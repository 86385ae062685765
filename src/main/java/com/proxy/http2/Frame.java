/*
 * Holds one HTTP/2 frame as its complete wire bytes, a 9-byte header plus payload, with the type,
 * flags and stream id decoded alongside. readFrame reads the header into a caller's buffer and
 * then the payload into a new array. The public constructor builds a frame from its parts.
 * sendFrame writes the bytes to an endpoint while holding a lock on its stream. Static helpers
 * encode and decode big-endian integers and 31-bit stream ids at byte offsets.
 */
package com.proxy.http2;

import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.io.ReadTimestamp;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * <pre>
 *     All frames begin with a fixed 9-octet header followed by a variable-length payload.
 *
 *     +-----------------------------------------------+
 *     |                 Length (24)                   |
 *     +---------------+---------------+---------------+
 *     |   Type (8)    |   Flags (8)   |
 *     +-+-------------+---------------+-------------------------------+
 *     |R|                 Stream Identifier (31)                      |
 *     +=+=============================================================+
 *     |                   Frame Payload (0...)                      ...
 *     +---------------------------------------------------------------+
 * </pre>
 */
public final class Frame {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http2.Frame");

    private static int MAX_LENGTH = 0xFFFFFF;

    private static int HEADER_LENGTH = 9;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * END_STREAM and ACK share the value 0x1; which meaning applies depends on the frame type.
     */
    private static byte FLAG_END_STREAM = 0x1;

    private static byte FLAG_END_HEADERS = 0x4;

    private static byte FLAG_PADDED = 0x8;

    private static byte FLAG_PRIORITY = 0x20;

    private static byte FLAG_ACK = 0x1;

    private final Frame.Type type;

    private final byte flags;

    private final int streamId;

    private final byte[] bytes;

    /**
     * Time recorded by readFrame, or -1 for frames built through the public constructors.
     */
    private final long timestamp;

    private static char[] toHexChars(Frame frame) {
        // Two hex digits per byte, high nibble first; masking after the shift handles negative
        // bytes, e.g. 0xAB gives A then B.
        char[] hexChars = new char[frame.bytes.length << 1];
        int i = 0;
        for (byte b : frame.bytes) {
            hexChars[i++] = HEX_DIGITS[b >> 4 & 0xF];
            hexChars[i++] = HEX_DIGITS[b & 0xF];
        }
        return hexChars;
    }

    public static void sendFrame(final Http2ProxyHandler$Http2EndPoint endPoint, final Frame frame) {
        final ProxyOutputStream output = endPoint.getInput();
        // Locking the stream keeps the bytes of frames sent from different threads from
        // interleaving.
        synchronized (output) {
            if (LOG.isLoggable(Level.FINE)) {
                String msg = "Sending " + endPoint + " frame: " + frame.type + " " + frame.streamId;
                if (frame.type == Frame.Type.GOAWAY) {
                    // Offsets count from the frame start, so 9 and 13 are the first and second
                    // payload words: the last stream id and the error code.
                    msg += " lastStreamId: " + readStreamIdAt(frame.bytes, 9) + " error code 0x" + Integer.toHexString(readInt(frame.bytes, 13));
                }
                if (frame.type == Frame.Type.DATA) {
                    msg += " size: " + frame.getPayloadLength();
                }
                if (frame.type == Frame.Type.DATA || frame.type == Frame.Type.HEADERS) {
                    if (frame.hasFlag(FLAG_END_STREAM)) {
                        msg += " END";
                    }
                }
                LOG.log(Level.FINE, msg);
            }
            try {
                output.write(frame.bytes);
                output.flush();
            } catch (IOException e) {
                // Write failures are rethrown only while the endpoint's last stream id is
                // negative; otherwise they are dropped and the method returns normally.
                if (endPoint.getLastStreamId() < 0) {
                    throw throwChecked(e);
                }
            }
        }
    }

    /**
     * Read frame from an input-stream.
     */
    public static Frame readFrame(HttpMessageParser input, byte[] head) {
        ReadTimestamp rt = ReadTimestamp.findStatsStream(input);
        if (rt != null) {
            // Reset before reading so that the first-activity time checked after the read belongs
            // to this frame.
            rt.resetFirstActivity();
        }
        // The head buffer must hold at least 9 bytes; it serves only as scratch space, since its
        // header bytes are copied into the frame's own array.
        try {
            input.readFully(head, 0, HEADER_LENGTH);
        } catch (SSLException e) {
            // Socket failures, whether raised directly, wrapped in an SSLException or reported as
            // "Stream closed", all come out as EOFException; other IO errors pass through
            // unchanged.
            if (e.getCause() instanceof SocketException) {
                throw throwChecked(new EOFException());
            } else {
                throw throwChecked(e);
            }
        } catch (SocketException e) {
            throw throwChecked(new EOFException());
        } catch (IOException e) {
            if ("Stream closed".equals(e.getMessage())) {
                throw throwChecked(new EOFException());
            } else {
                throw throwChecked(e);
            }
        }
        final int typeIndex = head[3] & 0xFF;
        // Type bytes past the last enum constant are rejected before any payload is read.
        if (typeIndex >= Frame.Type.values().length) {
            throw throwChecked(new IOException("Unknown frame type: " + typeIndex));
        }
        // A 24-bit big-endian length: bytes 00 01 2C give 300, so the frame array below is 309
        // bytes.
        final int payloadLength = ((head[0] & 0xFF) << 16) + ((head[1] & 0xFF) << 8) + (head[2] & 0xFF);
        final byte[] bytes = new byte[payloadLength + HEADER_LENGTH];
        System.arraycopy(head, 0, bytes, 0, HEADER_LENGTH);
        try {
            input.readFully(bytes, 9, payloadLength);
        } catch (IOException e) {
            throw throwChecked(e);
        }
        // Uses the tracked first-activity time when one exists and is non-negative; otherwise uses
        // the clock reading taken after the read.
        return new Frame(bytes, rt != null && rt.getFirstActivityTime() >= 0 ? rt.getFirstActivityTime() : System.currentTimeMillis());
    }

    /**
     * The top byte is left signed, so a leading byte of 0x80 or more gives a negative result.
     */
    public static int readInt(byte[] src, int offset) {
        return (src[offset] << 24)
                + ((src[offset + 1] & 0xFF) << 16)
                + ((src[offset + 2] & 0xFF) << 8)
                + (src[offset + 3] & 0xFF);
    }

    /**
     * Masks off the reserved high bit, so results fall in 0 to 2^31-1.
     */
    public static int readStreamIdAt(byte[] src, int offset) {
        return ((src[offset] & 0x7F) << 24)
                + ((src[offset + 1] & 0xFF) << 16)
                + ((src[offset + 2] & 0xFF) << 8)
                + (src[offset + 3] & 0xFF);
    }

    public static void writeShort(byte[] dest, int offset, short val) {
        dest[offset] = (byte) (val >>> 8);
        dest[offset + 1] = (byte) val;
    }

    public static void writeInt(byte[] dest, int offset, int val) {
        dest[offset] = (byte) (val >>> 24);
        dest[offset + 1] = (byte) (val >>> 16);
        dest[offset + 2] = (byte) (val >>> 8);
        dest[offset + 3] = (byte) val;
    }

    public static void writeStreamId(byte[] dest, int offset, int val) {
        if (val < 0) {
            throw new IllegalArgumentException("Can't have a negative stream id.");
        }
        dest[offset] = (byte) (val >>> 24 & 0x7F);
        dest[offset + 1] = (byte) (val >>> 16);
        dest[offset + 2] = (byte) (val >>> 8);
        dest[offset + 3] = (byte) val;
    }

    public Frame(Frame.Type type, byte flags, int streamId, byte[] payload, int off, int len) {
        this.timestamp = -1;
        this.type = type;
        this.flags = flags;
        this.streamId = streamId;
        // Builds the full wire image: len as three big-endian bytes, then the type code, flags and
        // stream id, then len payload bytes copied from off.
        this.bytes = new byte[len + HEADER_LENGTH];
        this.bytes[0] = (byte) (len >>> 16);
        this.bytes[1] = (byte) (len >>> 8);
        this.bytes[2] = (byte) len;
        this.bytes[3] = type.getType();
        this.bytes[4] = flags;
        writeStreamId(this.bytes, 5, streamId);
        System.arraycopy(payload, off, this.bytes, 9, len);
    }

    public Frame(byte[] bytes) {
        this(bytes, -1);
    }

    /**
     * Wraps the given array without copying it, so later changes to the array show through
     * getBytes.
     */
    private Frame(byte[] bytes, long timestamp) {
        this.timestamp = timestamp;
        final Frame.Type[] types = Frame.Type.values();
        final int typeIndex = bytes[3] & 0xFF;
        if (typeIndex >= types.length) {
            throw new IllegalArgumentException("Unknown frame type: " + typeIndex);
        }
        this.type = types[typeIndex];
        this.flags = bytes[4];
        this.streamId = readStreamIdAt(bytes, 5);
        this.bytes = bytes;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final Frame.Type getType() {
        return this.type;
    }

    private byte getFlags() {
        return this.flags;
    }

    /**
     * True only when every bit of mask is set, e.g. 0x5 needs both END_STREAM and END_HEADERS.
     */
    public final boolean hasFlag(byte mask) {
        return (this.flags & mask) == mask;
    }

    public final int getStreamId() {
        return this.streamId;
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final int getPayloadLength() {
        return this.bytes.length - HEADER_LENGTH;
    }

    /**
     * Frame types, declared in wire-code order: the ordinal is the type byte.
     */
    public enum Type {
        /**
         * Reordering or inserting constants changes the type codes used both to encode and to
         * decode frames.
         */
        DATA,
        HEADERS,
        PRIORITY,
        RST_STREAM,
        SETTINGS,
        PUSH_PROMISE,
        PING,
        GOAWAY,
        WINDOW_UPDATE,
        CONTINUATION;

        public byte getType() {
            return (byte) ordinal();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwChecked(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw throwChecked(e), which
        // tells the compiler the statement never completes; T is inferred as an unchecked type, so
        // no throws clause is needed.
        throw (T) thrown;
    }
}
