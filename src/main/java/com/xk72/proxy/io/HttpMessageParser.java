package com.xk72.proxy.io;

import com.proxy.http.HttpFields;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A pushback stream that records every byte read since a mark and pushes those bytes back on
 * reset, so they can be read again. Its pushback buffer grows as needed rather than failing when
 * it is full.
 */
public class HttpMessageParser extends PushbackInputStream implements WrappingStream, HttpExchange {
    private static final int DEFAULT_MARK_LIMIT = 4096;
    private static String ISO_CHARSET = "ISO-8859-1";
    private boolean headersPending;
    private byte[] markBuffer = null;
    private int markOffset = -1;
    private byte[] lineBuffer;

    private final static int CHUNK_SIZE = 128;

    public HttpMessageParser(InputStream in) {
        super(in, 1024);
    }

    private HttpMessageParser(InputStream in, int size) {
        super(in, size);
    }

    @Override
    public final InputStream getInputStream() {
        return in;
    }

    /** Checks whether this PushbackInputStream currently holds unread bytes in its pushback buffer. */
    public final boolean hasBufferedData() {
        // Unread bytes sit in buf from pos to the end, so pos equals buf.length when none are
        // left.
        return (pos != buf.length);
    }

    /** Returns all unread bytes from this PushbackInputStream's buffer, after which it (the buffer) is empty. */
    public final byte[] drainBuffer() {
        int len = buf.length - pos;
        if (len <= 0)
            return new byte[0];
        byte[] tmp = new byte[len];
        System.arraycopy(buf, pos, tmp, 0, len);
        pos += len;
        return tmp;
    }

    /**
     * Whether more input can be read: false once this stream is closed or at its end. Reads one byte
     * ahead and pushes it back.
     */
    public final boolean isOpen() {
        if (in == null)
            return false;
        try {
            // The look-ahead byte is recorded if a mark is active, and unread takes it out of that
            // record again.
            int b = read();
            if (b < 0)
                return false;
            unread(b);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads one byte from this stream and pushes it back. */
    private void pushBackByte() throws IOException {
        unread(read());
    }

    /**
     * Reads all header lines from this InputStream and returns them as HttpFields. The stream is positioned after the last header line.
     *
     * @param donotpause passed on to {@link HttpFields#read}.
     */
    public HttpFields readHeaders(boolean donotpause) throws IOException {
        // If no ReadTimestamp is found, a CountingLineInputStream over this stream does the
        // reading and supplies the counters.
        ReadTimestamp ts = ReadTimestamp.findStatsStream(this);
        HttpExchange ex = this;
        if (ts == null) {
            CountingLineInputStream tex = new CountingLineInputStream(this);
            ts = tex;
            ex = tex;
        }
        ts.resetCounters();

        setMarkHere();
        try {
            HttpFields h = readHeaderFields(donotpause, ts, ex);
            // Moving the mark past a non-empty header block means the reset below pushes nothing
            // back. For an empty result, every byte read is pushed back, so the stream is left
            // where it started.
            if (!h.isEmpty())
                setMarkHere();

            long l = ts.getFirstActivityTime();
            // A negative first-activity time falls back to the last activity time.
            if (l < 0)
                h.setReceiveTime(ts.getLastActivityTime());
            else
                h.setReceiveTime(l);

            h.setRawSize(ts.getBytesTransferred());

            return h;
        }
        finally {
            // This reset also ends the mark, so later reads are no longer recorded.
            reset();
        }
    }

    private HttpFields readHeaderFields(boolean donotpause, ReadTimestamp ts, HttpExchange ex) throws IOException {
        if (headersPending) {
            boolean b = true;

            // The flag is cleared before the loop, so the skipping runs once per setHeadersPending
            // call, even if it throws.
            headersPending = false;
            try {
                while (true) {
                    int n = ex.read();
                    if (n < 0) {
                        // EOF before any byte throws. EOF after only CR or LF bytes returns empty
                        // fields.
                        if (b) throw new EOFException("EOF reading HTTP headers");
                        // only blank lines before the end of the stream
                        return new HttpFields();
                    }
                    b = false;
                    byte c = (byte)(0xFF & n);
                    if (c != 13 && c != 10) {
                        // The first byte that is not CR or LF is pushed back so HttpFields.read
                        // sees it.
                        ex.unread(n);
                        break;
                    }
                    // Counters restart after each CR or LF byte, so blank lines add nothing to the
                    // raw size.
                    ts.resetCounters();
                }
            }
            finally {
                ts.resetFirstActivity();
            }
        }

        HttpFields h = new HttpFields();
        h.read(ex, donotpause);
        return h;
    }

    /**
     * Reads a line of text, with any trailing CR and/or LF removed. Throws UnsupportedEncodingException if the ISO-8859-1 Charset is not found.
     */
    @Override
    public final String readLine() throws IOException {
        int len = fillLineBuffer();
        if (len < 0) return null;
        // Removes a trailing "\n" or "\r\n" only. Unlike stripLineEnding, a lone final "\r" is
        // kept.
        if (len > 0 && lineBuffer[len - 1] == '\n') {
            len--;
            if (len > 0 && lineBuffer[len - 1] == '\r')
                len--;
        }
        return new String(lineBuffer, 0, len, ISO_CHARSET);
    }

    /**
     * Reads a line of text without removing any trailing CR and/or LF. Throws UnsupportedEncodingException if the ISO-8859-1 Charset is not found.
     */
    @Override
    public final String readRawLine() throws IOException {
        int len = fillLineBuffer();
        if (len < 0) return null;
        return new String(lineBuffer, 0, len, ISO_CHARSET);
    }

    /** Helper method that reads bytes into a line buffer; the read is complete when a LF character has been read. */
    private int fillLineBuffer() throws IOException {
        if (lineBuffer == null)
            lineBuffer = new byte[CHUNK_SIZE];

        int offs = 0;

        while (true) {
            int read = lineBuffer.length - offs;

            int match = readLineInto(lineBuffer, offs, read);
            if (match < 0)
                return (offs == 0 ? -1 : offs);
            else if (match < read)
                return offs + match;

            // The buffer was filled exactly, so a final LF means the line ended right at the
            // boundary.
            if (lineBuffer[lineBuffer.length - 1] == '\n')
                return lineBuffer.length;

            int l = lineBuffer.length;
            // For example, a 200-byte line fills the 128-byte buffer, which grows to 256, and
            // reading continues at offset 128.
            byte[] b = Arrays.copyOf(lineBuffer, l + CHUNK_SIZE);
            offs += match;
            lineBuffer = b;
        }
    }

    /** Reads into b until a LF byte has been seen or <code>len</code> bytes have been read into b. Always returns the number of bytes read,
     * regardless of whether a LF byte is part of that read. */
    public final int readLineInto(byte[] b, int offs, int len) throws IOException {
        int off = offs;
        int total = 0;
        while (true) {
            int l = Math.min(CHUNK_SIZE, len - total);
            int n = read(b, off, l);
            // At EOF this returns the bytes already read, or -1 if there are none.
            if (n < 0) return (total == 0 ? -1 : total);

            for (int i = 0; i < n; i++) {
                total++;
                if (b[off + i] == '\n') {
                    // Bytes after the LF are pushed back so the next read starts on the next line.
                    // unread also removes them from the mark record.
                    unread(b, off + i + 1, n - (i + 1));
                    return total;
                }
            }
            if (total == len)
                return total;

            off += n;
        }
    }

    /** Sets a flag that indicates there may be an HTTP message header upcoming in the stream. */
    public void setHeadersPending() {
        headersPending = true;
    }

    /** Strips any \r and/or \n characters at the end of the given String. */
    public static String stripLineEnding(String s) {
        if (s.endsWith("\r\n"))
            return s.substring(0, s.length() - 2);
        if (s.endsWith("\r") || s.endsWith("\n"))
            return s.substring(0, s.length() - 1);
        return s;
    }

    private void setByte(int pos, int x) {
        if (pos >= lineBuffer.length) {
            byte[] b = new byte[lineBuffer.length + CHUNK_SIZE];
            System.arraycopy(lineBuffer, 0, b, 0, lineBuffer.length);
            lineBuffer = b;
        }
        lineBuffer[pos] = (byte)x;
    }

    /** Encodes the given String into a byte array. Throws an IllegalStateException if the ISO-8859-1 encoding is not found. */
    public static byte[] toLatin1Bytes(String s) {
        try {
            return s.getBytes(ISO_CHARSET);
        }
        catch (UnsupportedEncodingException x) {
            throw new IllegalStateException(x.getMessage());
        }
    }

    /** Takes the chars of String b as ISO-8859-1 bytes, decodes those bytes using characterset s1, then returns this new String. Throws an
     * UnsupportedEncodingException if s1 is not supported. */
    public static String recode(String b, String s1) throws UnsupportedEncodingException {
        return new String(toLatin1Bytes(b), s1);
    }

    /** Fills the whole of byte array b from this stream by calling {@link #readFully(byte[], int, int)}. */
    public final void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /** Reads <code>len</code> bytes from this stream into byte array b, starting at offset <code>offs</code>. Throws an EOFException if the
     * end of the stream is reached before len bytes have been read. */
    public final void readFully(byte[] b, int offs, int len) throws IOException {
        if (len < 0) throw new IndexOutOfBoundsException();
        int n = 0;
        while (n < len) {
            int count = read(b, offs + n, len - n);
            if (count < 0) throw new EOFException();
            n += count;
        }
    }

    /** Returns a String by decoding byte[] b, using the ISO-8859-1 Charset. The opposite of this is {@link #toLatin1Bytes(String)}. */
    public static String decodeLatin1(byte[] b) {
        try {
            return new String(b, ISO_CHARSET);
        }
        catch (UnsupportedEncodingException x) {
            throw new IllegalStateException(x.getMessage());
        }
    }

    public final synchronized void setMarkHere() {
        mark(-1);
    }

    @Override
    public synchronized void mark(int readlimit) {
        // A limit of zero or less means 4096. The limit only sizes the first buffer, which grows
        // later, so reads are never cut off by it.
        if (readlimit <= 0) readlimit = DEFAULT_MARK_LIMIT;
        // Recording always restarts at offset 0, which drops anything kept under an earlier mark.
        if (markBuffer == null || markBuffer.length < readlimit) {
            markBuffer = new byte[readlimit];
            markOffset = 0;
        }
        else
            markOffset = 0;
    }

    @Override
    public synchronized void reset() throws IOException {
        // A markOffset of -1 means no mark is active.
        if (markOffset < 0) throw new IOException("No valid mark point established.");

        if (markOffset > 0)
            unread(markBuffer, 0, markOffset);
        markOffset = -1;

        // Buffers grown past 4096 bytes are dropped, so one large message does not keep a large
        // buffer alive.
        if (markBuffer.length > DEFAULT_MARK_LIMIT)
            markBuffer = null;
    }

    @Override
    public long skip(long total) throws IOException {
        if (total <= 0) return 0;

        long remaining = total;
        byte[] buf = new byte[1024];
        // Skipping goes through read, so skipped bytes come from pushback first and are recorded
        // under an active mark.
        while (remaining > 0) {
            int count = read(buf, 0, (int)Math.min(1024, remaining));
            if (count < 0) break;
            remaining -= count;
        }
        return total - remaining;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in == null)
            throw new IOException("Stream closed");

        int ret = 0;
        if (b == null)
            throw new NullPointerException();
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            ret = 0;
        else {
            // Pushed-back bytes are served first. A call never mixes them with fresh input, so it
            // can return fewer than len bytes.
            int avail = buf.length - pos;
            if (avail > 0) {
                if (len < avail)
                    avail = len;
                System.arraycopy(buf, pos, b, off, avail);
                pos += avail;
                ret = avail;
            }
            else
                ret = super.read(b, off, len);
        }

        // While a mark is active, every byte returned is copied into the mark buffer.
        if (ret > 0 && ensureMarkCapacity(ret)) {
            System.arraycopy(b, off, markBuffer, markOffset, ret);
            markOffset += ret;
        }
        return ret;
    }

    private int readBuffered(byte[] b, int off, int len) throws IOException {
        if (in == null)
            throw new IOException("Stream closed");

        if (b == null)
            throw new NullPointerException();
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;
        else {
            int avail = buf.length - pos;
            if (avail > 0) {
                if (len < avail)
                    avail = len;
                System.arraycopy(buf, pos, b, off, avail);
                pos += avail;
                return avail;
            }
            else
                return super.read(b, off, len);
        }
    }

    @Override
    public int read() throws IOException {
        int ret = super.read();
        if (ret >= 0 && ensureMarkCapacity(1))
            markBuffer[markOffset++] = (byte)ret;
        return ret;
    }

    private boolean ensureMarkCapacity(int extra) {
        if (markOffset < 0) return false;

        if (markOffset + extra > markBuffer.length) {
            // Doubles the buffer, or grows it to the exact need if that is larger. For example,
            // 4000 recorded in 4096 plus 200 more gives 8192.
            byte[] b = new byte[Math.max(markBuffer.length << 1, markOffset + extra)];
            System.arraycopy(markBuffer, 0, b, 0, markOffset);
            markBuffer = b;
        }
        return true;
    }

    @Override
    public void unread(int b) throws IOException {
        // An unread byte is taken out of the mark record because it will be recorded again when it
        // is read.
        if (markOffset > 0)
            markOffset--;
        ensurePushbackCapacity(1);
        super.unread(b);
    }

    @Override
    public void unread(byte[] b) throws IOException {
        unread(b, 0, b.length);
    }

    @Override
    public void unread(byte[] b, int off, int len) throws IOException {
        if (markOffset >= 0) {
            markOffset -= len;
            // Clamped at 0 so that pushing back more bytes than were recorded does not turn into
            // the -1 "no mark" state.
            if (markOffset < 0)
                markOffset = 0;
        }

        // Grows the buffer first, because PushbackInputStream.unread throws when it lacks room.
        ensurePushbackCapacity(len);
        super.unread(b, off, len);
    }

    private void ensurePushbackCapacity(int extra) {
        if (extra > pos) {
            int available = buf.length - pos;
            // The new size is at least double the old one and at least 128, and doubles until it
            // can hold the new bytes. For example, with 1024 bytes and pos 10 plus 50 extra, 2048
            // leaves 1034 free.
            int n = Math.max(buf.length << 1, 128);
            while (extra > n - available)
                n <<= 1;

            byte[] a = new byte[n];
            // Unread bytes move to the end of the new array because pushback fills the buffer from
            // the back.
            System.arraycopy(buf, pos, a, n - available, available);
            buf = a;
            pos = n - available;
        }
    }
}
