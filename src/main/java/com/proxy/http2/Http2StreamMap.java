/*
 * Stream lookup and creation contract that the frame loops are given.
 */
package com.proxy.http2;

public interface Http2StreamMap {
    Http2Stream getStream(int i);
    Http2Stream findStream(int i);
    Http2Stream getOrCreateStream(int i);
    Http2Stream createPromiseStream(int i, int j);
    int getActiveStreamCount();
}
