package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The focused hosts, which the session views show apart from all other hosts.
 */
@XStreamAlias("focusConfiguration")
public class FocusConfiguration extends AbstractConfiguration {

	private LocationPatternConfiguration hosts = new LocationPatternConfiguration();

	/**
	 * Replaces a hosts object lost in reading, then lets it restore its own list.
	 */
	void init() {
		if (hosts == null) {
			hosts = new LocationPatternConfiguration();
		}
		hosts.init();
	}

	public LocationPatternConfiguration getHosts() {
		return hosts;
	}
}
