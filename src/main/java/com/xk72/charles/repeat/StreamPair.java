/*
 * Holds the two directions of one stream id: the request side and the response side.
 */
package com.xk72.charles.repeat;

import com.proxy.http2.Http2Stream;

final class StreamPair {
    private final Http2Stream request;
    private final Http2Stream response;

    public StreamPair(Http2Stream request, Http2Stream response) {
        this.request = request;
        this.response = response;
    }

    public final Http2Stream getRequest() {
        return this.request;
    }

    public final Http2Stream getResponse() {
        return this.response;
    }
}
