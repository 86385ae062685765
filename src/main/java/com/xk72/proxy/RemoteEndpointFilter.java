package com.xk72.proxy;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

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

	@Override
	public final void onEvent(ProxyEvent e) {
		process(e);
	}

	/**
	 * Opens the connection for the event.
	 */
	public abstract void connect(ProxyEvent e) throws IOException;

	/**
	 * Whether the connection goes through an external HTTP-style proxy.
	 */
	public abstract boolean usesExternalProxy();

	/**
	 * Whether the connection may be handed out again once an exchange on it is over.
	 */
	public abstract boolean isReusable();

	/**
	 * Drops any earlier connection before a new one is opened.
	 */
	protected void prepare() {
		close();
	}

	@SneakyThrows
	public void handleEvent(ProxyEvent e) {
		connect(e);
	}

	/**
	 * Requests over an external proxy are written in proxy form.
	 */
	@Override
	public boolean isReady() {
		return usesExternalProxy();
	}

	/**
	 * An open connection can take the next request as long as the server has not closed it.
	 */
	@Override
	public boolean canHandle() {
		try {
			return isConfigured() && isReadable();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isSecure() {
		return socket instanceof SSLSocket;
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.AbstractProxyHandler#isConfigured()
	 */
	public final boolean isConfigured() {
		// Configured means a socket exists, whatever the address and port hold.
		return connection != null;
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
		return connection.getLocalPort();
	}

	/* (non-JavaDoc)
	 * @see com.xk72.proxy.AbstractProxyHandler#accept(com.xk72.proxy.ProxyEvent)
	 */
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
