package com.xk72.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Describes an upstream proxy: its address, credentials and whether it is active.
 */
public interface ProxyServer {

	/**
	 * Scheme keys under which proxies are looked up, e.g. in ProxyConfig's map.
	 */
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";
	public static final String SCHEME_SOCKS = "socks";

	public boolean isActive();

	/**
	 * Host address of the upstream proxy.
	 */
	public String getHost();

	/**
	 * {@link InetAddress} of the upstream proxy.
	 *
	 * @throws UnknownHostException if the host cannot be resolved
	 */
	public InetAddress getInetAddress() throws UnknownHostException;

	public String getPassword();

	public int getPort();

	public boolean isRequiresAuthentication();

	public String getDomain();

	public String getUsername();

	/**
	 * Returns the settable form of this proxy description.
	 */
	public DecodeResult getMutable();

}
