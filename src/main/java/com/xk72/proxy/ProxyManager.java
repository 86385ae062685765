package com.xk72.proxy;

import java.net.InetAddress;

/**
 * Chooses an upstream proxy per scheme and decides whether a host may be reached.
 */
public interface ProxyManager {

	public ProxyServer selectProxy(String scheme);

	public void configure(ProxyConfig config);

	public boolean isAllowed(String host, InetAddress socketAddress, String protocol);

}
