/*
 * Exposes downlink figures from a ThrottleSettings as a ThrottleState, reading the settings on
 * every call.
 */
package com.xk72.throttle;

final class ReverseRateView implements ThrottleState {

	private ThrottleSettings settings;

	ReverseRateView(ThrottleSettings settings) {
		this.settings = settings;
	}

	@Override
	public final int queuedBytes() {
		return settings.getBurst();
	}

	@Override
	public final int bytesPerSecond() {
		// Scales the window value where the uplink view scales the rate.
		return settings.controller.percentOfCurrent(settings.getWindow());
	}

	@Override
	public final int getHalfLatency() {
		return settings.getLatency() / 2;
	}

	@Override
	public final int getDelayMillis() {
		return settings.getLimit();
	}

}
