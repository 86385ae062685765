package com.proxy.charles;

public interface StateApplier
{

	/**
	 * Receives the previous state and returns a boolean result.
	 */
	public boolean apply(boolean previousState);
}
