package com.proxy.http2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relays the frames one end point sends to the other end point. Connection frames (SETTINGS, PING, PRIORITY,
 * GOAWAY) pass through, header blocks are decoded and queued on their stream's input, DATA goes to the stream's
 * input and WINDOW_UPDATE frees window for writes to the sending end point. Stream writes happen elsewhere,
 * through each stream's output.
 */
public class FrameLoop implements Runnable {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http2.FrameLoop");

    /**
     * END_STREAM and ACK share bit 0x1; the frame type decides which one it means.
     */
    private static final byte FLAG_END_STREAM = 0x1;
    private static final byte FLAG_ACK = 0x1;
    private static final byte FLAG_END_HEADERS = 0x4;
    private static final byte FLAG_PADDED = 0x8;
    private static final byte FLAG_PRIORITY = 0x20;

    /**
     * SETTINGS_ENABLE_PUSH is setting identifier 2, and REFUSED_STREAM and CANCEL are HTTP/2 error
     * codes 7 and 8.
     */
    private static final int SETTINGS_ENABLE_PUSH = 2;
    private static final int REFUSED_STREAM = 7;
    private static final int CANCEL = 8;

    /**
     * Whether push promises are refused: SETTINGS going on get ENABLE_PUSH 0 and PUSH_PROMISE frames are refused.
     */
    private final boolean pushDisabled;
    private final Http2ProxyHandler$Http2EndPoint from;
    private final Http2ProxyHandler$Http2EndPoint to;
    private final Http2StreamMap streams;
    private final FrameSource source;

    /**
     * Both directions of the streams this loop delivered to that may still be open, so they can be ended when the
     * loop stops.
     */
    private final Map<Integer, Http2Stream[]> openStreams = new LinkedHashMap<Integer, Http2Stream[]>();

    /**
     * volatile because it is set on this loop's thread and read by other threads through getError.
     */
    private volatile IOException error;

    public FrameLoop(boolean pushDisabled, Http2ProxyHandler$Http2EndPoint from, Http2ProxyHandler$Http2EndPoint to, Http2StreamMap streams, FrameSource source) {
        this.pushDisabled = pushDisabled;
        this.from = from;
        this.to = to;
        this.streams = streams;
        this.source = source;
    }

    /**
     * Why the loop stopped, or null when the end point closed the connection or the source ran out.
     */
    public final IOException getError() {
        return error;
    }

    @Override
    public void run() {
        // The 9-byte frame header buffer is reused for every read, including the CONTINUATION
        // reads in readHeaderBlock.
        final byte[] head = new byte[9];
        try {
            Frame frame;
            // A null frame means the source ran out; the loop ends with error left null.
            while ((frame = source.readFrame(from, head)) != null) {
                relay(frame, head);
            }
        } catch (Throwable t) {
            // Frame reads rethrow IOExceptions without declaring them.
            if (t instanceof EOFException) {
                // An EOFException means the end point closed the connection, so it is not recorded
                // as an error.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine(from + " closed with " + streams.getActiveStreamCount() + " active streams");
                }
            } else if (t instanceof IOException) {
                error = (IOException) t;
            } else {
                // Any other Throwable is logged and wrapped, so getError still reports why the
                // loop stopped.
                LOG.log(Level.SEVERE, "Error relaying frames from " + from, t);
                error = new IOException(t.toString(), t);
            }
        } finally {
            // Nothing more comes from this end point: writers waiting for its window and readers of its streams
            // would wait forever.
            from.terminate();
            synchronized (openStreams) {
                for (Http2Stream[] pair : openStreams.values()) {
                    for (Http2Stream stream : pair) {
                        try {
                            if (stream != null) {
                                // Each stream still open is cancelled and attributed to this end
                                // point.
                                stream.reset(CANCEL, from.getType());
                            }
                        } catch (IOException e) {
                            // the stream is ended either way
                        }
                    }
                }
                openStreams.clear();
            }
        }
    }

    private void relay(Frame frame, byte[] head) throws IOException {
        final int streamId = frame.getStreamId();
        switch (frame.getType()) {
            case SETTINGS:
                // An ACK carries no settings, so it is only forwarded.
                if (!frame.hasFlag(FLAG_ACK)) {
                    // what this end point accepts limits writes to it; what goes on limits what the other sends
                    from.applyRemoteSettings(frame);
                    if (pushDisabled) {
                        // The altered copy is both applied and sent, so the other end point is
                        // told push is off and the local settings match what it was told.
                        frame = withPushDisabled(frame);
                    }
                    to.applyLocalSettings(frame);
                }
                to.sendFrame(frame);
                break;
            case PING:
            case PRIORITY:
            case GOAWAY:
                to.sendFrame(frame);
                break;
            case WINDOW_UPDATE: {
                // The increment is the first payload field, at offset 9 just after the frame
                // header. Stream 0 frees window on the whole connection; any other id frees window
                // on that stream's output.
                int increment = Frame.readStreamIdAt(frame.getBytes(), 9);
                if (streamId == 0) {
                    from.adjustConnectionWindow(increment);
                } else {
                    Http2Stream stream = streams.findStream(streamId);
                    if (stream != null) {
                        stream.getOutput().windowUpdate(increment);
                    }
                }
                break;
            }
            case RST_STREAM: {
                int errorCode = Frame.readInt(frame.getBytes(), 9);
                // Both streams kept for this id are reset with the code this end point sent, and
                // the frame is then forwarded.
                Http2Stream stream = streams.getStream(streamId);
                if (stream != null) {
                    stream.reset(errorCode, from.getType());
                }
                Http2Stream reply = streams.findStream(streamId);
                if (reply != null) {
                    reply.reset(errorCode, from.getType());
                }
                to.sendFrame(frame);
                break;
            }
            case DATA: {
                Http2Stream stream = streams.getStream(streamId);
                if (stream != null) {
                    stream.getInput().receiveFrame(frame);
                } else {
                    // still counts against the connection window
                    from.acknowledgeData(streamId, frame.getPayloadLength(), 0, false);
                }
                break;
            }
            case HEADERS: {
                byte[] block = readHeaderBlock(frame, headerBlockStart(frame), head);
                Http2Fields fields = from.headerTable.decode(block);
                // A negative timestamp stands for an unknown time, so the current time is used
                // instead.
                fields.setReceiveTime(frame.getTimestamp() >= 0 ? frame.getTimestamp() : System.currentTimeMillis());
                fields.setRawSize(block.length);
                // Only moves forward, so the highest stream id seen is kept.
                if (streamId > from.getLastStreamId()) {
                    from.setLastStreamId(streamId);
                }
                // May be null; the decoded headers are then dropped, but they were still decoded
                // to keep the header table in step.
                Http2Stream stream = streams.getOrCreateStream(streamId);
                if (stream != null) {
                    track(streamId, stream);
                    stream.getInput().enqueueHeaders(fields, frame.hasFlag(FLAG_END_STREAM));
                } else if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine(from + " sent headers for unknown stream " + streamId);
                }
                break;
            }
            case PUSH_PROMISE: {
                int start = headerBlockStart(frame);
                // The promised id takes 4 bytes after any pad length. With PADDED set, the pad
                // length is at 9, the id at 10 to 13, and the block starts at 14.
                int promisedStreamId = Frame.readStreamIdAt(frame.getBytes(), start);
                byte[] block = readHeaderBlock(frame, start + 4, head);
                // Decoded even when the promise is refused, so the HPACK table stays in step with
                // the sender's encoder.
                Http2Fields fields = from.headerTable.decode(block);
                fields.setPushPromise(true);
                fields.setReceiveTime(frame.getTimestamp() >= 0 ? frame.getTimestamp() : System.currentTimeMillis());
                fields.setRawSize(block.length);
                from.setLastPromiseId(promisedStreamId);
                if (pushDisabled) {
                    byte[] payload = new byte[4];
                    Frame.writeInt(payload, 0, REFUSED_STREAM);
                    // The refusal goes back to the end point that sent the promise; the promise is
                    // not forwarded.
                    from.sendFrame(new Frame(Frame.Type.RST_STREAM, (byte) 0, promisedStreamId, payload, 0, 4));
                } else {
                    Http2Stream stream = streams.createPromiseStream(streamId, promisedStreamId);
                    track(promisedStreamId, stream);
                    // A promised request has no body, so its input ends with these headers.
                    stream.getInput().enqueueHeaders(fields, true);
                }
                break;
            }
            case CONTINUATION:
                // readHeaderBlock consumes every valid CONTINUATION frame, so one that reaches
                // here does not follow a header block.
                throw new IOException("CONTINUATION frame outside a header block on stream " + streamId);
        }
    }

    /**
     * Where the header block starts in a HEADERS or PUSH_PROMISE frame: after the pad length and, for HEADERS,
     * the priority fields.
     */
    private static int headerBlockStart(Frame frame) {
        // 9 is the frame header length. A HEADERS frame with PADDED and PRIORITY starts its block
        // at 9 + 1 + 5 = 15.
        int start = 9;
        if (frame.hasFlag(FLAG_PADDED)) {
            start++;
        }
        if (frame.getType() == Frame.Type.HEADERS && frame.hasFlag(FLAG_PRIORITY)) {
            start += 5;
        }
        return start;
    }

    /**
     * The frame's header block fragment (padding removed) joined with the CONTINUATION frames that follow it.
     */
    private byte[] readHeaderBlock(Frame frame, int start, byte[] head) throws IOException {
        byte[] bytes = frame.getBytes();
        // The pad length is the first payload byte, and the padding sits at the end. For a 30-byte
        // frame with pad 4, PADDED and PRIORITY, start is 15 and end is 26, giving an 11-byte
        // fragment.
        int padding = frame.hasFlag(FLAG_PADDED) ? bytes[9] & 0xFF : 0;
        int end = bytes.length - padding;
        // The padding is longer than what remains after the fields before the block.
        if (end < start) {
            throw new IOException("Bad padding in " + frame.getType() + " frame on stream " + frame.getStreamId());
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream(end - start);
        block.write(bytes, start, end - start);
        Frame last = frame;
        while (!last.hasFlag(FLAG_END_HEADERS)) {
            // A header block must be contiguous, so any frame of another type or stream before
            // END_HEADERS fails.
            last = source.readFrame(from, head);
            if (last == null) {
                throw new EOFException();
            }
            if (last.getType() != Frame.Type.CONTINUATION || last.getStreamId() != frame.getStreamId()) {
                throw new IOException("Expected CONTINUATION on stream " + frame.getStreamId() + " but got " + last.getType());
            }
            // CONTINUATION frames have no padding or prefix, so the whole payload is appended.
            block.write(last.getBytes(), 9, last.getPayloadLength());
        }
        return block.toByteArray();
    }

    /**
     * Keeps the stream for the end of the loop and forgets the ones that have finished.
     */
    private void track(int streamId, Http2Stream stream) {
        // Looked up before taking the lock.
        Http2Stream reply = streams.findStream(streamId);
        synchronized (openStreams) {
            for (Iterator<Http2Stream[]> it = openStreams.values().iterator(); it.hasNext(); ) {
                Http2Stream[] pair = it.next();
                // A pair is dropped only once both inputs are closed and drained; pair[1] may be
                // null. Pruning here keeps the map from growing for the whole life of the
                // connection.
                if (pair[0].getInput().isClosedAndDrained() && (pair[1] == null || pair[1].getInput().isClosedAndDrained())) {
                    it.remove();
                }
            }
            // Replaces any earlier pair with the same id.
            openStreams.put(streamId, new Http2Stream[] { stream, reply });
        }
    }

    /**
     * A copy of the SETTINGS frame with SETTINGS_ENABLE_PUSH set to 0, added when it was not there.
     */
    private static Frame withPushDisabled(Frame frame) {
        byte[] bytes = frame.getBytes();
        List<byte[]> entries = new ArrayList<byte[]>();
        boolean found = false;
        // Each setting is 6 bytes: a 2-byte identifier and a 4-byte value. Trailing bytes too
        // short for a whole entry are dropped.
        for (int pos = 9; pos + 6 <= bytes.length; pos += 6) {
            byte[] entry = new byte[6];
            System.arraycopy(bytes, pos, entry, 0, 6);
            if ((((entry[0] & 0xFF) << 8) | (entry[1] & 0xFF)) == SETTINGS_ENABLE_PUSH) {
                // The value is set to 0 in place, so the entry keeps its position.
                Frame.writeInt(entry, 2, 0);
                found = true;
            }
            entries.add(entry);
        }
        if (!found) {
            byte[] entry = new byte[6];
            Frame.writeShort(entry, 0, (short) SETTINGS_ENABLE_PUSH);
            Frame.writeInt(entry, 2, 0);
            entries.add(entry);
        }
        byte[] payload = new byte[entries.size() * 6];
        for (int i = 0; i < entries.size(); i++) {
            System.arraycopy(entries.get(i), 0, payload, i * 6, 6);
        }
        // Flags are 0 because only non-ACK SETTINGS frames reach here; SETTINGS always use stream
        // 0.
        return new Frame(Frame.Type.SETTINGS, (byte) 0, 0, payload, 0, payload.length);
    }
}
