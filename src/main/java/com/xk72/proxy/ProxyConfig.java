/*
 * Holds upstream proxy servers keyed by scheme, a list of client SSL certificate entries and a
 * localhost bypass flag; the setters store the given map and list by reference.
 */
package com.xk72.proxy;

import com.xk72.net.ClientSSLCertificateEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProxyConfig {

	private Map<String, ProxyServer> proxyMap = new HashMap<String, ProxyServer>();

	private List<ClientSSLCertificateEntry> filters;

	private boolean alwaysBypassLocalhost;

	/**
	 * Returns null when no server is mapped for the scheme, for example "socks" in a map holding
	 * only "http".
	 */
	public ProxyServer getProxy(String scheme) {
		return proxyMap.get(scheme);
	}

	private void putProxy(String scheme, ProxyServer server) {
		proxyMap.put(scheme, server);
	}

	public List<ClientSSLCertificateEntry> getFilters() {
		return filters;
	}

	public void setFilters(List<ClientSSLCertificateEntry> filters) {
		this.filters = filters;
	}

	public boolean isAlwaysBypassLocalhost() {
		return alwaysBypassLocalhost;
	}

	public void setAlwaysBypassLocalhost(boolean alwaysBypassLocalhost) {
		this.alwaysBypassLocalhost = alwaysBypassLocalhost;
	}

	/**
	 * @return the proxyMap
	 */
	private Map<String, ProxyServer> getProxyMap() {
		return proxyMap;
	}

	/**
	 * @param proxyMap the proxyMap to set
	 */
	public void setProxyMap(Map<String, ProxyServer> proxyMap) {
		// The map is stored as given, so later changes the caller makes to it show up in getProxy.
		this.proxyMap = proxyMap;
	}

}
