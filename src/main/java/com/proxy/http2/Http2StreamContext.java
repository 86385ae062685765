/*
 * Runs one HTTP/2 stream through the HTTP proxy handler on a background thread, with the stream's
 * socket view as reader and its adapter as writer. start submits run to BackgroundExecutor. run
 * removes the stream id from the shared registry whatever the outcome, which lets the
 * connection-level wait on that registry end.
 */
package com.proxy.http2;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpProxyHandler2;
import com.xk72.util.BackgroundExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Http2StreamContext implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("com.xk72.proxy.http2.Http2ProxyHandler.StreamHandler");

    /**
     * Label used only in log messages; the proxy handler passes its local port string.
     */
    private final String streamOwner;
    private final StreamRegistry registry;
    private final HttpProxyHandler2 handler;
    private final int streamId;
    private final Http2ProxySocket reader;
    private final Http2StreamAdapter writer;
    private final Connection connection;

    public Http2StreamContext(String streamOwner, StreamRegistry registry, HttpProxyHandler2 handler, int streamId, Http2ProxySocket socket, Http2StreamAdapter writer, Connection connection) {
        this.streamOwner = streamOwner;
        this.registry = registry;
        this.handler = handler;
        this.streamId = streamId;
        this.reader = socket;
        this.writer = writer;
        this.connection = connection;
    }

    /**
     * Launches the stream context handler in a background thread
     */
    public final void start() {
        BackgroundExecutor.submit(this);
    }

    public final int getStreamId() {
        return streamId;
    }

    public final Http2ProxySocket getReader() {
        return reader;
    }

    public final Http2StreamAdapter getWriter() {
        return writer;
    }

    @Override
    public final void run() {
        if ( LOGGER.isLoggable(Level.FINE) ) {
            LOGGER.log(Level.FINE, streamOwner + " stream " + streamId + " starting");
        }
        try {
            // Runtime failures are logged and swallowed; a ProxyException is logged and rethrown
            // wrapped in a RuntimeException.
            handler.handleConnection(reader, writer, connection);
        } catch(RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "Unexpected error handling stream "+streamId, ex);
        }catch (ProxyException ex) {
            LOGGER.log(Level.SEVERE, "Error handling stream "+streamId, ex);
            throw new RuntimeException(ex);
        } finally {
            // Runs on every exit path, so a failing stream still leaves the registry.
            registry.remove(streamId);
            if ( LOGGER.isLoggable(Level.FINE) ) {
                LOGGER.log(Level.FINE, streamOwner + " stream " + streamId + " finished");
            }
        }
    }
}
