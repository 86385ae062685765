/*
 * Drives repeated requests over one HTTP/2 connection: the constructor writes the connection
 * preface, swaps SETTINGS with the peer and starts a SessionRunner frame loop in the background.
 * Each openExchange call reserves the next odd stream id, registers a StreamPair in the shared
 * streams map and returns a RepeatExchange for the caller to drive. The streams map is both the
 * registry the frame loop reads through StreamLookup and the monitor for every wait here: header
 * ordering (awaitAcknowledged/setAcknowledged) and shutdown, which blocks until every
 * TrackedExchange has closed and removed its entry.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpProxyHandler;
import com.proxy.http2.DuplexStream;
import com.proxy.http2.Frame;
import com.proxy.http2.Http2InputStream;
import com.proxy.http2.Http2OutputStream;
import com.proxy.http2.Http2ProxyHandler$Http2EndPoint;
import com.proxy.http2.ProxyContext;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.hosts.RoutingRule;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class Http2Connection {
    /**
     * The fixed client connection preface that starts every HTTP/2 connection; it must be written
     * before any frame.
     */
    private static final byte[] CONNECTION_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes();
    private final HttpProxyHandler proxyConnection;
    private final ProxyEvent event;
    private final Http2ProxyHandler$Http2EndPoint clientEndPoint;
    private final Http2ProxyHandler$Http2EndPoint serverEndPoint;
    private final ProxyContext flowControl = new ProxyContext();
    /**
     * Last stream id handed out, 0 before the first exchange; it is updated only while holding the
     * streams lock.
     */
    volatile int lastStreamId = 0;
    /**
     * Id of the stream whose HEADERS write last finished, set by GuardedOutputStream; waiters
     * block on the streams monitor until it reaches their predecessor's id.
     */
    private volatile int acknowledgedId = 0;
    /**
     * Live stream pairs keyed by stream id; synchronizing on this map guards it and serves as the
     * monitor for all waits and notifications in this class.
     */
    final Map<Integer, StreamPair> streams = new HashMap<>();

    public Http2Connection(HttpProxyHandler proxyConnection, ProxyEvent event) throws IOException {
        this.proxyConnection = proxyConnection;
        this.event = event;
        String host = this.proxyConnection.getLocalPort();
        // This endpoint writes into a null output stream, so anything sent toward it is discarded.
        this.clientEndPoint = new ClientEndPoint(this, Http2ProxyHandler$Http2EndPoint.EndPointType.CLIENT, host, null, new ProxyOutputStream(OutputStream.nullOutputStream()));
        this.serverEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint.EndPointType.SERVER, host, this.proxyConnection.getInput(), this.proxyConnection.getOutput());
        this.proxyConnection.getOutput().write(CONNECTION_PREFACE, 0, CONNECTION_PREFACE.length);
        // SETTINGS: push disabled (id 2), maximum initial window size (id 4)
        byte[] payload;
        // Each setting is a 2-byte id followed by a 4-byte value, so two settings fill 12 bytes:
        // the first entry spans offsets 0–5, the second 6–11; 2147483647 is 2^31-1, the largest
        // window size allowed.
        Frame.writeShort(payload = new byte[12], 0, (short) 2);
        Frame.writeInt(payload, 2, 0);
        Frame.writeShort(payload, 6, (short) 4);
        Frame.writeInt(payload, 8, 2147483647);
        Frame frame = new Frame(Frame.Type.SETTINGS, (byte) 0, 0, payload, 0, payload.length);
        // The same frame is recorded as local settings on the server endpoint and remote settings
        // on the client endpoint before it is sent, so both sides agree on the values.
        this.serverEndPoint.applyLocalSettings(frame);
        this.clientEndPoint.applyRemoteSettings(frame);
        this.serverEndPoint.sendFrame(frame);
        this.serverEndPoint.setInitialWindowLimit(-16711680);
        // The next frame read is taken as the peer's settings and applied the mirror way round:
        // local on the client endpoint, remote on the server endpoint.
        Frame frame1 = Frame.readFrame(this.serverEndPoint.getOutput(), new byte[16]);
        this.clientEndPoint.applyLocalSettings(frame1);
        this.serverEndPoint.applyRemoteSettings(frame1);
        // An empty SETTINGS frame with flag 1 is an acknowledgement of the peer's settings.
        this.serverEndPoint.sendFrame(new Frame(Frame.Type.SETTINGS, (byte) 1, 0, new byte[0], 0, 0));
        SessionRunner runner;
        // The frame loop runs on a background thread from here on and calls shutdown when it ends;
        // the constructor returns without waiting for it.
        BackgroundExecutor.execute(runner = new SessionRunner(this, false, serverEndPoint, this.clientEndPoint, new StreamLookup(this), new FrameFactory(this)));
    }

    /**
     * Retrieves the stream pair for a given stream ID.
     */
    final StreamPair getStreamPair(int streamId) {
        // Returns null once the exchange for this id has closed and removed its entry.
        synchronized (this.streams) {
            return this.streams.get(streamId);
        }
    }

    /**
     * Shuts down the connection and all its streams.
     */
    public final void shutdown() throws InterruptedIOException {
        // All request sides are reset before any response side; an IOException on one stream is
        // dropped so every remaining stream is still reset.
        synchronized (this.streams) {
            for (StreamPair pair : this.streams.values()) {
                try {
                    pair.getRequest().reset(0, null);
                } catch (IOException ignore) {
                }
            }

            for (StreamPair pair : this.streams.values()) {
                try {
                    pair.getResponse().reset(0, null);
                } catch (IOException ignore) {
                }
            }

            // wait releases the lock so TrackedExchange.close can remove entries and notify; the
            // loop rechecks because setAcknowledged also calls notifyAll on this monitor.
            while (!this.streams.isEmpty()) {
                try {
                    this.streams.wait();
                } catch (InterruptedException e) {
                    // If interrupted here, no GOAWAY is sent and the connection is left open.
                    throw new InterruptedIOException();
                }
            }
        }

        // A null socket means the connection is already closed, so no GOAWAY is attempted.
        if (this.proxyConnection.getSocket() != null) {
            byte[] goAwayPayload;
            try {
                // GOAWAY payload is last stream id 0 then error code 0 (no error); the close in
                // the finally block runs even if sending fails.
                Frame.writeStreamId(goAwayPayload = new byte[8], 0, 0);
                Frame.writeInt(goAwayPayload, 4, 0);
                this.serverEndPoint.sendFrame(new Frame(Frame.Type.GOAWAY, (byte) 0, 0, goAwayPayload, 0, goAwayPayload.length));
            } finally {
                this.proxyConnection.close();
            }
        }

    }

    /**
     * Checks if the connection is active.
     */
    public final boolean isActive() {
        return this.proxyConnection.getSocket() != null;
    }

    /**
     * Waits until the specified stream is acknowledged.
     */
    protected final void awaitAcknowledged(int id) {
        synchronized (this.streams) {
            try {
                // The first stream waits on id 0, which equals the initial acknowledgedId, so it
                // passes at once; an interrupt ends the wait silently and the caller goes on to
                // write.
                while (this.acknowledgedId < id) {
                    this.streams.wait();
                }
            } catch (InterruptedException ignore) {
            }

        }
    }

    /**
     * Sets the acknowledged stream ID.
     */
    protected final void setAcknowledged(int id) {
        synchronized (this.streams) {
            this.acknowledgedId = id;
            // Wakes every waiter; each one rechecks its own target id in its loop.
            this.streams.notifyAll();
        }
    }

    /**
     * Opens a new HTTP/2 exchange for the given transaction.
     */
    public final RepeatExchange openExchange(RoutingRule rule, Transaction transaction) throws IOException {
        int streamId;
        Http2InputStream http2InputStream;
        Http2InputStream serverInputStream;
        Http2OutputStream http2OutputStream;
        GuardedOutputStream guardedOutputStream;
        // Id allocation and map insertion share one lock, so ids are unique and the pair is
        // registered before the request can be sent.
        synchronized (this.streams) {
            int previousId;
            // client-initiated stream ids are odd: 1, 3, 5, ...
            streamId = (previousId = this.lastStreamId) == 0 ? 1 : previousId + 2;
            this.lastStreamId = streamId;
            http2InputStream = new Http2InputStream(rule, streamId, this.clientEndPoint);
            serverInputStream = new Http2InputStream(rule, streamId, this.serverEndPoint);
            http2OutputStream = new Http2OutputStream(null, streamId, serverInputStream, this.clientEndPoint);
            // Passing previousId makes this stream's HEADERS wait until the previous stream's
            // HEADERS are written, keeping new streams in increasing id order as HTTP/2 requires.
            guardedOutputStream = new GuardedOutputStream(this, flowControl, streamId, http2InputStream, this.serverEndPoint, previousId, streamId);
            // The request side pairs the client-side input with the guarded server-bound output;
            // the response side pairs the server input with the client-bound output.
            this.streams.put(streamId, new StreamPair(new DuplexStream(http2InputStream, guardedOutputStream), new DuplexStream(serverInputStream, http2OutputStream)));
        }

        if (transaction.hasRequestBody()) {
            // The body, or an empty array when there is none, is fed into the client-side input as
            // if the client had sent it, so the request side receives data in both cases.
            http2InputStream.receiveData(transaction.getRequestBody());
        } else {
            http2InputStream.receiveData(new byte[0]);
        }

        // The flag passed is true only for the first stream of the connection.
        TrackedExchange exchange = new TrackedExchange(this, this.proxyConnection, this.event, streamId == 1, serverInputStream, guardedOutputStream, null, streamId);
        return new RepeatExchange(exchange, http2InputStream, http2OutputStream);
    }
}
