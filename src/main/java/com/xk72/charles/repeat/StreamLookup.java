package com.xk72.charles.repeat;

import com.proxy.http2.Http2Stream;
import com.proxy.http2.Http2StreamMap;

/**
 * Resolves relay stream lookups through the connection's stream map.
 */
final class StreamLookup implements Http2StreamMap {
    private Http2Connection session;

    StreamLookup(Http2Connection session) {
        this.session = session;
    }

    @Override
    public final int getActiveStreamCount() {
        // Streams stay in the map until their exchange completes.
        synchronized (this.session.streams) {
            return this.session.streams.size();
        }
    }

    @Override
    public final Http2Stream getStream(int streamId) {
        // Completed streams are removed from the map; frames that arrive late for them find none.
        StreamPair pair = this.session.getStreamPair(streamId);
        return pair == null ? null : pair.getResponse();
    }

    @Override
    public final Http2Stream findStream(int streamId) {
        StreamPair pair = this.session.getStreamPair(streamId);
        return pair == null ? null : pair.getRequest();
    }

    @Override
    public final Http2Stream getOrCreateStream(int streamId) {
        return getStream(streamId);
    }

    @Override
    public final Http2Stream createPromiseStream(int streamId, int promisedStreamId) {
        // Push is disabled in the SETTINGS sent at connection start, so no promised stream is
        // handled.
        throw new UnsupportedOperationException();
    }
}
