/*
 * Declares a handler that exposes an HTTP message parser and a proxy output stream, reports
 * readable, secure, ready and closed states, and receives ProxyEvent updates.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;

public interface ProxyHandler {
	HttpMessageParser getInput();
	ProxyOutputStream getOutput();
	boolean isReadable() throws IOException;

	boolean canHandle();
	boolean needsReconnect(ProxyEvent evt);

	boolean isClosed();

	void onEvent(ProxyEvent evt) throws IOException;
	void updateEvent(ProxyEvent evt);
	void close() throws IOException;

	boolean isSecure();
	void reset();
	boolean isReady();
}
