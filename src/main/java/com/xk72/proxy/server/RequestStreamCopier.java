/*
 * Copies a request body from source to target, and after each copied chunk updates the event's
 * request size and passes the chunk to the router's request-body hook.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class RequestStreamCopier extends StreamCopier
{
	public RequestStreamCopier(InputStream source, OutputStream target, AbstractProxyRouter compositeInterceptor, ProxyEvent ev)
	{
		super(source, target);
		this.requestInterceptor = compositeInterceptor;
		this.event = ev;
	}

	private static final Logger logger = Logger.getLogger("com.xk72.proxy.server.RequestStreamCopier");

	private final AbstractProxyRouter requestInterceptor;
	private final ProxyEvent event;

	@Override
	protected void onBytesCopied(byte[] buff, int count, int total)
	{
		// The size is the running total; the listeners get this chunk's bytes.
		event.setRequestSize(total);
		// The router sees every chunk in copy order, bounded by count rather than by the buffer's
		// length.
		requestInterceptor.onRequestBody(event, buff, count);
	}
}
