package com.xk72.throttle;

/**
 * An (immutable) container for directional bandwidth settings
 * 
 */
public final class ThrottleSettings {

	/**
	 * Only the rate views read this, to scale the configured rates. It is null when the no-arg
	 * constructor builds the settings.
	 */
	final LatencyController controller;

	/** The uplink rate, in bytes/sec */
	private final int rate;

	/** The downlink rate, in bytes/sec */
	private final int window;

	/** The latency, of which each direction reports half */
	private final int latency;

	private final int burst;

	private final int limit;

	public ThrottleSettings(LatencyController controller,
			int rate, int window, int latency, int burst, int limit) {
		this.controller = controller;
		this.rate = rate;
		this.window = window;
		this.latency = latency;
		this.burst = burst;
		this.limit = limit;
	}

	/**
	 * All-zero settings with no controller; bytesPerSecond() on its views dereferences that null
	 * controller.
	 */
	public ThrottleSettings() {
		this.controller = null;

		rate = 0;
		window = 0;
		latency = 0;
		burst = 0;
		limit = 0;
	}

	/**
	 * Each call returns a new view over these final fields, so a view always reports the values
	 * set at construction.
	 */
	public final ThrottleState uplink() {
		return new ForwardRateView(this);
	}

	public final ThrottleState downlink() {
		return new ReverseRateView(this);
	}

	public final int getRate() {
		return rate;
	}

	public final int getWindow() {
		return window;
	}

	public final int getLatency() {
		return latency;
	}

	public final int getBurst() {
		return burst;
	}

	public final int getLimit() {
		return limit;
	}

}
