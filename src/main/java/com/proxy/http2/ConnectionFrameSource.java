/*
 * Feeds frames to a frame loop from an end point's parser. It returns null once the handler's
 * connection reports true from retainIfFinished(true) and no streams are registered, and it calls
 * release() after every attempt.
 */
package com.proxy.http2;

final class ConnectionFrameSource implements FrameSource {

    private Http2ProxyHandler handler;

    private ConnectionFrameSource(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final Frame readFrame(Http2ProxyHandler$Http2EndPoint endPoint, byte[] headerBuffer) {
        try {
            if (this.handler.connection.retainIfFinished(true) && this.handler.streams.getStreamCount() <= 0) {
                return null;
            }
            return Frame.readFrame(endPoint.output, headerBuffer);
        } finally {
            this.handler.connection.release();
        }
    }
}
