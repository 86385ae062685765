package com.proxy.http2;

/**
 * Stream map for the server-facing side, using the handler's local streams.
 */
final class Http2ServerStreamMap implements Http2StreamMap {

    private Http2ProxyHandler handler;

    private Http2ServerStreamMap(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final int size() {
        return handler.streams.getLocalCount();
    }

    @Override
    public final Http2Stream getLocal(int id) {
        return handler.streams.getLocal(id);
    }

    @Override
    public final Http2Stream getRemote(int id) {
        return handler.streams.getRemote(id);
    }

    /**
     * The first frame for an unknown id creates a server context and registers it in the handler's
     * table; later calls return the same stream.
     */
    @Override
    public final Http2Stream getOrCreate(int id) {
        Http2Stream stream;
        if ((stream = handler.streams.getLocal(id)) == null) {
            Http2StreamContext context = handler.createServerContext(id);
            handler.streams.add(context);
            return handler.streams.getLocal(id);
        } else {
            return stream;
        }
    }

    @Override
    public final Http2Stream create(int requestId, int promiseId) {
        // Promise streams can't be created on this side, so this always throws.
        throw new IllegalStateException("Clients cannot create promise streams");
    }

}
