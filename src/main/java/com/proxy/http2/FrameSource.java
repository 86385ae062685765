/*
 * Contract for reading the next frame from an end point into a caller-supplied header buffer.
 */
package com.proxy.http2;

public interface FrameSource {
    Frame readFrame(Http2ProxyHandler$Http2EndPoint from, byte[] headerBuffer);
}
