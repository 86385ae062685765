package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Caching of the descriptor files that Protocol Buffers messages are decoded with.
 */
@XStreamAlias("protobufConfiguration")
public class ProtobufConfiguration extends AbstractConfiguration {

	private boolean cacheDescriptors = true;
	/**
	 * How long in ms a fetched descriptor is used without asking its server again, when the server
	 * gives no caching headers.
	 */
	private long heuristicTTL = 60 * 60 * 1000L;

	public boolean isCacheDescriptors() {
		return cacheDescriptors;
	}

	public void setCacheDescriptors(boolean cacheDescriptors) {
		boolean old = this.cacheDescriptors;
		this.cacheDescriptors = cacheDescriptors;
		firePropertyChange("cacheDescriptors", old, cacheDescriptors);
	}

	public long getHeuristicTTL() {
		return heuristicTTL;
	}

	/**
	 * Not checked: zero or a negative value is stored as given.
	 */
	public void setHeuristicTTL(long heuristicTTL) {
		long old = this.heuristicTTL;
		this.heuristicTTL = heuristicTTL;
		firePropertyChange("heuristicTTL", old, heuristicTTL);
	}
}
