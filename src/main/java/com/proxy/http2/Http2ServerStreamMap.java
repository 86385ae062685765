/*
 * Serves stream lookups from the handler's shared table under the table's own method names. An
 * unknown id gets a new stream, created and registered on demand, and promise streams are
 * rejected.
 */
package com.proxy.http2;

final class Http2ServerStreamMap implements Http2StreamMap {

    private Http2ProxyHandler handler;

    Http2ServerStreamMap(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final int getActiveStreamCount() {
        return handler.streams.getStreamCount();
    }

    @Override
    public final Http2Stream getStream(int id) {
        return handler.streams.getStream(id);
    }

    @Override
    public final Http2Stream findStream(int id) {
        return handler.streams.findStream(id);
    }

    @Override
    public final Http2Stream getOrCreateStream(int id) {
        Http2Stream stream;
        // On a miss, a context is created and registered, and the table is queried again. The
        // returned stream is therefore the one the table holds.
        if ((stream = handler.streams.getStream(id)) == null) {
            Http2StreamContext context = handler.createStream(id);
            handler.streams.register(context);
            return handler.streams.getStream(id);
        } else {
            return stream;
        }
    }

    @Override
    public final Http2Stream createPromiseStream(int requestId, int promiseId) {
        // Always throws, for any ids.
        throw new IllegalStateException("Clients cannot create promise streams");
    }

}
