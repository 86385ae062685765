/*
 * Tracks one side of an HTTP/2 proxy connection: the parser that frames are read from, the
 * SETTINGS each direction announced, and two flow-control ledgers. On the receiving side,
 * acknowledgeData batches WINDOW_UPDATE frames per stream and at connection level. On the sending
 * side, allocateWindow grants bytes bounded by the peer's window and by the connection's
 * outstanding count, and it blocks until adjustConnectionWindow, setRemoteWindowSize or terminate
 * wakes it. The object's monitor guards the window counters and the closed flag, while the shared
 * WINDOW_UPDATE buffer has its own lock.
 */
package com.proxy.http2;

import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;

public class Http2ProxyHandler$Http2EndPoint {

    /**
     * Longest total time, in milliseconds, that allocateWindow keeps waiting for window space
     * before failing the stream with an IOException.
     */
    private static int STALL_TIMEOUT_MILLIS = 2999;
    /**
     * Starting value for the peer's maximum frame size until a remote SETTINGS entry with id 5
     * replaces it.
     */
    private static int DEFAULT_FRAME_SIZE = 16384;
    /**
     * Starting value of windowSize, the local initial window that acknowledgeData measures stream
     * acknowledgements against.
     */
    private static int DEFAULT_WINDOW_SIZE = 0xffff;
    /**
     * Upper bound for setInitialWindowLimit, the threshold at which connection-level
     * acknowledgements are flushed, and the fixed connection window that availableWindow lends
     * from.
     */
    private static final int MAX_WINDOW_SIZE = 0xffff;

    private final EndPointType type;

    private final String name;

    /**
     * Frame sources read frames from this parser; the handler passes the socket's reader here.
     */
    final HttpMessageParser output;

    /**
     * The handler passes the socket's writer here; only getInput exposes it.
     */
    private final ProxyOutputStream input;

    /**
     * Resized by SETTINGS entry id 1 in frames this side itself announces (applyLocalSettings).
     */
    final CipherSuite headerTable;

    /**
     * Receives the header table size the peer announces (applyRemoteSettings).
     */
    private final FlowWindow flowWindow;

    /**
     * Both arrays are indexed by setting id minus one, so index 0 is id 1 and index 5 is id 6.
     * They start from the same defaults and are returned by the getters without copying.
     */
    private final int[] remoteSettings;
    private final int[] localSettings;

    private volatile int remoteMaxFrameSize;
    /**
     * The peer's initial window; availableWindow subtracts a stream's pending bytes from it.
     */
    private volatile int remoteWindowSize;

    /**
     * Local initial window taken from a local SETTINGS entry with id 4; getConnectionWindowSize
     * returns this value.
     */
    private volatile int windowSize;

    /**
     * initialWindowLimit is how many received bytes may stay unacknowledged at connection level,
     * and unackedBytes counts them. connectionWindow counts bytes that allocateWindow granted and
     * adjustConnectionWindow has not yet given back.
     */
    private int initialWindowLimit;
    private int unackedBytes;
    private int connectionWindow;

    /**
     * One reusable WINDOW_UPDATE frame for stream 0 with a 4-byte payload; sendWindowUpdate
     * patches its stream id and increment in place.
     */
    private byte[] windowUpdateFrame;

    private boolean closed;

    /**
     * Set by terminate; after that availableWindow throws, so both blocked and later
     * allocateWindow calls fail.
     */
    private boolean terminated;

    /**
     * Both start at -1 and are only stored and returned here.
     */
    private volatile int lastStreamId;
    private volatile int lastPromiseId;

    public Http2ProxyHandler$Http2EndPoint(EndPointType type, String name, HttpMessageParser output, ProxyOutputStream input) {
        this.headerTable = new CipherSuite();
        this.flowWindow = new FlowWindow();
        this.remoteSettings = new int[] { 4096, 1, -1, MAX_WINDOW_SIZE, DEFAULT_FRAME_SIZE, -1 };
        this.localSettings = new int[] { 4096, 1, -1, MAX_WINDOW_SIZE, DEFAULT_FRAME_SIZE, -1 };
        this.remoteMaxFrameSize = DEFAULT_FRAME_SIZE;
        this.remoteWindowSize = MAX_WINDOW_SIZE;
        this.windowSize = DEFAULT_WINDOW_SIZE;
        this.initialWindowLimit = 0;
        this.unackedBytes = 0;
        this.connectionWindow = 0;
        this.windowUpdateFrame = new Frame(Frame.Type.WINDOW_UPDATE, (byte)0, 0, new byte[4], 0, 4).getBytes();
        this.closed = false;
        this.terminated = false;
        this.lastStreamId = -1;
        this.lastPromiseId = -1;

        this.type = type;
        this.name = name;
        this.output = output;
        this.input = input;

    }

    public final EndPointType getType() {
        return type;
    }

    private String getName() {
        return name;
    }

    public final void setLastStreamId(int value) {
        this.lastStreamId = value;
    }

    public final int getLastStreamId() {
        return lastStreamId;
    }

    public final void setLastPromiseId(int value) {
        this.lastPromiseId = value;
    }

    public final int getLastPromiseId() {
        return lastPromiseId;
    }

    public final HttpMessageParser getOutput() {
        return output;
    }

    public final ProxyOutputStream getInput() {
        return input;
    }

    public final FlowWindow getFlowWindow() {
        return flowWindow;
    }

    public final int getMaxFrameSize() {
        return remoteMaxFrameSize;
    }

    private void setMaxFrameSize(int value) {
        this.remoteMaxFrameSize = value;
    }

    private void setWindowSize(int value) {
        this.windowSize = value;
    }

    /**
     * Idempotent: only the first call flips the flag and wakes the threads in awaitClosed.
     */
    private synchronized void markClosed() {
        if ( !closed ) {
            closed = true;
            notifyAll();
        }
    }

    /**
     * Loops on the flag so spurious wakeups keep waiting; returns at once if the end point is
     * already closed.
     */
    public final synchronized void awaitClosed()  throws InterruptedException {
        while ( !closed ) {
            wait();
        }
    }


    /**
     * Parses a SETTINGS frame this side sends. It skips the 9-byte header and reads 6-byte
     * entries, each a 16-bit id followed by a 4-byte value, and stops when fewer than 6 bytes
     * remain, so a truncated tail is ignored. Id 0 throws, ids 1 to 6 are stored at id minus one,
     * and larger ids are skipped. Example: entry bytes 00 04 plus a value store that value at
     * index 3 and make it the new windowSize.
     */
    public final void applyLocalSettings(Frame frame) {
        byte[] payload = frame.getBytes();
        int pos = 9;
        while ( pos + 6 <= payload.length ) {
            // Builds a big-endian 16-bit id, masking each byte so that sign extension of negative
            // bytes cannot corrupt it.
            int id = ((((int) payload[pos]) & 0xff) << 8);
            pos++;
            id += ((int) payload[pos]) & 0xff;
            pos++;
            int value = Frame.readInt(payload, pos);
            pos += 4;

            if ( id == 0 ) {
                throw new IllegalStateException("Illegal settings id " + id);
            }

            if ( id <= 6 ) {
                localSettings[id - 1] = value;
            }

            if ( id == 1 ) { // SETTINGS_HEADER_TABLE_SIZE
                headerTable.setHeaderTableSize(value);
            }
            if ( id == 4 ) { // SETTINGS_INITIAL_WINDOW_SIZE
                setWindowSize(value);
            }
        }
    }

    /**
     * Same parsing as applyLocalSettings, but for the peer's SETTINGS. Id 1 resizes flowWindow, id
     * 4 becomes remoteWindowSize and wakes window waiters, and id 5 becomes remoteMaxFrameSize.
     */
    public final void applyRemoteSettings(Frame frame) {
        byte[] payload = frame.getBytes();
        int pos = 9;
        while ( pos + 6 <= payload.length ) {
            int id = ((((int) payload[pos]) & 0xff) << 8);
            pos++;
            id += ((int) payload[pos]) & 0xff;
            pos++;
            int value = Frame.readInt(payload, pos);
            pos += 4;

            if ( id == 0 ) {
                throw new IllegalStateException("Illegal settings id " + id);
            }

            if ( id <= 6 ) {
                remoteSettings[id - 1] = value;
            }

            if ( id == 1 ) { // SETTINGS_HEADER_TABLE_SIZE
                flowWindow.setHeaderTableSize(value);
            }
            if ( id == 4 ) { // SETTINGS_INITIAL_WINDOW_SIZE
                setRemoteWindowSize(value);
            }
            if ( id == 5 ) { // SETTINGS_MAX_FRAME_SIZE
                remoteMaxFrameSize = value;
            }
        }
    }

    public final int[] getLocalSettings() {
        return localSettings;
    }

    public final int[] getRemoteSettings() {
        return remoteSettings;
    }

    /**
     * Stores the connection-level threshold and flushes anything above it. When unackedBytes
     * exceeds the value, the excess goes out as a stream-0 WINDOW_UPDATE and is subtracted.
     * Example: unackedBytes 70000 with value 0 sends an update of 70000 and leaves 0. A value
     * above 65535 throws before anything changes.
     */
    public final synchronized void setInitialWindowLimit(int value) {
        if ( value > MAX_WINDOW_SIZE) {
            throw new IllegalStateException("Bad flow control window size " + (MAX_WINDOW_SIZE - value));
        }
        this.initialWindowLimit = value;
        int sendUpdate = unackedBytes - value;
        if ( sendUpdate > 0 ) {
            sendWindowUpdate(0, sendUpdate, true);
            unackedBytes -= sendUpdate;
        }
    }

    /**
     * Records numBytes received on streamId and returns the stream's new unsent acknowledgement.
     * At connection level, once unackedBytes reaches 65535 it is flushed down to
     * initialWindowLimit. At stream level, the running total is sent and 0 is returned once it
     * exceeds windowSize minus min(65535, windowSize/4); otherwise the total is returned for the
     * caller to pass back next time. Example with windowSize 65535 (quarter 16383): 40000 + 10000
     * gives 50000, and 66383 > 65535, so 50000 is sent. 30000 + 10000 gives 40000, and 56383 ≤
     * 65535, so 40000 is kept.
     */
    public final int acknowledgeData(int streamId, int numBytes, int streamAck, boolean send) {
        synchronized (this) {
            // update and send connection window updates if below limits
            unackedBytes += numBytes;
            if ( unackedBytes >= MAX_WINDOW_SIZE ) {
                // Reentrant call on the same monitor; passing the current limit unchanged only
                // triggers the flush.
                setInitialWindowLimit(initialWindowLimit);
            }
        }

        // increase allocated window size
        int newAck = streamAck + numBytes;

        // send stream window updates inline
        if ( send && newAck + Math.min(MAX_WINDOW_SIZE,windowSize/4) > windowSize ) {
            sendWindowUpdate(streamId, newAck, true);
            return 0;
        }
        return newAck;
    }

    /**
     * Returns windowSize, the local initial window, not the connectionWindow counter.
     */
    public final int getConnectionWindowSize() {
        return windowSize;
    }

    /**
     * Sends a WINDOW_UPDATE for reservation bytes and returns connWinSize minus reservation. If
     * that difference is larger than connWinSize, as when the subtraction overflows or reservation
     * is negative, it instead sends connWinSize + Integer.MAX_VALUE and returns
     * -Integer.MAX_VALUE. Example: connWinSize 1000 and reservation 300 send 300 and return 700.
     */
    public final int reserveWindowBytes(int streamId, int reservation, int connWinSize, boolean send) throws IOException {
        int available = connWinSize - reservation;

        // check for integer wrap
        if ( available > connWinSize ) {
            sendWindowUpdate(streamId, connWinSize + Integer.MAX_VALUE, send);
            available = -Integer.MAX_VALUE;
        } else {
            sendWindowUpdate(streamId, reservation, send);
        }

        return available;
    }

    /**
     * Both paths end in Frame.sendFrame; going through sendFrame only adds its SETTINGS check,
     * which this WINDOW_UPDATE buffer never meets.
     */
    private void sendWindowUpdate(int streamId, int bytes, boolean send) {
        // The lock keeps two callers from interleaving their patches to the shared bytes before
        // the frame is sent.
        synchronized(windowUpdateFrame) {
            // Offset 5 is the header's stream id field and offset 9 starts the payload, which
            // holds the window increment.
            Frame.writeStreamId(windowUpdateFrame, 5, streamId);
            Frame.writeStreamId(windowUpdateFrame, 9, bytes);
            Frame frame = new Frame(windowUpdateFrame);
            if ( send ) {
                sendFrame(frame);
            } else {
                Frame.sendFrame(this, frame);
            }
        }
    }

    /**
     * Sends the frame and, for SETTINGS frames only, calls markClosed, which releases the threads
     * in awaitClosed.
     */
    public final void sendFrame(Frame frame) {
        Frame.sendFrame(this, frame);
        if ( frame.getType() == Frame.Type.SETTINGS ) {
            markClosed();
        }
    }

    /**
     * Wakes allocateWindow callers so they recheck against the peer's new window.
     */
    private synchronized void setRemoteWindowSize(int value) {
        this.remoteWindowSize = value;
        notifyAll();
    }

    /**
     * Gives size bytes back to the connection ledger and throws if connectionWindow would grow,
     * that is, if size is negative or the subtraction wraps. It notifies in every case, even for
     * size 0, so waiting writers recheck. Example: connectionWindow 60000 with size 10000 leaves
     * and returns 50000.
     */
    public final synchronized int adjustConnectionWindow(int size) {
        if ( size != 0 ) {
            int newSize = connectionWindow - size;
            if ( newSize > connectionWindow ) {
                throw new IllegalStateException();
            }
            connectionWindow = newSize;
        }
        notifyAll();
        return connectionWindow;
    }

    /**
     * Grants up to numToWrite bytes and charges them to connectionWindow. With requireFullWrite it
     * waits in one-second slices while nothing is available, and fails after more than 2999 ms in
     * total, on interrupt, or after terminate. It returns as soon as any positive amount is free,
     * even if that is less than numToWrite. Without requireFullWrite, a grant smaller than
     * numToWrite becomes 0. Example: connectionWindow 60000, remote window 65535, no pending bytes
     * and numToWrite 10000 give 5535. The waiting form returns and charges 5535; the other returns
     * 0.
     */
    public synchronized int allocateWindow(int numToWrite, Http2OutputStream stream, boolean requireFullWrite) throws IOException {
        int available = availableWindow(numToWrite, stream);

        if ( requireFullWrite ) {
            long startTime = System.currentTimeMillis();
            while (available <= 0) {
                long stall = System.currentTimeMillis() - startTime;
                if (stall > STALL_TIMEOUT_MILLIS) {
                    throw new IOException("Stream " + stream.getStreamId() + " not progressing.");
                }
                try {
                    // Woken early by notifyAll from adjustConnectionWindow, setRemoteWindowSize or
                    // terminate.
                    wait(1000);
                } catch (InterruptedException ex) {
                    throw new InterruptedIOException();
                }
                available = availableWindow(numToWrite, stream);
            }
        } else {
            // if there is not enough capacity to write all of the data, then don't write anything
            if ( available < numToWrite ) {
                available = 0;
            }
        }

        // count the allocated bytes against the connection window
        this.connectionWindow += available;

        return available;
    }

    /**
     * Returns the max number of bytes that can be written on a stream,
     * taking into account the stream and connection window sizes, and
     * existing pending bytes.
     */
    private int availableWindow(int numToWrite, Http2OutputStream stream) throws InterruptedIOException {
        // Checked on each computation, so terminate makes a waiting allocateWindow throw on its
        // next pass.
        if ( terminated ) {
            throw new InterruptedIOException();
        }

        int availabelAvailableConnectionWindow = MAX_WINDOW_SIZE - connectionWindow;
        // If connectionWindow is so negative that 65535 minus it overflows to a negative number,
        // the connection side is treated as unlimited.
        if ( availabelAvailableConnectionWindow < 0 && connectionWindow < 0 ) {
            availabelAvailableConnectionWindow = Integer.MAX_VALUE;
        }

        int pendingBytes = stream.getPendingBytes();
        int availabelRemoteWindowSize = remoteWindowSize - pendingBytes;
        // Same guard for a pendingBytes value so negative that the subtraction wraps.
        if ( availabelRemoteWindowSize < 0 && pendingBytes < 0 ) {
            availabelRemoteWindowSize = Integer.MAX_VALUE;
        }

        return minWindow(numToWrite, availabelAvailableConnectionWindow, availabelRemoteWindowSize);
    }

    private static int minWindow(int numToWrite, int connectionWindow, int streamWindow) {
        return Math.min(Math.min(numToWrite, connectionWindow), streamWindow);
    }

    /**
     * Wakes every waiter so that blocked allocateWindow calls see the flag and throw.
     */
    public final synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    @Override
    public String toString() {
        return name + " " + type;
    }

    /**
     * Which side of the proxy the end point faces.
     */
    public enum EndPointType {
        CLIENT,
        SERVER
    }
}
