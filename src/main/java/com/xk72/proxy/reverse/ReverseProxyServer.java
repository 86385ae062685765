/*
 * Sends every accepted HTTP request to the destination over the REVERSE route. A
 * ReverseMappingFilter listener stores the client's Host header on the event when the request
 * header arrives and may replace it. It later builds a MappingRule from the stored value, so that
 * redirects pointing at the destination can be rewritten back.
 */
package com.xk72.proxy.reverse;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.net.Location;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.forwarding.TcpForwardingProxyServer;
import com.xk72.proxy.handler.DirectHttpProxyHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * An HTTP server on a local port that sends every request on to one fixed host and port, as a
 * reverse proxy. The Host header is set to the destination unless it is preserved, and redirects to
 * the destination can be turned back to the address the client used.
 */
public final class ReverseProxyServer extends TcpForwardingProxyServer {

    /**
     * Event attribute key under which the request's original Host header is kept for the response
     * side.
     */
    private static final String CLIENT_HOST = "ReverseProxyServer.CLIENT_HOST";

    private boolean rewriteRedirects;
    private boolean preserveHostHeader;

    public ReverseProxyServer() {
        addListener(new ReverseMappingFilter());
    }

    @Override
    protected RequestHandler createProtocolHandler() {
        // Ignores httpMode: a DirectHttpProxyHandler is built for each connection, using the
        // destination read at that moment.
        return new DirectHttpProxyHandler(this, Connection.Route.REVERSE, null, getDestHost(), getDestPort());
    }

    public void setRewriteRedirects(boolean rewriteRedirects) {
        this.rewriteRedirects = rewriteRedirects;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
    }

    /**
     * Takes the transparent proxying setting of the main proxy.
     */
    public void setProxyConfiguration(ProxyConfiguration configuration) {
        setSupportsTransparent(configuration.isTransparentProxy());
    }

    public void start(InetSocketAddress address) throws IOException {
        setBindAddress(address);
    }

    /**
     * Non-static, so it reads rewriteRedirects and preserveHostHeader live, and setter changes
     * apply to later events.
     */
    private final class ReverseMappingFilter extends AbstractReverseMappingFilter {

        @Override
        protected boolean isReverseMappingEnabled() {
            return rewriteRedirects;
        }

        @Override
        public void receivedRequestHeader(ProxyEvent e) {
            final Fields requestHeader = e.getRequestHeader();
            if (requestHeader == null) {
                return;
            }
            // Stored before any rewrite, so the response side still sees what the client sent; it
            // is recorded even when preserveHostHeader is set.
            e.setAttribute(CLIENT_HOST, requestHeader.getHost());
            if (!preserveHostHeader) {
                // Example: for destination backend on port 8080 with a default of 80, Host becomes
                // backend:8080; on port 80 or -1 it becomes just backend.
                requestHeader.setHost(e.getPort() == -1 || e.getPort() == e.getDefaultPort() ? e.getHost() : e.getHost() + ":" + e.getPort());
            }
        }

        @Override
        protected MappingRule getReverseMapping(ProxyEvent e) {
            final String clientHost = (String) e.getAttribute(CLIENT_HOST);
            // No stored Host means no mapping, so redirects pass through unchanged.
            if (clientHost == null) {
                return null;
            }
            return new MappingRule() {
                @Override
                public String getScheme() {
                    return "http";
                }

                @Override
                public String getHost() {
                    return clientHost;
                }

                @Override
                public String getPort() {
                    return null;
                }

                @Override
                public String getPath() {
                    return e.getPath();
                }

                @Override
                public Location getSourceLocation() {
                    return new Location("http", clientHost);
                }

                @Override
                public Location getDestLocation() {
                    return new Location(e.getProtocol(), e.getHost(), e.getPort());
                }
            };
        }
    }
}
