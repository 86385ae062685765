package com.xk72.proxy;

import java.net.InetAddress;

/**
 * Handler that passes events through except those aimed back at its own remote endpoint.
 */
public abstract class RemoteEndpointFilter extends AbstractProxyHandler {

	protected InetAddress remoteAddress;
	protected int remotePort;

	public void process(ProxyEvent e) {
		// Prepare runs before every event, not once per handler.
		prepare();
		handleEvent(e);
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.AbstractProxyHandler#isConfigured()
	 */
	@Override
	public final boolean isConfigured() {
		// Configured means a socket exists, whatever the address and port hold.
		return socket != null;
	}

	/**
	 * @return the remoteAddress
	 */
	public final InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @return the remotePort
	 */
	private int getRemotePort() {
		return remotePort;
	}

	/**
	 * @return the localPort
	 */
	private int getLocalPort() {
		// Throws NullPointerException when no socket is set yet.
		return socket.getLocalPort();
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.AbstractProxyHandler#accept(com.xk72.proxy.ProxyEvent)
	 */
	@Override
	public boolean accept(ProxyEvent e) {
		// A null event address matches only a null remote address.
		boolean addressEquals = objectsEqual(e.getRemoteAddress(), remoteAddress);
		// Rejects only when both address and port match; e.g. the same address on port 8080
		// against 8081 is accepted.
		boolean accepted = !addressEquals || e.getRemotePort() != remotePort; // reject if equal
		return accepted;
	}

	/**
	 * Null-safe equality check.
	 */
	protected static boolean objectsEqual(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 == null || obj2 == null) {
			return false;
		} else {
			return obj1.equals(obj2);
		}
	}

}
