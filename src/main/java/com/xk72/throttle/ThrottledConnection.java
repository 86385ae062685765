/*
 * Socket whose streams are wrapped in throttling layers the first time they are requested, then
 * reused. Writes pass through a ThrottledOutputStream pacer into a LatencyOutputStream that shares
 * the Throttle. Reads come from a ThrottledInputStream2 on the raw input, through a ReadTimestamp,
 * into a ThrottledInputStream.
 */
package com.xk72.throttle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import com.xk72.proxy.LocalBindingSocket;
import com.xk72.proxy.io.ReadTimestamp;

public final class ThrottledConnection extends LocalBindingSocket {

	private final Throttle throttle;

	private final ThrottleControl readPolicy;

	private final ThrottleControl writePolicy;

	private OutputStream outputStream;

	private InputStream inputStream;

	private ThrottledInputStream2 throttledInput;

	public ThrottledConnection(InetAddress address, int port, Throttle throttle,
			ThrottleControl readPolicy, ThrottleControl writePolicy)
			throws IOException {
		super(address, port);

		this.throttle = throttle;
		this.readPolicy = readPolicy;
		this.writePolicy = writePolicy;
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = new ThrottledOutputStream(new LatencyOutputStream(
					throttle, super.getOutputStream()), writePolicy);
		}
		return outputStream;
	}

	@Override
	public final InputStream getInputStream() throws IOException
	{
		if (inputStream == null) {
			// throttledInput is kept so that isReadable can query it. It is assigned together with
			// inputStream, so it is non-null whenever inputStream is.
			throttledInput = new ThrottledInputStream2(throttle, super.getInputStream());
			inputStream = new ThrottledInputStream(new ReadTimestamp(throttledInput), readPolicy);
		}
		return inputStream;
	}

	/** Returns true if socket input stream still open */
	public final boolean isReadable() {
		// Before the input stream is first requested, the socket counts as readable.
		if (inputStream != null && !throttledInput.isOpen())
			return false;
		else
			return true;
	}
}
