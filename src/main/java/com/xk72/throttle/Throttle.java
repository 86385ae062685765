package com.xk72.throttle;

/**
 * In the shown implementations, setActive(true) turns the delay on.
 */
public interface Throttle {

	public void setActive(boolean active);

	public void setRate(int rate);

	public long consumeDelay();

	public long pendingDelay();

}
