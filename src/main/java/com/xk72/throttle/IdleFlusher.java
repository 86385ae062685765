package com.xk72.throttle;

/**
 * Calls updateLatency() on the controller every 10 seconds until the thread is interrupted.
 */
final class IdleFlusher implements Runnable {

	/** Interval between updates, in milliseconds */
	private static final int checkIntervalMillis = 10000;

	/** Controller which is periodically updated */
	private LatencyController target;

	/**
	 * Constructs the update task for a controller
	 * @param target
	 *            The controller to update
	 */
	IdleFlusher(LatencyController target) {
		this.target = target;
	}

	/** Main thread */
	@Override
	public final void run() {
		for (;;) {
			try {
				// An interrupt during the sleep is the only way out of the loop.
				Thread.sleep(checkIntervalMillis);
				
			} catch (InterruptedException e) {
				// Shutdown polling task
				break;
			}

			target.updateLatency();
		}
	}
}
