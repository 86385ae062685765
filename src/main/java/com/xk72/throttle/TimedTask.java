package com.xk72.throttle;

import com.xk72.throttle.LatentExecutor.FatalException;

/**
 * The self-typed parameter lets next link tasks of the same type without wrapper nodes.
 */
public abstract class TimedTask<T extends TimedTask<T>> {

	long timestamp = -1;

	T next = null;

	int slot = 0;

	/**
	 * Performs the task
	 *
	 * @throws FatalException
	 */
	public abstract void execute() throws FatalException;

}
