package com.xk72.proxy.server;

import com.xk72.proxy.ProtocolHandler;

import org.lanreren.swf.SwfMovie;

public abstract class AbstractMovieHandler implements ProtocolHandler
{
	public SocketProxyServer server;

	public AbstractMovieHandler(SocketProxyServer server)
	{
		this.server = server;
	}

	public AbstractMovieHandler()
	{
	}

	public void processMovie(SwfMovie movie)
	{
		// Parsing is the only processing by default; subclasses override this to do more.
		movie.parse();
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
