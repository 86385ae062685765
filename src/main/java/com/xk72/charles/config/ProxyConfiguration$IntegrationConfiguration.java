/*
 * Three flags for one platform's system proxy setup: whether it is applied at startup and whether
 * the HTTP and SOCKS proxies are used. The setters fire no change events.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * How the proxy is set as the system or browser proxy on one platform.
 */
@XStreamAlias("integrationConfiguration")
public class ProxyConfiguration$IntegrationConfiguration {

	private boolean enableAtStartup = true;
	private boolean useHTTP = true;
	/**
	 * Defaults to false, while the other two start true.
	 */
	private boolean useSOCKS;

	public boolean isEnableAtStartup() {
		return enableAtStartup;
	}

	public void setEnableAtStartup(boolean enableAtStartup) {
		this.enableAtStartup = enableAtStartup;
	}

	public boolean isUseHTTP() {
		return useHTTP;
	}

	public void setUseHTTP(boolean useHTTP) {
		this.useHTTP = useHTTP;
	}

	public boolean isUseSOCKS() {
		return useSOCKS;
	}

	public void setUseSOCKS(boolean useSOCKS) {
		this.useSOCKS = useSOCKS;
	}
}
