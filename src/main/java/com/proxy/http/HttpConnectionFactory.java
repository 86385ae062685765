/*
 * Proxy server whose protocol handler is a new HttpProxyHandler2, bound to this server and the
 * HTTP route.
 */
package com.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.server.SocketProxyServer;

public final class HttpConnectionFactory extends SocketProxyServer {
    @Override
    protected final RequestHandler createProtocolHandler() {
        return new HttpProxyHandler2(this, Connection.Route.HTTP);
    }
}
