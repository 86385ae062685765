/*
 * Abstract request-handler base holding an optional reference to its socket proxy server; handling
 * is left to subclasses and every static hook here does nothing.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.RequestHandler;

public abstract class AbstractMovieHandler implements RequestHandler
{
	public SocketProxyServer server;

	public AbstractMovieHandler(SocketProxyServer server)
	{
		this.server = server;
	}

	public AbstractMovieHandler()
	{
	}

	public static void OnAttach()
	{
	}

	public static void OnDetach()
	{
	}

	private static void onReset()
	{
	}

	public static void Hooks()
	{
	}

	public static void onClose()
	{
	}
}
