/*
 * Exposes uplink figures from a ThrottleSettings as a ThrottleState, reading the settings on every
 * call, so a view never holds values of its own.
 */
package com.xk72.throttle;

final class ForwardRateView implements ThrottleState {

	private ThrottleSettings settings;

	ForwardRateView(ThrottleSettings settings) {
		this.settings = settings;
	}

	@Override
	public final int queuedBytes() {
		return settings.getBurst();
	}

	@Override
	public final int bytesPerSecond() {
		return settings.controller.percentOfCurrent(settings.getRate());
	}

	@Override
	public final int getHalfLatency() {
		// Integer division: a latency of 5 reports 2.
		return settings.getLatency() / 2;
	}

	@Override
	public final int getDelayMillis() {
		return settings.getLimit();
	}

}
