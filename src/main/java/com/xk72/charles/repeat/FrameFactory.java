/*
 * Supplies frames to the frame loop by reading each one from the given endpoint's output into the
 * caller's buffer.
 */
package com.xk72.charles.repeat;

import com.proxy.http2.Frame;
import com.proxy.http2.FrameSource;
import com.proxy.http2.Http2ProxyHandler$Http2EndPoint;

final class FrameFactory implements FrameSource {
    private Http2Connection session;

    FrameFactory(Http2Connection session) {
    }

    @Override
    public final Frame readFrame(Http2ProxyHandler$Http2EndPoint endPoint, byte[] bytes) {
        return Frame.readFrame(endPoint.getOutput(), bytes);
    }
}
