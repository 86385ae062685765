/*
 * A bean of the proxy's listening and SSL settings. Every setter saves the old value, stores the
 * new one and passes both to firePropertyChange under its bean property name. init replaces null
 * lists, pattern sets and platform blocks with empty defaults and calls init on both pattern sets.
 * The three platform blocks have getters only and are edited in place, so such edits reach no
 * listener.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The proxy's own settings: its ports, SSL proxying, the hosts that bypass it and how it is set as
 * the system proxy on each platform. Listeners are told of each change by the property name.
 */
@XStreamAlias("proxyConfiguration")
public class ProxyConfiguration extends AbstractConfiguration {

	/**
	 * Default HTTP proxy port; SOCKS uses the next one, 8889, by default.
	 */
	private int port = 8888;
	private int socksPort = 8889;
	private boolean dynamicHTTPPort;
	private boolean dynamicSOCKSPort;
	private boolean enableSOCKSProxy;
	private boolean transparentProxy;
	private boolean supportsH2;
	private boolean decryptSSL;
	private boolean preferIPv6addresses;
	private LocationPatternConfiguration sslLocations = new LocationPatternConfiguration();
	private LocationPatternConfiguration sslExcludeLocations = new LocationPatternConfiguration();
	/**
	 * Null until set; init does not fill it, nor firefoxProfilePath or the two port arrays, so
	 * readers must expect null.
	 */
	private CertificateConfiguration sslRootCertificate;
	private List<String> bypassDomains = new ArrayList<>();
	private String firefoxProfilePath;
	private boolean enableSOCKSTransparentHTTPProxying;
	/**
	 * Starts true, while both port arrays start null, so no custom ports are set by default.
	 */
	private boolean defaultSOCKSTransparentHTTPProxyPorts = true;
	private int[] socksTransparentHTTPProxyPorts;
	private int[] socksTransparentHTTPProxyPortRanges;
	private ProxyConfiguration$IntegrationConfiguration windowsConfiguration = new ProxyConfiguration$IntegrationConfiguration();
	private ProxyConfiguration$IntegrationConfiguration macOSXConfiguration = new ProxyConfiguration$IntegrationConfiguration();
	private ProxyConfiguration$IntegrationConfiguration mozillaFirefoxConfiguration = new ProxyConfiguration$IntegrationConfiguration();

	/**
	 * Each pattern set is created when null before its own init is called, so that chained init
	 * never runs on null.
	 */
	void init() {
		if (sslLocations == null) {
			sslLocations = new LocationPatternConfiguration();
		}
		sslLocations.init();
		if (sslExcludeLocations == null) {
			sslExcludeLocations = new LocationPatternConfiguration();
		}
		sslExcludeLocations.init();
		if (bypassDomains == null) {
			bypassDomains = new ArrayList<>();
		}
		// Platform blocks have no setters, so this is the only place one is replaced.
		if (windowsConfiguration == null) {
			windowsConfiguration = new ProxyConfiguration$IntegrationConfiguration();
		}
		if (macOSXConfiguration == null) {
			macOSXConfiguration = new ProxyConfiguration$IntegrationConfiguration();
		}
		if (mozillaFirefoxConfiguration == null) {
			mozillaFirefoxConfiguration = new ProxyConfiguration$IntegrationConfiguration();
		}
	}

	public int getPort() {
		return port;
	}

	/**
	 * Only stores and reports the value; there is no range check, so 0, a negative number or one
	 * above 65535 is kept as given.
	 */
	public void setPort(int port) {
		int old = this.port;
		this.port = port;
		firePropertyChange("port", old, port);
	}

	public int getSOCKSPort() {
		return socksPort;
	}

	public void setSOCKSPort(int socksPort) {
		int old = this.socksPort;
		this.socksPort = socksPort;
		// Fired as SOCKSPort, the name the bean rules derive from getSOCKSPort because its first
		// two letters are capitals; a listener registered for socksPort would not hear it.
		firePropertyChange("SOCKSPort", old, socksPort);
	}

	public boolean isDynamicHTTPPort() {
		return dynamicHTTPPort;
	}

	public void setDynamicHTTPPort(boolean dynamicHTTPPort) {
		boolean old = this.dynamicHTTPPort;
		this.dynamicHTTPPort = dynamicHTTPPort;
		// dynamicHTTPPort and port are stored apart; turning this on leaves port unchanged.
		firePropertyChange("dynamicHTTPPort", old, dynamicHTTPPort);
	}

	public boolean isDynamicSOCKSPort() {
		return dynamicSOCKSPort;
	}

	public void setDynamicSOCKSPort(boolean dynamicSOCKSPort) {
		boolean old = this.dynamicSOCKSPort;
		this.dynamicSOCKSPort = dynamicSOCKSPort;
		firePropertyChange("dynamicSOCKSPort", old, dynamicSOCKSPort);
	}

	public boolean isEnableSOCKSProxy() {
		return enableSOCKSProxy;
	}

	public void setEnableSOCKSProxy(boolean enableSOCKSProxy) {
		boolean old = this.enableSOCKSProxy;
		this.enableSOCKSProxy = enableSOCKSProxy;
		firePropertyChange("enableSOCKSProxy", old, enableSOCKSProxy);
	}

	public boolean isTransparentProxy() {
		return transparentProxy;
	}

	public void setTransparentProxy(boolean transparentProxy) {
		boolean old = this.transparentProxy;
		this.transparentProxy = transparentProxy;
		firePropertyChange("transparentProxy", old, transparentProxy);
	}

	public boolean isSupportsH2() {
		return supportsH2;
	}

	public void setSupportsH2(boolean supportsH2) {
		boolean old = this.supportsH2;
		this.supportsH2 = supportsH2;
		firePropertyChange("supportsH2", old, supportsH2);
	}

	public boolean isDecryptSSL() {
		return decryptSSL;
	}

	public void setDecryptSSL(boolean decryptSSL) {
		boolean old = this.decryptSSL;
		this.decryptSSL = decryptSSL;
		firePropertyChange("decryptSSL", old, decryptSSL);
	}

	public boolean isPreferIPv6addresses() {
		return preferIPv6addresses;
	}

	public void setPreferIPv6addresses(boolean preferIPv6addresses) {
		boolean old = this.preferIPv6addresses;
		this.preferIPv6addresses = preferIPv6addresses;
		firePropertyChange("preferIPv6addresses", old, preferIPv6addresses);
	}

	/**
	 * The live pattern set; edits through it fire nothing, unlike setSSLLocations.
	 */
	public LocationPatternConfiguration getSSLLocations() {
		return sslLocations;
	}

	/**
	 * To change patterns with one notification, edit the result of
	 * LocationPatternConfiguration.copy() and pass it here, so the old and new objects differ.
	 */
	public void setSSLLocations(LocationPatternConfiguration sslLocations) {
		LocationPatternConfiguration old = this.sslLocations;
		this.sslLocations = sslLocations;
		// Named SSLLocations, not sslLocations, by the same capitals rule as SOCKSPort.
		firePropertyChange("SSLLocations", old, sslLocations);
	}

	public LocationPatternConfiguration getSSLExcludeLocations() {
		return sslExcludeLocations;
	}

	public void setSSLExcludeLocations(LocationPatternConfiguration sslExcludeLocations) {
		LocationPatternConfiguration old = this.sslExcludeLocations;
		this.sslExcludeLocations = sslExcludeLocations;
		firePropertyChange("SSLExcludeLocations", old, sslExcludeLocations);
	}

	public CertificateConfiguration getSSLRootCertificate() {
		return sslRootCertificate;
	}

	public void setSSLRootCertificate(CertificateConfiguration sslRootCertificate) {
		CertificateConfiguration old = this.sslRootCertificate;
		this.sslRootCertificate = sslRootCertificate;
		// Listeners keyed on a name must use SSLRootCertificate here, as with the other SSL
		// properties.
		firePropertyChange("SSLRootCertificate", old, sslRootCertificate);
	}

	/**
	 * Live list: adding or removing a domain through it changes this configuration without any
	 * event.
	 */
	public List<String> getBypassDomains() {
		return bypassDomains;
	}

	public void setBypassDomains(List<String> bypassDomains) {
		List<String> old = this.bypassDomains;
		this.bypassDomains = bypassDomains;
		firePropertyChange("bypassDomains", old, bypassDomains);
	}

	public String getFirefoxProfilePath() {
		return firefoxProfilePath;
	}

	public void setFirefoxProfilePath(String firefoxProfilePath) {
		String old = this.firefoxProfilePath;
		this.firefoxProfilePath = firefoxProfilePath;
		firePropertyChange("firefoxProfilePath", old, firefoxProfilePath);
	}

	public boolean isEnableSOCKSTransparentHTTPProxying() {
		return enableSOCKSTransparentHTTPProxying;
	}

	public void setEnableSOCKSTransparentHTTPProxying(boolean enableSOCKSTransparentHTTPProxying) {
		boolean old = this.enableSOCKSTransparentHTTPProxying;
		this.enableSOCKSTransparentHTTPProxying = enableSOCKSTransparentHTTPProxying;
		firePropertyChange("enableSOCKSTransparentHTTPProxying", old, enableSOCKSTransparentHTTPProxying);
	}

	public boolean isDefaultSOCKSTransparentHTTPProxyPorts() {
		return defaultSOCKSTransparentHTTPProxyPorts;
	}

	/**
	 * Fires defaultSOCKSTransparentHTTPProxyPorts; nothing here clears or fills the port arrays
	 * when it changes.
	 */
	public void setDefaultSOCKSTransparentHTTPProxyPorts(boolean defaultSOCKSTransparentHTTPProxyPorts) {
		boolean old = this.defaultSOCKSTransparentHTTPProxyPorts;
		this.defaultSOCKSTransparentHTTPProxyPorts = defaultSOCKSTransparentHTTPProxyPorts;
		firePropertyChange("defaultSOCKSTransparentHTTPProxyPorts", old, defaultSOCKSTransparentHTTPProxyPorts);
	}

	/**
	 * Returns the stored array itself, so writing into it changes this configuration with no
	 * event.
	 */
	public int[] getSocksTransparentHTTPProxyPorts() {
		return socksTransparentHTTPProxyPorts;
	}

	/**
	 * The array passed in is kept, not copied, so later writes by the caller show up here too.
	 */
	public void setSocksTransparentHTTPProxyPorts(int[] socksTransparentHTTPProxyPorts) {
		int[] old = this.socksTransparentHTTPProxyPorts;
		this.socksTransparentHTTPProxyPorts = socksTransparentHTTPProxyPorts;
		firePropertyChange("socksTransparentHTTPProxyPorts", old, socksTransparentHTTPProxyPorts);
	}

	public int[] getSocksTransparentHTTPProxyPortRanges() {
		return socksTransparentHTTPProxyPortRanges;
	}

	public void setSocksTransparentHTTPProxyPortRanges(int[] socksTransparentHTTPProxyPortRanges) {
		int[] old = this.socksTransparentHTTPProxyPortRanges;
		this.socksTransparentHTTPProxyPortRanges = socksTransparentHTTPProxyPortRanges;
		firePropertyChange("socksTransparentHTTPProxyPortRanges", old, socksTransparentHTTPProxyPortRanges);
	}

	/**
	 * The live block; its setters change it in place and notify no one.
	 */
	public ProxyConfiguration$IntegrationConfiguration getWindowsConfiguration() {
		return windowsConfiguration;
	}

	public ProxyConfiguration$IntegrationConfiguration getMacOSXConfiguration() {
		return macOSXConfiguration;
	}

	public ProxyConfiguration$IntegrationConfiguration getMozillaFirefoxConfiguration() {
		return mozillaFirefoxConfiguration;
	}
}
