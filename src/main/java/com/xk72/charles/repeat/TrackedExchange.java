/*
 * Ties one HTTP/2 stream adapter to its Http2Connection so that closing the exchange removes its
 * stream from the connection's map and wakes waiters, which lets a pending shutdown finish.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http2.Http2InputStream;
import com.proxy.http2.Http2OutputStream;
import com.proxy.http2.Http2StreamAdapter;
import com.proxy.http2.StreamEventHandler;

final class TrackedExchange extends Http2StreamAdapter {
    private int streamId;
    private Http2Connection session;

    TrackedExchange(Http2Connection session, ProxyHandler proxyHandler, ProxyEvent event, boolean flag, Http2InputStream input, Http2OutputStream output, StreamEventHandler handler, int streamId) {
        super(proxyHandler, event, flag, input, output, handler);
        this.session = session;
        this.streamId = streamId;
    }

    @Override
    public final void close() {
        super.close();
        // Removing the entry makes the frame loop find no stream for this id afterwards, and the
        // notify lets shutdown's wait loop recheck for an empty map.
        synchronized (this.session.streams) {
            this.session.streams.remove(this.streamId);
            // wake up a shutdown waiting for all streams to finish
            this.session.streams.notifyAll();
        }
    }
}
