/*
 * Exposes the inner stream that a wrapping InputStream reads from.
 */
package com.xk72.proxy.io;

import java.io.InputStream;

public interface WrappingStream {
	public InputStream getInputStream();

}
