package com.xk72.proxy.forwarding;

import com.xk72.proxy.Connection;
import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.handler.ConnectTunnelHandler;
import com.xk72.proxy.handler.DirectHttpProxyHandler;
import com.xk72.proxy.ssl.intercept.InterceptRouter;

/**
 * Sends every incoming connection to one fixed host and port.
 */
public final class ForwardingConnectionFactory extends InterceptRouter {
    private String host;
    private int port;
    private boolean httpMode;

    public ForwardingConnectionFactory() {
        setHttpMode(true);
    }

    /**
     * Returns a <code>ConnectTunnelHandler</code> or <code>DirectHttpProxyHandler</code> from the factory, as
     * required.
     *
     * @return <code>RequestHandler</code> for the new incoming connection.
     */
    @Override
    protected final RequestHandler createProtocolHandler() {
    	// Host and port are read when each handler is built, so setHost and setPort affect later
    	// connections only.
    	if (httpMode) {
        	return new DirectHttpProxyHandler(this, Connection.Route.FORWARD_HTTP, null, host, port);
        }
    	else {
    		return new ConnectTunnelHandler(this, Connection.Route.FORWARD, new NoopConnectionListener(this), null, host, port);
        }
    }

    private String getDestHost() {
        return host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    private int getDestPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

	private boolean isHttpMode() {
		return httpMode;
	}
	
	private void setHttpMode(boolean httpMode) {
		this.httpMode = httpMode;
	}
}
