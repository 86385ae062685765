package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.proxy.DecodeResult;
import com.xk72.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The upstream proxies that outgoing connections go through, one per scheme, and the domains that
 * go direct.
 */
@XStreamAlias("externalProxyConfiguration")
public class ExternalProxyConfiguration extends AbstractConfiguration {

	private boolean enabled;
	private boolean alwaysBypassLocalhost = true;
	private List<String> bypassDomains = new ArrayList<>();
	/** Keyed by the scheme constants of {@link ProxyServer}. */
	private Map<String, ProxyServer> configurations = new LinkedHashMap<>();

	/**
	 * init runs here too, so a new section already has an entry for each scheme.
	 */
	public ExternalProxyConfiguration() {
		init();
	}

	/**
	 * Replaces lists lost in reading and adds an inactive entry for any missing scheme, so after
	 * init the map has HTTP, HTTPS and SOCKS keys. Entries already present, including other
	 * schemes, are kept.
	 */
	void init() {
		if (bypassDomains == null) {
			bypassDomains = new ArrayList<>();
		}
		if (configurations == null) {
			configurations = new LinkedHashMap<>();
		}
		// Missing schemes go after the existing keys, in this order, as the map keeps insertion
		// order.
		for (String scheme : new String[] { ProxyServer.SCHEME_HTTP, ProxyServer.SCHEME_HTTPS, ProxyServer.SCHEME_SOCKS }) {
			if (!configurations.containsKey(scheme)) {
				configurations.put(scheme, new ExternalProxyServer());
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean old = this.enabled;
		this.enabled = enabled;
		firePropertyChange("enabled", old, enabled);
	}

	public boolean isAlwaysBypassLocalhost() {
		return alwaysBypassLocalhost;
	}

	public void setAlwaysBypassLocalhost(boolean alwaysBypassLocalhost) {
		boolean old = this.alwaysBypassLocalhost;
		this.alwaysBypassLocalhost = alwaysBypassLocalhost;
		firePropertyChange("alwaysBypassLocalhost", old, alwaysBypassLocalhost);
	}

	public List<String> getBypassDomains() {
		// The live list; edits to it fire no property change.
		return bypassDomains;
	}

	public void setBypassDomains(List<String> bypassDomains) {
		List<String> old = this.bypassDomains;
		// A null list stays null until init runs again.
		this.bypassDomains = bypassDomains;
		firePropertyChange("bypassDomains", old, bypassDomains);
	}

	/**
	 * The upstream proxy of each scheme; the live map, whose entries are edited in place.
	 */
	public Map<String, ProxyServer> getConfigurations() {
		return configurations;
	}

	/**
	 * One upstream proxy as the user set it up. It has no alias: the map's declared value type
	 * does not tell XStream about it, so it is written under its class name.
	 */
	public static class ExternalProxyServer implements DecodeResult {

		/**
		 * Its setters fire no property change, so the section's listeners are not told of edits to
		 * an entry.
		 */
		private boolean active;
		private String host;
		/**
		 * 0 until set; no range is checked.
		 */
		private int port;
		private boolean requiresAuthentication;
		private String username;
		private String password;
		/** The NTLM domain. */
		private String domain;

		@Override
		public boolean isActive() {
			return active;
		}

		@Override
		public void setActive(boolean active) {
			this.active = active;
		}

		@Override
		public String getHost() {
			return host;
		}

		@Override
		public void setHost(String host) {
			this.host = host;
		}

		@Override
		public InetAddress getInetAddress() throws UnknownHostException {
			// Resolves on each call, so it may wait on a lookup and throws for an unknown host; a
			// null host gives the loopback address.
			return InetAddress.getByName(host);
		}

		@Override
		public int getPort() {
			return port;
		}

		@Override
		public void setPort(int port) {
			this.port = port;
		}

		@Override
		public boolean isRequiresAuthentication() {
			return requiresAuthentication;
		}

		@Override
		public void setRequiresAuthentication(boolean requiresAuthentication) {
			this.requiresAuthentication = requiresAuthentication;
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public void setUsername(String username) {
			this.username = username;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public void setPassword(String password) {
			this.password = password;
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public void setDomain(String domain) {
			this.domain = domain;
		}

		@Override
		public DecodeResult getMutable() {
			// The entry itself; edits through it change this entry.
			return this;
		}
	}
}
