/*
 * Answers a tunnel request once its socket is ready: unless capture is enabled, it writes a 200
 * "Connection established" status line through the context's remote writer, using the event's
 * protocol version, and stores those headers on the event.
 */
package com.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.net.Socket;

/**
 * Writes the 200 "Connection established" response once the socket is ready.
 */
final class ConnectEstablishedCallback implements SocketCallback {
    private HttpProxyHandler2 handler;
    private ProxyEvent event;
    private ConnectionContext connectionContext;

    ConnectEstablishedCallback(final HttpProxyHandler2 handler, final ProxyEvent event, final ConnectionContext connectionContext) {
        this.handler = handler;
        this.event = event;
        this.connectionContext = connectionContext;
    }

    @Override
    public final void onSocketReady(final Socket connectedSocket) throws IOException {
        // With capture enabled nothing is written, and the event's response header is left as it
        // was.
        if (!handler.server.isCaptureEnabled()) {
            final HttpFields headers = new HttpFields();
            headers.setResponseStatus(event.getProtocolVersion(), 200, "Connection established");
            final ProxyOutputStream pos = connectionContext.remote.getWriter();
            pos.writeHeaders(headers, false);
            // Flushing sends the status line at once instead of leaving it in the buffer.
            pos.flush();
            event.setResponseHeader(headers);
        }
    }

    @Override
    public final void onFinished() {
    }
}
