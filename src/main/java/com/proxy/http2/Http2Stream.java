package com.proxy.http2;

import com.proxy.http2.Http2ProxyHandler$Http2EndPoint.EndPointType;

import java.io.IOException;

/**
 * One direction of an HTTP/2 stream: the input that frames from one end point are delivered to, and the output
 * that writes them on to the other end point.
 */
public interface Http2Stream {
    Http2InputStream getInput();

    Http2OutputStream getOutput();

    /**
     * Ends both sides after RST_STREAM or a shutdown; source is the side that reset it, or null for the proxy.
     */
    void reset(int errorCode, EndPointType source) throws IOException;
}
