package com.xk72.throttle.rules;

import com.xk72.throttle.ThrottleState;
import com.xk72.throttle.strategy.AbstractThrottle;

public class ThrottleRule extends AbstractThrottle {

	/**
	 * Quantum from the remaining delay: above 52 ms, 52 ms is kept back (152 gives 100). From 1 to
	 * 52 it is 1 byte, and at 0 or below it is MAX_VALUE.
	 */
	@Override
	public final int computeQuantum(ThrottleState state) {
		int delay;
		// A delay of 152 ms allows 100 bytes per call. MAX_VALUE leaves the request uncapped by
		// getBytesAllowed().
		if ((delay = state.getDelayMillis()) > 52)
			// With lots of left over delay, then use it
			return delay - 52;
		else if (delay > 0)
			// Otherwise one byte at a time
			return 1;
		else
			// No delay, flush eagerly
			return Integer.MAX_VALUE;
	}

}
