package com.proxy.http2;

import com.proxy.http.HttpFields;
import com.xk72.proxy.Fields;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.io.WriteResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes one HTTP/2 stream to an end point: the header block as HEADERS (and CONTINUATION) frames, the body as
 * DATA frames within the stream and connection flow-control windows.
 */
public class Http2OutputStream extends ProxyOutputStream {

    private static final byte FLAG_END_STREAM = 0x1;
    private static final byte FLAG_END_HEADERS = 0x4;

    /**
     * Connection-specific fields, which HTTP/2 does not allow.
     */
    private static final String[] CONNECTION_FIELDS = { "connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade" };

    /**
     * Orders first header blocks by stream id across the streams sharing it; null when no order is kept.
     */
    private final ProxyContext context;
    private final int streamId;
    /**
     * The input this stream's data comes from.
     */
    private final Http2InputStream window;
    private final Http2ProxyHandler$Http2EndPoint endPoint;

    /**
     * Bytes sent on this stream that the peer has not yet given back with WINDOW_UPDATE.
     */
    private int pendingBytes;

    private volatile boolean headersWritten;
    private volatile boolean ended;
    private volatile boolean reset;

    public Http2OutputStream(ProxyContext context, int streamId, Http2InputStream window, Http2ProxyHandler$Http2EndPoint endPoint) {
        super(null);
        this.context = context;
        this.streamId = streamId;
        this.window = window;
        this.endPoint = endPoint;
        if (context != null) {
            context.addId(streamId);
        }
    }

    public final int getStreamId() {
        return streamId;
    }

    public final Http2ProxyHandler$Http2EndPoint getEndPoint() {
        return endPoint;
    }

    public final synchronized int getPendingBytes() {
        return pendingBytes;
    }

    /**
     * A stream WINDOW_UPDATE from the peer gives back increment bytes. The same credit goes on to the side the
     * data comes from, through the input it arrives on.
     */
    public final void windowUpdate(int increment) {
        synchronized (this) {
            pendingBytes -= increment;
        }
        // wakes writers waiting in allocateWindow
        endPoint.adjustConnectionWindow(0);
        window.sendWindowUpdate(increment);
    }

    /**
     * Whether the stream may still be ended normally: neither it nor its source was reset.
     */
    protected boolean canContinue() {
        return !reset && window.getResetCode() < 0;
    }

    protected Frame.Type getFrameType() {
        return Frame.Type.HEADERS;
    }

    /**
     * The stream the header frame is sent on.
     */
    protected int getPromisedStreamId() {
        return streamId;
    }

    /**
     * The end point the header frame is sent to.
     */
    protected Http2ProxyHandler$Http2EndPoint getFrameEndPoint() {
        return endPoint;
    }

    /**
     * Bytes that go in front of the header block in the header frame's payload.
     */
    protected byte[] prefixPayload(byte[] payload) {
        return payload;
    }

    @Override
    public WriteResult writeHeaders(Fields fields, boolean hasBody) throws IOException {
        checkReset();
        if (context != null && !headersWritten) {
            try {
                context.awaitNoIdBelow(streamId);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        listFields(fields, names, values);

        final Http2ProxyHandler$Http2EndPoint to = getFrameEndPoint();
        final Frame.Type type = getFrameType();
        final int size;
        try {
            // The encoder's table must change in the order blocks reach the peer, and CONTINUATION frames must
            // follow their HEADERS directly, so encoding and sending hold the end point's output.
            synchronized (to.getInput()) {
                byte[] payload = prefixPayload(to.getFlowWindow().encode(names, values));
                size = payload.length;
                int maxFrameSize = to.getMaxFrameSize();
                int offset = 0;
                Frame.Type frameType = type;
                do {
                    int len = Math.min(maxFrameSize, payload.length - offset);
                    byte flags = 0;
                    if (offset + len == payload.length) {
                        flags |= FLAG_END_HEADERS;
                    }
                    if (frameType == Frame.Type.HEADERS && !hasBody) {
                        flags |= FLAG_END_STREAM;
                    }
                    to.sendFrame(new Frame(frameType, flags, getPromisedStreamId(), payload, offset, len));
                    offset += len;
                    frameType = Frame.Type.CONTINUATION;
                } while (offset < payload.length);
            }
        } finally {
            if (!headersWritten) {
                headersWritten = true;
                if (context != null) {
                    context.removeId(streamId);
                }
            }
        }
        if (!hasBody) {
            ended = true;
        }
        return new WriteResult(fields, size);
    }

    /**
     * HTTP/2 fields in lower case, pseudo-headers first. A message with a first line gets its pseudo-headers
     * from that line, so changes made to it reach the peer.
     */
    private static void listFields(Fields fields, List<String> names, List<String> values) {
        String firstLine = fields instanceof HttpFields ? ((HttpFields) fields).getFirstLine() : null;
        boolean pseudoFromFirstLine = firstLine != null;
        if (pseudoFromFirstLine) {
            if (firstLine.startsWith("HTTP/")) {
                names.add(":status");
                values.add(String.valueOf(((HttpFields) fields).getResponseStatus()));
            } else {
                String[] parts = firstLine.split(" ");
                String method = parts[0];
                String target = parts.length > 1 ? parts[1] : "/";
                String scheme = fields.getField(":scheme");
                String authority = fields.getHost();
                int schemeEnd = target.indexOf("://");
                if (schemeEnd > 0) {
                    scheme = target.substring(0, schemeEnd);
                    int pathStart = target.indexOf('/', schemeEnd + 3);
                    authority = pathStart < 0 ? target.substring(schemeEnd + 3) : target.substring(schemeEnd + 3, pathStart);
                    target = pathStart < 0 ? "/" : target.substring(pathStart);
                }
                names.add(":method");
                values.add(method);
                if (!"CONNECT".equals(method)) {
                    names.add(":scheme");
                    values.add(scheme != null ? scheme : "https");
                    names.add(":path");
                    values.add(target);
                }
                if (authority != null) {
                    names.add(":authority");
                    values.add(authority);
                }
            }
        }
        for (int i = 0; i < fields.getFieldCount(); i++) {
            String name = fields.getFieldName(i).toLowerCase(Locale.ROOT);
            if (pseudoFromFirstLine && (name.startsWith(":") || name.equals("host"))) {
                continue;
            }
            if (isConnectionField(name)) {
                continue;
            }
            names.add(name);
            values.add(fields.getFieldValue(i));
        }
    }

    private static boolean isConnectionField(String name) {
        for (String field : CONNECTION_FIELDS) {
            if (field.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * Sends DATA frames no larger than the peer's frame size, each once the flow-control windows allow it.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            checkReset();
            int allowed = endPoint.allocateWindow(Math.min(len, endPoint.getMaxFrameSize()), this, true);
            synchronized (this) {
                pendingBytes += allowed;
            }
            endPoint.sendFrame(new Frame(Frame.Type.DATA, (byte) 0, streamId, b, off, allowed));
            off += allowed;
            len -= allowed;
        }
    }

    /**
     * Ends the stream with an empty DATA frame unless the header block already did.
     */
    @Override
    public void endBody() throws IOException {
        checkReset();
        if (headersWritten && !ended) {
            ended = true;
            endPoint.sendFrame(new Frame(Frame.Type.DATA, FLAG_END_STREAM, streamId, new byte[0], 0, 0));
        }
    }

    @Override
    public final void flush() {
        // every frame is flushed as it is sent
    }

    /**
     * Ends a started stream that is still open. A stream that never sent headers sends nothing, and it no longer
     * holds back later streams.
     */
    @Override
    public final void close() {
        if (!headersWritten) {
            if (context != null) {
                context.removeId(streamId);
            }
        } else if (!ended && canContinue()) {
            ended = true;
            endPoint.sendFrame(new Frame(Frame.Type.DATA, FLAG_END_STREAM, streamId, new byte[0], 0, 0));
        }
    }

    /**
     * The stream was reset: nothing more is written to it.
     */
    final void reset() {
        reset = true;
        if (!headersWritten && context != null) {
            context.removeId(streamId);
        }
        endPoint.adjustConnectionWindow(0);
    }

    private void checkReset() throws IOException {
        if (reset) {
            throw new IOException("Stream " + streamId + " was reset");
        }
    }
}
