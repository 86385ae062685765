/*
 * A SOCKS proxy server whose connection handling is done by SocksServerHandler.
 * createProtocolHandler creates that handler and passes this server twice: once as the source of
 * routing settings and once as the socket server the handler runs under. The routing fields are
 * package-private so the handler reads them directly when deciding whether a destination port goes
 * to HTTP handling or to a raw tunnel. main starts a server on port 1080, or on the port given as
 * the first argument.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.RequestHandler;
import com.proxy.ssl.SslProxyPolicy;
import com.xk72.proxy.ssl.intercept.InterceptRouter;

import java.io.IOException;

public class SOCKSProxyServer extends InterceptRouter implements SslProxyPolicy {

	private static int SOCKS5_VERSION = 5;
	private static int SOCKS4_VERSION = 4;

	private static int CMD_CONNECT = 1;

	private static int ADDR_IPV4 = 1;
	private static int ADDR_DOMAIN = 3;
	private static int ADDR_IPV6 = 4;
	
	/**
	 * Port matching only takes effect when this is true; the common ports, the port list and the
	 * ranges are checked after it.
	 */
	boolean httpRoutingEnabled;
	boolean commonHttpPortsEnabled;
	int[] httpPorts;
	/**
	 * A flat array of inclusive low/high pairs; {8000, 8099, 9000, 9000} matches ports 8000
	 * through 8099 and port 9000.
	 */
	int[] httpPortRanges;

	public SOCKSProxyServer () {
		setInterceptEnabled(true);
		// A client routed to HTTP handling sent no CONNECT of its own, so no "200 Connection
		// established" is written into its stream.
		setCaptureEnabled(true);
	}

	public static void main (String[] args) throws IOException {

		int port = 1080;
		if (args.length > 0) { port = Integer.parseInt(args[0]); }

		SOCKSProxyServer proxy = new SOCKSProxyServer();
		proxy.bind(port);

		System.out.println("Started SOCKS proxy on " + port);

	}

	// overrides

	@Override
	protected final RequestHandler createProtocolHandler() {
		return new SocksServerHandler(this, this);
	}

	// accessors

	private boolean getHttpRoutingEnabled() {
		return httpRoutingEnabled;
	}

	public final void setHttpRoutingEnabled(boolean httpRoutingEnabled) {
		this.httpRoutingEnabled = httpRoutingEnabled;
	}

	private int[] getHttpPorts() {
		return httpPorts;
	}

	public final void setHttpPorts(int[] httpPorts) {
		this.httpPorts = httpPorts;
	}

	private int[] getHttpPortRanges() {
		return httpPortRanges;
	}

	public final void setHttpPortRanges(int[] httpPortRanges) {
		this.httpPortRanges = httpPortRanges;
	}

	private boolean getCommonHttpPortsEnabled() {
		return commonHttpPortsEnabled;
	}

	public final void setCommonHttpPortsEnabled(boolean commonHttpPortsEnabled) {
		this.commonHttpPortsEnabled = commonHttpPortsEnabled;
	}
	
}
