package com.xk72.charles.store;

/**
 * A password store could not be read or written.
 */
public class CharlesPasswordStoreException extends Exception {

	public CharlesPasswordStoreException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying I/O or security failure.
	 */
	public CharlesPasswordStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
