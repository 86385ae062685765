package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.IPRange;

import java.util.ArrayList;
import java.util.List;

/**
 * The client addresses allowed to use the proxy, and whether to ask about any other address.
 */
@XStreamAlias("accessControlConfiguration")
public class AccessControlConfiguration extends AbstractConfiguration {

	private List<IPRange> ipRanges = new ArrayList<>();
	/**
	 * init restores only the list, not this default.
	 */
	private boolean warn = true;

	/**
	 * A file without the list leaves the field null, and an empty list takes its place.
	 */
	void init() {
		if (ipRanges == null) {
			ipRanges = new ArrayList<>();
		}
	}

	/**
	 * The live list of allowed ranges.
	 */
	public List<IPRange> getIpRanges() {
		return ipRanges;
	}

	public void setIpRanges(List<IPRange> ipRanges) {
		List<IPRange> old = this.ipRanges;
		this.ipRanges = ipRanges;
		// Fires only when the new list is not equal to the old one. Changes made to the live list
		// fire nothing.
		firePropertyChange("ipRanges", old, ipRanges);
	}

	/**
	 * Whether a client from an address outside the ranges is asked about rather than refused.
	 */
	public boolean isWarn() {
		return warn;
	}

	public void setWarn(boolean warn) {
		boolean old = this.warn;
		this.warn = warn;
		firePropertyChange("warn", old, warn);
	}
}
