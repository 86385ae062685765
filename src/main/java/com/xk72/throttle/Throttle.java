package com.xk72.throttle;

/**
 * In the shown implementations, setPaused(true) turns the delay on.
 */
public interface Throttle {

	public void setPaused(boolean paused);

	public void setRate(int rate);

	public long consumeDelay();

	public long pendingDelay();

}
