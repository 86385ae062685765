/*
 * Caps each grant at one tenth of the current rate: 50000 bytes/sec gives 5000-byte chunks.
 */
package com.xk72.throttle.strategy;

import com.xk72.throttle.ThrottleState;

public final class ChunkThrottle extends AbstractThrottle {

	private final static int chunkDivisor = 10;

	@Override
	public final int computeQuantum(ThrottleState state) {
		return state.bytesPerSecond() / chunkDivisor;
	}

}
