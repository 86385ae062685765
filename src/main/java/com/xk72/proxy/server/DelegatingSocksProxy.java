package com.xk72.proxy.server;

import com.xk72.proxy.LocalBindingSocket;

import java.io.IOException;
import java.net.InetAddress;

final class DelegatingSocksProxy extends com.xk72.proxy.socks.SocksServer
{
	@Override
	protected final LocalBindingSocket connect(String addr, InetAddress originAddress, String host, int port) throws IOException
	{
		// Every outbound SOCKS connection is opened by the interceptor rather than by the SOCKS
		// server itself.
		return delegate.connect(addr, originAddress, host, port);
	}

	DelegatingSocksProxy(CompositeInterceptor delegate, InetAddress address, int port)
	{
		super(address, port);
		this.delegate = delegate;
	}

	private CompositeInterceptor delegate;
}
