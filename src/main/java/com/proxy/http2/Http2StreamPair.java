/*
 * Ties the request and response streams of one exchange to the context they share. All three
 * references are fixed at construction.
 */
package com.proxy.http2;

final class Http2StreamPair {

    private final Http2StreamContext context;
    private final Http2Stream requestStream;
    private final Http2Stream responseStream;

    public Http2StreamPair(Http2StreamContext context, Http2Stream requestStream, Http2Stream responseStream) {
        this.context = context;
        this.requestStream = requestStream;
        this.responseStream = responseStream;
    }

    private Http2StreamContext getContext() {
        return context;
    }

    public final Http2Stream getRequestStream() {
        return requestStream;
    }

    public final Http2Stream getResponseStream() {
        return responseStream;
    }

}
