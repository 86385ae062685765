package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Which hosts are recorded and how much is kept of a recording.
 */
@XStreamAlias("recordingConfiguration")
public class RecordingConfiguration extends AbstractConfiguration {

	/** Only these locations are recorded; an empty list records every location. */
	private LocationPatternConfiguration recordHosts = new LocationPatternConfiguration();
	/** These locations are never recorded. */
	private LocationPatternConfiguration ignoreHosts = new LocationPatternConfiguration();
	/** Size limit of a recording in MB; 0 for none. */
	private int limit;
	/** Number of requests kept; 0 for no limit. */
	private int maxTransactions;
	/** Number of WebSocket messages kept per connection; -1 for no limit. */
	private int maxWebSocketMessages = -1;

	/**
	 * Replaces pattern lists lost in reading and lets each restore its own; the limits are left as
	 * read.
	 */
	void init() {
		if (recordHosts == null) {
			recordHosts = new LocationPatternConfiguration();
		}
		recordHosts.init();
		if (ignoreHosts == null) {
			ignoreHosts = new LocationPatternConfiguration();
		}
		ignoreHosts.init();
	}

	public LocationPatternConfiguration getRecordHosts() {
		return recordHosts;
	}

	public void setRecordHosts(LocationPatternConfiguration recordHosts) {
		LocationPatternConfiguration old = this.recordHosts;
		// Null is stored as given and not replaced until init runs again.
		this.recordHosts = recordHosts;
		firePropertyChange("recordHosts", old, recordHosts);
	}

	public LocationPatternConfiguration getIgnoreHosts() {
		return ignoreHosts;
	}

	public void setIgnoreHosts(LocationPatternConfiguration ignoreHosts) {
		LocationPatternConfiguration old = this.ignoreHosts;
		// Null is stored as given and not replaced until init runs again.
		this.ignoreHosts = ignoreHosts;
		firePropertyChange("ignoreHosts", old, ignoreHosts);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		int old = this.limit;
		// Not checked: a negative value is stored as given.
		this.limit = limit;
		firePropertyChange("limit", old, limit);
	}

	public int getMaxTransactions() {
		return maxTransactions;
	}

	public void setMaxTransactions(int maxTransactions) {
		int old = this.maxTransactions;
		this.maxTransactions = maxTransactions;
		firePropertyChange("maxTransactions", old, maxTransactions);
	}

	public int getMaxWebSocketMessages() {
		return maxWebSocketMessages;
	}

	public void setMaxWebSocketMessages(int maxWebSocketMessages) {
		int old = this.maxWebSocketMessages;
		// -1 means no limit here, unlike limit and maxTransactions, where 0 means none.
		this.maxWebSocketMessages = maxWebSocketMessages;
		firePropertyChange("maxWebSocketMessages", old, maxWebSocketMessages);
	}
}
