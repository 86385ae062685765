package com.xk72.proxy.server;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.io.StreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResponseStreamCopier extends StreamCopier
{
	public ResponseStreamCopier(InputStream source, OutputStream target, CompositeInterceptor compositeInterceptor, ProxyEvent ev)
	{
		super(source, target);
		this.responseInterceptor = compositeInterceptor;
		this.event = ev;
	}

	private static final Logger logger = Logger.getLogger("com.xk72.proxy.server.ResponseStreamCopier");

	private final CompositeInterceptor responseInterceptor;
	private final ProxyEvent event;

	@Override
	protected void onBytesCopied(byte[] buff, int offset, int len)
	{
		// Only the length of this chunk is passed, not a running total.
		event.setResponseSize(len);
		try
		{
			// A ProxyException from an interceptor is logged and the copy goes on, so one failing
			// interceptor never stops the response stream.
			responseInterceptor.interceptResponse(event, buff, offset);
		}
		catch (ProxyException e)
		{
			logger.log(Level.WARNING, e.toString(), e);
		}
	}
}
