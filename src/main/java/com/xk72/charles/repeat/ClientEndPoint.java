/*
 * A client-side HTTP/2 endpoint that grants every window allocation in full, returning the
 * requested size unchanged, so writers on it never get less credit than they ask for.
 */
package com.xk72.charles.repeat;

import com.proxy.http2.Http2OutputStream;
import com.proxy.http2.Http2ProxyHandler$Http2EndPoint;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

final class ClientEndPoint extends Http2ProxyHandler$Http2EndPoint {
    private Http2Connection session;

    ClientEndPoint(Http2Connection session, Http2ProxyHandler$Http2EndPoint.EndPointType type, String host, HttpMessageParser parser, ProxyOutputStream output) {
        super(type, host, null, output);
    }

    @Override
    public final synchronized int allocateWindow(int windowSize, Http2OutputStream stream, boolean flag) {
        return windowSize;
    }
}
