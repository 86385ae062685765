/*
 * Answers stream lookups by delegating to the handler's shared stream table, without keeping any
 * table of its own. Only promised streams are ever created here.
 */
package com.proxy.http2;

// Local and remote lookups are swapped relative to the handler's stream table
final class Http2ClientStreamMap implements Http2StreamMap {

    private Http2ProxyHandler handler;

    Http2ClientStreamMap(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final int getActiveStreamCount() {
        return handler.streams.getStreamCount();
    }

    @Override
    public final Http2Stream getStream(int id) {
        return handler.streams.findStream(id);
    }

    @Override
    public final Http2Stream findStream(int id) {
        return handler.streams.getStream(id);
    }

    @Override
    public final Http2Stream getOrCreateStream(int id) {
        // Never creates a stream: an unknown id gives whatever the table's findStream returns for
        // it.
        return handler.streams.findStream(id);
    }

    @Override
    public final Http2Stream createPromiseStream(int requestId, int promiseId) {
        // The context built for the promise id is registered before the lookup, so
        // getStream(promiseId) can find the stream that registration added.
        Http2StreamContext context = handler.createServerStream(requestId, promiseId);
        handler.streams.register(context);
        return handler.streams.getStream(promiseId);
    }

}
