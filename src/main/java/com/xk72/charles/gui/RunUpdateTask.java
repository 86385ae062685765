/*
 * Runnable adapter that calls the update checker's run0 when run.
 */
package com.xk72.charles.gui;

final class RunUpdateTask implements Runnable {
	private UpdateChecker target;

	RunUpdateTask(final UpdateChecker target0) {
		target = target0;
	}

	@Override
	public final void run() {
		target.run0();
	}
}
