/*
 * Runs the HTTP/2 frame loop for one Http2Connection and shuts that connection down when the loop
 * ends, whether it returns or throws. Because shutdown waits for every stream to close, this
 * thread stays busy until all exchanges on the connection are done.
 */
package com.xk72.charles.repeat;

import com.proxy.http2.FrameSource;
import com.proxy.http2.Http2ProxyHandler$Http2EndPoint;
import com.proxy.http2.FrameLoop;
import com.proxy.http2.Http2StreamMap;

import java.io.IOException;

final class SessionRunner extends FrameLoop {
    private Http2Connection session;

    SessionRunner(Http2Connection connection, boolean flag, Http2ProxyHandler$Http2EndPoint serverEndPoint, Http2ProxyHandler$Http2EndPoint clientEndPoint, Http2StreamMap streamMap, FrameSource frameSource) {
        super(false, serverEndPoint, clientEndPoint, streamMap, frameSource);
        this.session = connection;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable e) {
            // Shutdown runs before rethrowing so streams are reset and the socket closed even when
            // the loop fails; an IOException from shutdown is dropped so the original error
            // propagates.
            try {
                this.session.shutdown();
            } catch (IOException ignored) {
            }

            throw e;
        }

        try {
            this.session.shutdown();
        } catch (IOException ignored) {
        }

    }
}
