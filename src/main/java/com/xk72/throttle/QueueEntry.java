/*
 * Abstract task run by execute(), chainable through next, carrying a timestamp (initially -1) and
 * weight.
 */
package com.xk72.throttle;

import com.xk72.throttle.LatentExecutor.FatalException;

public abstract class QueueEntry<T extends QueueEntry<T>> {

	long timestamp = -1;

	T next = null;

	int weight = 0;

	/**
	 * Performs the task
	 *
	 * @throws FatalException
	 */
	public abstract void execute() throws FatalException;

}
