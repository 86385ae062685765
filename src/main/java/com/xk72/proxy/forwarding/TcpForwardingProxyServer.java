/*
 * Relays each incoming connection to one configured destination host and port, on top of
 * InterceptRouter. For each connection, createProtocolHandler builds a handler from the current
 * host, port and httpMode. The ProxyServer settings (throttling, external proxy, SSL, transparent,
 * H2) are passed on to InterceptRouter methods or to static ProxyManager helpers.
 */
package com.xk72.proxy.forwarding;

import com.proxy.charles.ProxyManager;
import com.proxy.charles.ProxyServer;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.proxy.AddressFilter;
import com.xk72.proxy.Connection;
import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.handler.ConnectTunnelHandler;
import com.xk72.proxy.handler.DirectHttpProxyHandler;
import com.xk72.proxy.ssl.intercept.InterceptRouter;
import com.xk72.throttle.LatencyController;

import java.io.IOException;
import java.util.Collection;

public class TcpForwardingProxyServer extends InterceptRouter implements ProxyServer {
    private String host;
    private int port;
    private boolean httpMode;

    public TcpForwardingProxyServer() {
        // httpMode starts true, so createProtocolHandler builds DirectHttpProxyHandler instances.
        setHttpMode(true);
    }

    /**
     * Returns a <code>ConnectTunnelHandler</code> or <code>DirectHttpProxyHandler</code> from the factory, as
     * required.
     *
     * @return <code>RequestHandler</code> for the new incoming connection.
     */
    @Override
    protected RequestHandler createProtocolHandler() {
    	// Host and port are read when each handler is built, so setDestHost and setDestPort affect
    	// later connections only.
    	if (httpMode) {
        	// The FORWARD_HTTP route gets the destination as it stands now; if no destination was
        	// set, the field defaults (null host, port 0) are passed as they are.
        	return new DirectHttpProxyHandler(this, Connection.Route.FORWARD_HTTP, null, host, port);
        }
    	else {
    		return new ConnectTunnelHandler(this, Connection.Route.FORWARD, new NoopConnectionListener(this), null, host, port);
        }
    }

    protected final String getDestHost() {
        return host;
    }

    public final void setDestHost(String host) {
        this.host = host;
    }

    protected final int getDestPort() {
        return port;
    }

    public final void setDestPort(int port) {
        this.port = port;
    }

	private boolean isHttpMode() {
		return httpMode;
	}
	
	private void setHttpMode(boolean httpMode) {
		this.httpMode = httpMode;
	}

    /**
     * Records through the manager's listeners and applies its access control, as the main proxy
     * does.
     */
    public final void setProxyManager(ProxyManager proxyManager) {
        // Both calls take the same ProxyManager: first as the options source, then as the supplier
        // of the listener set.
        setOptions(proxyManager);
        addListener(proxyManager.getListeners());
    }

    public final void setServerContext(AddressFilter serverContext) {
        setOptions(serverContext);
    }

    @Override
    public final void setThrottling(LatencyController latencyController, ThrottlingConfiguration configuration) {
        // A non-null configuration goes through ProxyManager.configureThrottling and then
        // setActive(true); null skips configureThrottling and only calls setActive(false).
        if (configuration != null) {
            ProxyManager.configureThrottling(latencyController, this, configuration);
            setActive(true);
        } else {
            setActive(false);
        }
    }

    @Override
    public final void setExternalProxy(ExternalProxyConfiguration configuration) {
        // Passes this server and the configuration, null included, to ProxyManager without any
        // check here.
        ProxyManager.configureExternalProxy(this, configuration);
    }

    @Override
    public final void setProxySSL(boolean proxySSL) {
        setInterceptEnabled(proxySSL);
    }

    @Override
    public final void useSSLLocations(Collection<? extends ClientSSLCertificateEntry> locations, Collection<? extends ClientSSLCertificateEntry> domains) {
        setHosts(locations, domains);
    }

    @Override
    public final void interruptLocations(Collection<? extends ClientSSLCertificateEntry> locations) {
        closeMatchingConnections(locations);
    }

    @Override
    public final void unbind() throws IOException {
        stop();
    }

    @Override
    public final void setSupportsTransparent(boolean transparent) {
        // These ProxyServer flags map onto InterceptRouter settings with other names: transparent
        // support sets connection reuse, and H2 support sets accept-enabled.
        setReuseConnections(transparent);
    }

    @Override
    public final void setSupportsH2(boolean h2) {
        setAcceptEnabled(h2);
    }
}
