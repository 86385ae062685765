package com.proxy.http2;

// Local and remote lookups are swapped relative to the handler's stream table
final class Http2ClientStreamMap implements Http2StreamMap {

    private Http2ProxyHandler handler;

    Http2ClientStreamMap(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final int size() {
        return handler.streams.getRemoteCount();
    }

    @Override
    public final Http2Stream getLocal(int id) {
        return handler.streams.getRemote(id);
    }

    @Override
    public final Http2Stream getRemote(int id) {
        return handler.streams.getLocal(id);
    }

    @Override
    public final Http2Stream getOrCreate(int id) {
        // Never creates a stream; an unknown id returns whatever the handler's lookup gives for a
        // missing one.
        return handler.streams.getRemote(id);
    }

    @Override
    public final Http2Stream create(int requestId, int promiseId) {
        // The new context is registered before the lookup, and the stream is looked up by the
        // promise id rather than the request id.
        Http2StreamContext context = handler.createClientContext(requestId, promiseId);
        handler.streams.add(context);
        return handler.streams.getLocal(promiseId);
    }

}
