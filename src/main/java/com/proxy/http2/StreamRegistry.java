package com.proxy.http2;

import java.util.HashMap;
import java.util.Map;

/**
 * The streams of one proxied connection by id. Each entry pairs the request direction (client to server) with the
 * response direction (server to client). A registered context runs until its exchange ends and then removes itself.
 */
final class StreamRegistry {

    private final Map<Integer, Http2StreamPair> pairs = new HashMap<Integer, Http2StreamPair>();

    /**
     * Adds the context's two directions under its stream id and starts it.
     */
    public final void register(Http2StreamContext context) {
        Http2ProxySocket client = context.getReader();
        Http2StreamAdapter server = context.getWriter();
        Http2StreamPair pair = new Http2StreamPair(context,
                new DuplexStream(client.getInputStream(), server.getStream()),
                new DuplexStream(server.getConnection(), client.getOutputStream()));
        synchronized (pairs) {
            pairs.put(context.getStreamId(), pair);
        }
        context.start();
    }

    /**
     * The request direction: its input takes frames from the client.
     */
    public final Http2Stream getStream(int streamId) {
        Http2StreamPair pair = getPair(streamId);
        return pair == null ? null : pair.getRequestStream();
    }

    /**
     * The response direction: its input takes frames from the server.
     */
    public final Http2Stream findStream(int streamId) {
        Http2StreamPair pair = getPair(streamId);
        return pair == null ? null : pair.getResponseStream();
    }

    private Http2StreamPair getPair(int streamId) {
        synchronized (pairs) {
            return pairs.get(streamId);
        }
    }

    public final int getStreamCount() {
        synchronized (pairs) {
            return pairs.size();
        }
    }

    /**
     * Drops the stream and releases its outputs; wakes awaitAllClosed when the last one goes.
     */
    public final void remove(int streamId) {
        Http2StreamPair pair;
        synchronized (pairs) {
            pair = pairs.remove(streamId);
            pairs.notifyAll();
        }
        if (pair != null) {
            pair.getRequestStream().getOutput().close();
            pair.getResponseStream().getOutput().close();
        }
    }

    public final void awaitAllClosed() throws InterruptedException {
        synchronized (pairs) {
            while (!pairs.isEmpty()) {
                pairs.wait();
            }
        }
    }
}
