/*
 * Contract for proxies that pick a ProxyServer per scheme, load a ProxyConfig and check access.
 */
package com.xk72.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface ConfigurableProxy {

	public ProxyServer selectProxy(String scheme);

	public void configure(ProxyConfig config) throws UnknownHostException;

	public boolean isAllowed(String host, InetAddress socketAddress, String protocol);

}
