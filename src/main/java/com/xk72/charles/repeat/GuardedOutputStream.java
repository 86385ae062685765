/*
 * Orders HEADERS writes across streams of one connection: before writing, it waits until the
 * stream opened just before it has written its headers. Afterwards it marks its own id done in a
 * finally block, so a failed write still releases the next stream instead of leaving it blocked.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.Fields;
import com.proxy.http2.Http2InputStream;
import com.proxy.http2.Http2OutputStream;
import com.proxy.http2.Http2ProxyHandler$Http2EndPoint;
import com.proxy.http2.ProxyContext;
import com.xk72.proxy.io.WriteResult;

import java.io.IOException;

final class GuardedOutputStream extends Http2OutputStream {
    private int previousStreamId;
    private int streamId;
    private Http2Connection session;

    GuardedOutputStream(Http2Connection session, ProxyContext proxyContext, int streamId, Http2InputStream input, Http2ProxyHandler$Http2EndPoint endPoint, int previousId, int streamId2) {
        super(proxyContext, streamId, input, endPoint);
        this.session = session;
        this.previousStreamId = previousId;
        this.streamId = streamId2;
    }

    @Override
    public final WriteResult writeHeaders(Fields fields, boolean flag) throws IOException {
        this.session.awaitAcknowledged(this.previousStreamId);

        WriteResult result;
        try {
            result = super.writeHeaders(fields, flag);
        } finally {
            this.session.setAcknowledged(this.streamId);
        }

        return result;
    }
}
