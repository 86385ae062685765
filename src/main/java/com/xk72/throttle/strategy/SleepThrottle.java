/*
 * Final throttle that sleeps for half the rate value in milliseconds on each consumeDelay call
 * while active. pendingDelay reports the same figure without sleeping.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.Throttle;

public final class SleepThrottle implements Throttle {

	private volatile boolean enabled;

	private volatile int rate;

	@Override
	public final void setActive(boolean active) {
		this.enabled = active;
	}

	@Override
	public final void setRate(int rate) {
		this.rate = rate;
	}

	@Override
	public final long consumeDelay() {
		final long delay;
		// delay is assigned only when enabled, and a rate of 1 or below gives 0, which skips the
		// sleep.
		if (enabled && (delay = rate / 2) > 0)
		{
			try {
				// An interrupt ends the sleep early, yet the full delay is still returned.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			
			return delay;
		} else
			return 0;
	}

	@Override
	public final long pendingDelay() {
		if (enabled)
			return rate / 2;
		else
			return 0;
	}

}
