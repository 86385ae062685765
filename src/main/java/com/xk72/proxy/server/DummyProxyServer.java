package com.xk72.proxy.server;

import com.xk72.proxy.hosts.HostListProxy;

import java.io.IOException;

/**
 * Proxy server that never binds to a port
 */
public final class DummyProxyServer extends HostListProxy
{
	@Override
	public final int getPort()
	{
		// A port of -1 marks that this server has no listening socket.
		return -1;
	}

	@Override
	public final boolean isRunning()
	{
		// It reports running even though it is never bound.
		return true;
	}

	@Override
	public final void stop()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void bind(int port) throws IOException
	{
		// Binding always fails, so callers have to handle the IOException.
		throw new IOException("This is a dummy proxy server");
	}

	/**
	 * @return always returns <code>false</code>
	 */
	@Override
	public final boolean isBound()
	{
		return false;
	}
}
