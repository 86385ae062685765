/*
 * A proxy handler with no socket of its own: null is passed for both the socket and the
 * connection, so only the given parser and output stream are kept, and closing it closes just
 * those. It reports itself as secure, readable, never ready and able to handle anything, and it
 * ignores events and resets.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.net.Socket;

public final class PassthroughConnection extends AbstractProxyHandler {
    public PassthroughConnection(Socket socket, LocalBindingSocket localSocket, HttpMessageParser input, ProxyOutputStream output) throws IOException {
        super(null, null, input, output);
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final boolean canHandle() {
        return true;
    }

    @Override
    public final boolean needsReconnect(ProxyEvent proxyEvent) {
        return false;
    }

    @Override
    public final void onEvent(ProxyEvent proxyEvent) {
    }

    @Override
    public final void updateEvent(ProxyEvent proxyEvent) {
    }

    @Override
    public final boolean isSecure() {
        return true;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final boolean isReadable() {
        // Overrides the base probe, which returns false when the socket is null.
        return true;
    }
}
