/*
 * Pass-through for both throttle interfaces: every request is granted in full, every delay is
 * zero, and all settings are ignored.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.Throttle;
import com.xk72.throttle.ThrottleControl;
import com.xk72.throttle.ThrottleState;

public final class NoOpThrottle implements ThrottleControl, Throttle {
	
	// ThrottleControl
	@Override
	public final void reportEvent(ThrottleState state) {
	}
	
	@Override
	public final int getBytesAllowed(int requestedQuantity) {
		// The full request is always granted, so ThrottledOutputStream finishes each write in a
		// single pass.
		return requestedQuantity;
	}
	
	@Override
	public final boolean isClosed() {
		// Always false, whatever setActive was given.
		return false;
	}

	// Throttle

	@Override
	public final void setActive(boolean active) {
	}

	@Override
	public final void setRate(int rate) {
	}
	
	// Shared
	
	@Override
	public final void delay(int sent, long time) {
	}
	
	@Override
	public final void reset() {
	}
	
	@Override
	public final long consumeDelay() {
		return 0;
	}

	@Override
	public final long pendingDelay() {
		return 0;
	}

}
