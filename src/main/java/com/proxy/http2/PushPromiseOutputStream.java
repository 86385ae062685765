/*
 * Output stream that sends PUSH_PROMISE frames to a separate push endpoint; it carries headers
 * only, so any body write throws.
 */
package com.proxy.http2;

public final class PushPromiseOutputStream extends Http2OutputStream {
    private final int promisedStreamId;

    private final Http2InputStream window;

    private final Http2ProxyHandler$Http2EndPoint pushEndPoint;

    public PushPromiseOutputStream(ProxyContext context, int streamId, int promisedStreamId, Http2InputStream window, Http2ProxyHandler$Http2EndPoint output, Http2InputStream input, Http2ProxyHandler$Http2EndPoint pushEndPoint) {
        super(context, streamId, window, output);
        this.promisedStreamId = promisedStreamId;
        // The window field holds the input stream passed in, not the window handed to the
        // superclass.
        this.window = input;
        this.pushEndPoint = pushEndPoint;
    }

    // Stops once the input is closed and has no window left.
    @Override
    protected final boolean canContinue() {
        // Keeps going while the input is open or undrained, or while it still has window; an input
        // that is closed and drained with window 0 stops.
        return !this.window.isClosedAndDrained() || this.window.getWindow() > 0;
    }

    @Override
    protected final Frame.Type getFrameType() {
        return Frame.Type.PUSH_PROMISE;
    }

    @Override
    protected final int getPromisedStreamId() {
        return this.promisedStreamId;
    }

    @Override
    protected final Http2ProxyHandler$Http2EndPoint getFrameEndPoint() {
        return this.pushEndPoint;
    }

    @Override
    protected final byte[] prefixPayload(byte[] payload) {
        // Prepends four bytes holding getStreamId() with the reserved bit cleared, so a 10-byte
        // payload becomes 14 bytes.
        byte[] promiseBytes = new byte[payload.length + 4];
        Frame.writeStreamId(promiseBytes, 0, this.getStreamId());
        System.arraycopy(payload, 0, promiseBytes, 4, payload.length);
        return promiseBytes;
    }

    @Override
    public final void write(byte[] bytes, int off, int len) {
        throw new IllegalStateException("Push promise requests can't have bodies");
    }
}
