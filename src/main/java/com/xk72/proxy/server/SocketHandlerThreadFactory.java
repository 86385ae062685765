/*
 * Makes the normal-priority daemon threads, all named SocketHandler, that run connections; being
 * daemons, they never keep the JVM running.
 */
package com.xk72.proxy.server;

import java.util.concurrent.ThreadFactory;

final class SocketHandlerThreadFactory implements ThreadFactory
{
	SocketHandlerThreadFactory(SocketProxyServer server)
	{
	}

	@Override
	public final Thread newThread(Runnable r)
	{
		final Thread t = new Thread(r, "SocketHandler");
		t.setPriority(Thread.NORM_PRIORITY);
		t.setDaemon(true);
		return t;
	}
}
