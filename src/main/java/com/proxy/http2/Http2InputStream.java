/*
 * Feeds one HTTP/2 stream's received headers and DATA payloads to an HTTP message parser. Header
 * blocks go onto a blocking queue that readHeaders takes from, and DATA bytes are written into a
 * pipe that the inherited read methods consume. Window updates requested before the first header
 * block is read are held back, then sent when readHeaders takes that block. End of stream, close
 * and reset all go through markClosed, which closes the pipe's writer and queues a sentinel so
 * that a blocked readHeaders wakes. Reset codes become exceptions only when a read reaches the
 * end.
 */
package com.proxy.http2;

import com.proxy.http.HttpFields;
import com.proxy.http2.Http2ProxyHandler$Http2EndPoint.EndPointType;
import com.xk72.proxy.io.PipeInputStream;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.hosts.RoutingRule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Http2InputStream extends HttpMessageParser {

    /**
     * Sentinel compared by identity. Its null fields are never returned to a caller.
     */
    private static final Http2InputEntry EOF_MARKER = new Http2InputEntry(null, false);

    private final Http2ProxyHandler$Http2EndPoint endPoint;
    private final int streamId;
    private final PipeInputStream buffer;
    private final BlockingQueue<Http2InputEntry> pending = new LinkedBlockingQueue<Http2InputEntry>();

    private RoutingRule rule;

    private volatile boolean localOpen;
    private volatile boolean closed;
    private volatile boolean finished;
    /**
     * -1 means no reset. 0 later ends reads as a plain EOF, 8 as a cancel, and any other positive
     * code as an error naming the code.
     */
    private volatile int resetCode;
    private volatile Object resetSource;

    private volatile boolean headersSent;
    /**
     * Increments held until the first header block is read. The list is set to null afterwards,
     * and both users hold this object's lock and check headersSent first.
     */
    private List<Integer> pendingAcks;
    /**
     * The last value the endpoint returned after a reservation or acknowledgement; canWrite
     * compares it with the connection window.
     */
    private int window;

    public Http2InputStream(RoutingRule rule, int streamId, Http2ProxyHandler$Http2EndPoint endPoint) {
        super(new PipeInputStream(28960));
        this.localOpen = true;
        this.closed = false;
        this.finished = false;
        this.resetCode = -1;
        this.resetSource = null;
        this.headersSent = false;
        this.pendingAcks = new ArrayList<Integer>(1);
        this.window = 0;
        this.streamId = streamId;
        this.endPoint = endPoint;
        // The buffer is the same object passed to super, kept here under its concrete type for
        // write and closeWriter.
        this.buffer = (PipeInputStream) in;
    }

    private int getStreamId() {
        return streamId;
    }

    private Http2ProxyHandler$Http2EndPoint getEndPoint() {
        return endPoint;
    }

    public final void enqueueHeaders(Http2Fields headers, boolean endStream) {
        try {
            // A new header block is refused while unread body bytes remain in the pipe. An
            // IOException from available is swallowed, so the entry is still queued.
            if (available() > 0) {
                throw new IllegalStateException();
            }
        } catch (IOException e) {
        }
        pending.add(new Http2InputEntry(headers, endStream));
    }

    /* Flow control */
    private synchronized void flushPendingAcks() {
        // Runs on every readHeaders, but only the first call does any work. That call sends the
        // held increments with ack true, which passes false as the endpoint's last argument.
        if (!headersSent) {
            headersSent = true;
            for (Integer increment : pendingAcks) {
                writeWindowUpdate(increment, true);
            }
            pendingAcks = null;
        }
    }

    public final void sendWindowUpdate(int increment) {
        // Once the stream is closed or finished, update requests are dropped.
        if (closed || finished) {
            return;
        }
        synchronized (this) {
            if (headersSent) {
                writeWindowUpdate(increment, false);
            } else {
                pendingAcks.add(increment);
            }
        }
    }

    private void writeWindowUpdate(int increment, boolean ack) {
        try {
            // If the reservation throws, the window keeps its old value.
            window = endPoint.reserveWindowBytes(streamId, increment, window, !ack);
        } catch (IOException e) {
            // Ignore
        }
    }

    /* Flags */
    public final void halfCloseLocal() {
        // With localOpen false, canWrite returns false from now on.
        localOpen = false;
        // Send a final window update
        window = endPoint.acknowledgeData(streamId, 0, window, true);
    }

    /* Receive data */
    public final void receiveFrame(Frame frame) throws IOException {
        // Flag 0x1 is END_STREAM, flag 0x8 is PADDED
        boolean endStream = frame.hasFlag((byte) 1);
        boolean padded = frame.hasFlag((byte) 8);
        // The whole payload length is acknowledged, padding included. The last argument is true
        // only when the local side is already closed and this frame does not end the stream.
        window = endPoint.acknowledgeData(frame.getStreamId(), frame.getPayloadLength(), window, !localOpen && !endStream);
        byte[] b = frame.getBytes();
        // The frame header takes the first 9 bytes; a padded frame has its pad length byte next
        if (padded) {
            if (b.length < 10) {
                throw new IOException("Padded DATA frame is missing its pad length");
            }
            // Example: a 29-byte frame with b[9]=5 has a 20-byte payload. The check 6 <= 20
            // passes, and the data runs from offset 10 for 29-(5+1+9)=14 bytes.
            int padding = b[9] & 0xFF;
            if (padding + 1 > b.length - 9) {
                throw new IOException("Pad length " + padding + " exceeds DATA frame payload length " + (b.length - 9));
            }
            writeData(b, 10, b.length - (padding + 1 + 9));
        } else {
            // Unpadded, every byte after the 9-byte header is data.
            writeData(b, 9, b.length - 9);
        }
        // The data is written before the stream is marked finished, so the bytes sit in the pipe
        // ahead of the end.
        if (endStream) {
            markFinished();
        }
    }

    /**
     * The whole array is treated as the body, and the stream ends after it.
     */
    public final void receiveData(byte[] data) throws IOException {
        writeData(data, 0, data.length);
        markFinished();
    }

    private void writeData(byte[] b, int offset, int len) throws IOException {
        // Zero-length writes are skipped, as for an empty DATA frame that only carries END_STREAM.
        if (len > 0) {
            buffer.write(b, offset, len);
        }
    }

    /* Flush */
    public final void flush() {
        // Intentionally does nothing
    }

    /* Get headers */
    @Override
    public final HttpFields readHeaders(boolean req) throws IOException {
        try {
            // markClosed queues only one sentinel. Once an earlier call has taken it, take() on a
            // closed, empty queue would block forever.
            if (pending.isEmpty() && closed) { // Quick fail if closed and no messages queued
                throwIfReset();
                throw new EOFException();
            }
            Http2InputEntry msg;
            if ((msg = pending.take()) == EOF_MARKER) {
                throwIfReset();
                throw new EOFException();
            }
            // Held window updates go out only after a real header block has been taken.
            flushPendingAcks();
            // A header block that ends the stream closes it, so the sentinel lands behind any
            // blocks still queued.
            if (msg.isEndStream()) {
                markFinished();
            }
            return msg.getFields();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    /* Close the stream */
    @Override
    public final void close() {
        try {
            // If super.close throws, the throwable escapes unchecked through sneakyThrow and
            // markClosed is skipped.
            super.close();
            markClosed();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void markFinished() {
        finished = true;
        markClosed();
    }

    private void markClosed() {
        // The closed check keeps the writer close and the sentinel to a single time.
        if (!closed) {
            closed = true;
            buffer.closeWriter();
            pending.add(EOF_MARKER);
        }
    }

    public final void resetStream(int errorCode, EndPointType source) {
        // A reset is recorded only while still open. A reset after the end of stream leaves
        // resetCode at -1.
        if (!closed) {
            resetCode = errorCode;
            resetSource = source;
            markClosed();
        }
    }

    /* Data read methods, which may fail on reset */
    @Override
    public final int read(byte[] b, int offset, int len) throws IOException {
        return checkReadResult(super.read(b, offset, len));
    }

    @Override
    public final int read() throws IOException {
        return checkReadResult(super.read());
    }

    private int checkReadResult(int len) throws IOException {
        // The reset is checked only when a read returns a negative count.
        if (len < 0) {
            throwIfReset();
        }
        return len;
    }

    private void throwIfReset() throws IOException {
        // With no reset (-1) no branch matches, so read returns its -1 and readHeaders goes on to
        // throw a plain EOFException.
        if (resetCode == 0) {
            throw new EOFException();
        } else if (resetCode == 8) {
            throw new IOException("Stream cancelled by " + resetSource);
        } else if (resetCode > 0) {
            throw new IOException("Stream reset by "
                    + (resetSource == null ? "Charles" : resetSource.toString())
                    + " with error code " + errorName(resetCode));
        }
    }

    private static String errorName(int resetCode) {
        // Maps the standard HTTP/2 error codes to a name with the hex value. Unknown codes come
        // back as a decimal string.
        switch(resetCode) {
            case 0: return "NO_ERROR (0x0)";
            case 1: return "PROTOCOL_ERROR (0x1)";
            case 2: return "INTERNAL_ERROR (0x2)";
            case 3: return "FLOW_CONTROL_ERROR (0x3)";
            case 4: return "SETTINGS_TIMEOUT (0x4)";
            case 5: return "STREAM_CLOSED (0x5)";
            case 6: return "FRAME_SIZE_ERROR (0x6)";
            case 7: return "REFUSED_STREAM (0x7)";
            case 8: return "CANCEL (0x8)";
            case 9: return "COMPRESSION_ERROR (0x9)";
            case 10: return "CONNECT_ERROR (0xa)";
            case 11: return "ENHANCE_YOUR_CALM (0xb)";
            case 12: return "INADEQUATE_SECURITY (0xc)";
            case 13: return "HTTP_1_1_REQUIRED (0xd)";
            default: return String.valueOf(resetCode);
        }
    }

    /* Properties */
    public final int getResetCode() {
        return resetCode;
    }

    public final int getWindow() {
        return window;
    }

    public final boolean isFinishedAndDrained() {
        return finished && isDrained();
    }

    public final boolean isClosedAndDrained() {
        return closed && isDrained();
    }

    private boolean isDrained() {
        // Drained means the pipe is empty and the queue is empty or holds nothing but the
        // sentinel.
        return (buffer.available() == 0 && (pending.isEmpty() || (pending.size() == 1 && pending.peek() == EOF_MARKER)));
    }

    public final boolean canWrite() {
        // Writing needs the local side open and the connection window size no larger than this
        // stream's window.
        return (localOpen && endPoint.getConnectionWindowSize() <= window);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
