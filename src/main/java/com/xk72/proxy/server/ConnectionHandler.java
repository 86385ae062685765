/*
 * Runs one accepted client socket on a pool thread: it checks the server's address filter, hands a
 * new SocketProxyConnection to the protocol handler, logs any failure and always closes the
 * socket.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.ProxyException;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;

final class ConnectionHandler implements Runnable
{
	ConnectionHandler(SocketProxyServer server, Socket socket, RequestHandler handler)
	{
		this.server = server;
		this.socket = socket;
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		try
		{
			// Counted before the filter check, so rejected sockets are counted too; the finally
			// block undoes it on every path.
			server.activeConnections++;

			if (!server.isAllowed(socket))
				return;

			handler.handle(new SocketProxyConnection(socket));
		}
		catch (Throwable t)
		{
			String message = "SocketProxyServer.run";
			if (t instanceof IOException)
				message += "\t" + t;
			else if (t instanceof ProxyException)
				message += "\t" + t;
			SocketProxyServer.logger.log(Level.SEVERE, message, t);
		}
		finally
		{
			server.activeConnections--;
			try
			{
				if (!socket.isClosed())
					socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private Socket socket;
	private RequestHandler handler;
	private SocketProxyServer server;
}
