/*
 * Bundles what a caller needs to drive one repeated HTTP/2 stream: the stream adapter, the
 * client-side input that holds the request, and the client-bound output. Closing it ends both the
 * adapter and the output.
 */
package com.xk72.charles.repeat;

import com.proxy.http2.Http2InputStream;
import com.proxy.http2.Http2OutputStream;
import com.proxy.http2.Http2StreamAdapter;

public final class RepeatExchange {
    private final Http2StreamAdapter exchange;
    private final Http2InputStream requestChannel;
    private final Http2OutputStream outputStream;

    public RepeatExchange(Http2StreamAdapter exchange, Http2InputStream requestChannel, Http2OutputStream outputStream) {
        this.exchange = exchange;
        this.requestChannel = requestChannel;
        this.outputStream = outputStream;
    }

    public final Http2StreamAdapter getExchange() {
        return this.exchange;
    }

    public final Http2InputStream getRequestChannel() {
        return this.requestChannel;
    }

    public final Http2OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * On a TrackedExchange, close() also removes the stream from the connection map and wakes a
     * pending shutdown.
     */
    public final void close() {
        // The adapter is closed before the output stream.
        this.exchange.close();
        this.outputStream.close();
    }
}
