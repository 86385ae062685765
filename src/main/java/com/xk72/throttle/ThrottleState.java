package com.xk72.throttle;

public interface ThrottleState {

	/**
	 * AbstractThrottle.delay() compares this against 100 to decide random aborts.
	 */
	public int queuedBytes();

	/**
	 * @return The current transfer rate, in bytes/sec
	 */
	public int bytesPerSecond();

	/**
	 * @return Half of the configured latency
	 */
	public int getHalfLatency();

	public int getDelayMillis();
}
