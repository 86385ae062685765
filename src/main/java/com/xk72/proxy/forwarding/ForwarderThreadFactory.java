/*
 * Supplies threads for the server's throttled-send executor, marked daemon so queued sends don't
 * keep the JVM running.
 */
package com.xk72.proxy.forwarding;

import java.util.concurrent.ThreadFactory;

final class ForwarderThreadFactory implements ThreadFactory {
	private DatagramForwardingProxyServer server;

	ForwarderThreadFactory(DatagramForwardingProxyServer server) {
	}

	@Override
	public final Thread newThread(Runnable r) {
		Thread t = new Thread(r, "Datagram forwarder - throttled");
		t.setDaemon(true);
		return t;
	}
}
