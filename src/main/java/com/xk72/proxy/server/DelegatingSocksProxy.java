/*
 * SOCKS client whose outgoing sockets are opened by an AbstractProxyRouter rather than by itself;
 * the SOCKS server address and port go to the superclass.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.LocalBindingSocket;

import java.io.IOException;
import java.net.InetAddress;

final class DelegatingSocksProxy extends com.xk72.proxy.socks.SocksClient
{
	@Override
	protected final LocalBindingSocket createSocket(String addr, InetAddress originAddress, String host, int port) throws IOException
	{
		return delegate.openSocket(addr, originAddress, host, port);
	}

	DelegatingSocksProxy(AbstractProxyRouter delegate, InetAddress address, int port)
	{
		super(address, port);
		this.delegate = delegate;
	}

	private AbstractProxyRouter delegate;
}
