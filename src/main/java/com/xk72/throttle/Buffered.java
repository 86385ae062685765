package com.xk72.throttle;

/**
 * A queued item that reports its size and can drop its data.
 */
public interface Buffered {

	/**
	 * @return Size of the buffered item
	 */
	public int size();

	/**
	 * Releases the buffered data.
	 */
	public void clear();

}
