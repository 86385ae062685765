/*
 * Waits until task.delay milliseconds have passed since task.lastUpdate, then calls flushPending
 * once.
 */
package com.xk72.charles.gui.lib;

final class UpdateNotifier implements Runnable {
	private DelayedDocumentListener task;

	UpdateNotifier(DelayedDocumentListener task) {
		this.task = task;
	}

	public final void run() {
		long age = System.currentTimeMillis() - task.lastUpdate;

		while (age < task.delay) {
			try {
				Thread.sleep(task.delay - age);
			} catch (InterruptedException ex) {
			}
			// lastUpdate is re-read after each sleep, so a later update extends the wait.
			age = System.currentTimeMillis() - task.lastUpdate;
		}

		task.flushPending();
	}
}
