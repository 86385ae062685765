/*
 * Delays by half the rate value in milliseconds, only while active. consumeDelay sleeps for that
 * time, and pendingDelay reports it without sleeping.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.Throttle;

public class DelayThrottle implements Throttle {

	private volatile boolean enabled;

	private volatile int rate;

	@Override
	public void setActive(boolean active) {
		this.enabled = active;
	}

	@Override
	public void setRate(int rate) {
		this.rate = rate;
	}

	@Override
	public long consumeDelay() {
		final long delay;
		// Integer division: a rate of 1 or below gives 0, so nothing sleeps and 0 is returned.
		if (enabled && (delay = rate / 2) > 0)
		{
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			
			return delay;
		} else
			return 0;
	}
	
	@Override
	public long pendingDelay() {
		if (enabled)
			return rate / 2;
		else
			return 0;
	}

}
