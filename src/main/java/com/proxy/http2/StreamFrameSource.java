/*
 * Frame source for the client-to-server loop: it returns null once retainIfFinished(false) is true
 * and no streams remain; otherwise it reads the next frame.
 */
package com.proxy.http2;

final class StreamFrameSource implements FrameSource {

    private Http2ProxyHandler handler;

    StreamFrameSource(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final Frame readFrame(Http2ProxyHandler$Http2EndPoint endPoint, byte[] headerBuffer) {
        return this.handler.connection.retainIfFinished(false) && this.handler.streams.getStreamCount() <= 0 ? null : Frame.readFrame(endPoint.output, headerBuffer);
    }
}
