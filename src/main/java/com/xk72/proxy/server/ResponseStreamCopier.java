/*
 * Response-side twin of the request copier: after each chunk copied to the target it stores the
 * running total as the event's response size and passes the chunk to the router's response-body
 * hook.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class ResponseStreamCopier extends StreamCopier
{
	public ResponseStreamCopier(InputStream source, OutputStream target, AbstractProxyRouter compositeInterceptor, ProxyEvent ev)
	{
		super(source, target);
		this.responseInterceptor = compositeInterceptor;
		this.event = ev;
	}

	private static final Logger logger = Logger.getLogger("com.xk72.proxy.server.ResponseStreamCopier");

	private final AbstractProxyRouter responseInterceptor;
	private final ProxyEvent event;

	@Override
	protected void onBytesCopied(byte[] buff, int count, int total)
	{
		// The size is the running total; the listeners get this chunk's bytes.
		event.setResponseSize(total);
		// Only the first count bytes of buff are this chunk's data.
		responseInterceptor.onResponseBody(event, buff, count);
	}
}
