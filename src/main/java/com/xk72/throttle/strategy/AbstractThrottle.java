package com.xk72.throttle.strategy;

import com.xk72.throttle.ProxyAbortIOException;
import com.xk72.throttle.ThrottleControl;
import com.xk72.throttle.ThrottleState;
import com.xk72.util.BackgroundExecutor;

/**
 * Shares a per-tick byte allowance among callers. A ticker thread refills it every 250 ms while
 * throttling is enabled.
 */
public abstract class AbstractThrottle implements ThrottleControl, Runnable {

	/** Tick interval, in milliseconds */
	private static final int tickMillis = 250;

	/** Lock guarding enable transitions and the ticker's wait */
	private final Object lock = new Object();

	/** Used to order and limit threads accessing the limiter */
	private final FairTicketLock waiters = new FairTicketLock();

	/** True while throttling is enabled */
	private volatile boolean open = false;

	/** Bytes claimed in the current tick */
	private int pending = 0;

	/** Current throttle state */
	private volatile ThrottleState state;

	/** Reference chunk size for the abort probability */
	private static double defaultChunk = 5120 * 2;

	// Shared ThrottleControl API

	@Override
	public final void reset() {
		// Disable throttling
		setActive(false);
	}

	// Throttle API

	@Override
	public final void reportEvent(ThrottleState state) {
		// While no state has been set, getBytesAllowed() and delay() let everything through.
		this.state = state;
	}

	private static final int spinLimit() {
		return 4;
	}

	/**
	 * Ticker which resets the per-tick allowance and wakes waiting threads
	 * while throttling is enabled.
	 */
	@Override
	public void run() {
		// Starting interval
		long next = System.currentTimeMillis() + tickMillis;
		// The loop ends once setActive(false) clears open. That call also notifies lock to cut the
		// wait short.
		while (open) {
			// Reset state for the next interval
			synchronized (this) {
				// pending is shared by all threads, not kept per thread.
				pending = 0;
				this.notifyAll();
			}

			try {
				// Wait on the lock so that disabling can wake the ticker
				synchronized (lock) {
					// Calculate exact millis until next transition
					long delay = next - System.currentTimeMillis();

					// Aim for absolute millisecond intervals, to counter drift
					next += tickMillis;
					// If the ticker has fallen behind, the next tick runs at once to catch up.
					if (delay > 0)
						lock.wait(delay);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Sleeps long enough for the transfer of the given bytes to match the
	 * current rate, and may randomly abort the transfer.
	 *
	 * @param bytes
	 *            The number of bytes recently transferred
	 * @param start
	 *            The time at which the data was sent
	 * @throws ProxyAbortIOException
	 *             If the transfer is aborted
	 */
	@Override
	public final void delay(int bytes, long start) throws ProxyAbortIOException {
		ThrottleState state = this.state;

		if (!open || state == null || bytes == 0)
			return;

		else {
			// Randomly abort while queuedBytes() is below 100, the more
			// likely the larger the transfer
			if (bytes > 0 && state.queuedBytes() < 100) {
				// queuedBytes() is read as a percentage. At 50, a transfer of 10240 bytes passes
				// half the time, and one of 20480 bytes a quarter. At 0 it aborts unless
				// Math.random() returns exactly 0.
				final double pctBacklog = state.queuedBytes() / 100d;
				final double exponent = bytes / defaultChunk;

				// Probability of the transfer going through
				final double failProbability = Math.pow(pctBacklog, exponent);

				if (Math.random() > failProbability)
					throw new ProxyAbortIOException();
			}

			// Record timestamp
			long now = System.currentTimeMillis();

			// Current rate, in bytes/sec
			int rate = state.bytesPerSecond();

			// Target amount of (minimum) flush delay specific to this
			// connection
			long target = bytes * 1000L / rate;

			// Example: 500 bytes at 10000 bytes/sec targets 50 ms; if 20 ms have already passed,
			// it sleeps 30 ms.
			if (now - start < target)
				try {
					Thread.sleep(target - (now - start));
				} catch (InterruptedException e) {
				}
			else if (now == start && target == 0)
				try {
					// Reached only when target is 0, i.e. bytes * 1000 < rate, so the nanosecond
					// argument stays below 1000.
					Thread.sleep(0, (int) (bytes * 1000000L / rate));
				} catch (InterruptedException e) {
				}
		}
	}

	/**
	 * Computes the most bytes to allow from a single thread per
	 * getBytesAllowed() call
	 * 
	 * @param state
	 *            The current throttle state
	 * @return The maximum chunk which can be allowed per call
	 */
	public abstract int computeQuantum(ThrottleState state);

	/**
	 * Reserves and blocks on bytes a given operation is allowed to perform.
	 *
	 * @param bytesRequested
	 *            Count of desire operation volume
	 * @return Bytes allowed to be transferred before calling again
	 */
	@Override
	public final int getBytesAllowed(int bytesRequested) {
		ThrottleState state = this.state;
		if (!open || state == null)
			return bytesRequested;

		// A MAX_VALUE quantum leaves the request uncapped.
		final int bytesToGrant = Math.min(bytesRequested, computeQuantum(state));

		// Maximum amount of bytes allowed per tick
		final int allocatedPerThread = state.bytesPerSecond() / 4;

		// Four 250 ms ticks per second, so each tick allows a quarter of the rate: 10000 bytes/sec
		// gives 2500.
		try {
			// Wait for our turn in the fair queue
			Object token = waiters.acquire();

			try {
				// The ticket keeps only one thread in the claim loop, so a request spanning
				// several ticks is not overtaken.
				synchronized (this) {
					// Clearing open ends the loop early, and setActive() notifies this monitor to
					// wake it.
					for (int outstanding = bytesToGrant; outstanding > 0
							&& open;) {
						int request, remainingCapacity = allocatedPerThread
								- pending;

						// Claim what is left of this tick's allowance
						request = Math.min(remainingCapacity, outstanding);
						// Example: with 2500 allowed, 1800 pending and 1000 requested, 700 is
						// claimed now and 300 after the next tick.
						outstanding -= request;
						pending += request;

						// Wait for the next tick
						if (outstanding > 0)
							this.wait();
					}
				}
			} finally {
				waiters.release(token);
			}
		} catch (InterruptedException e) {
		}

		// The full grant is returned even if the wait ended by interrupt or by disabling.
		return bytesToGrant;
	}

	// Shared API

	@Override
	public final boolean isClosed() {
		return open;
	}

	@Override
	public final void setActive(boolean active) {
		// true enables throttling and starts the ticker. Passing the current value changes nothing
		// except the wake-up below.
		if (active != open)
			synchronized (lock) {
				// Update class state
				open = active;

				// When enabled, launch the ticker, otherwise wake it so that
				// it exits
				if (active)
					BackgroundExecutor.submit(this);

				else
					lock.notify();
			}

		// Wakes threads waiting in getBytesAllowed() so they see the new open value.
		synchronized (this) {
			this.notifyAll();
		}
	}
}
