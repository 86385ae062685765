/*
 * Adapts one accepted client socket to ClientSocketInfo: reads go through an HTTP message parser
 * and writes through a proxy output stream, both buffered over the socket's own streams. Timeouts,
 * addresses and ports come straight from the socket, error responses go to the same output stream,
 * and openStream keeps one ConnectionControl per EventSupplier for the connection's life.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.ConnectionControl;
import com.xk72.proxy.EventSupplier;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy connection over a client socket
 */
public final class SocketProxyConnection implements ClientSocketInfo
{
	/**
	 * Constructor
	 * 
	 * @param socket client socket
	 * @throws IOException on IO error
	 */
	public SocketProxyConnection(Socket socket) throws IOException
	{
		// The socket's streams are wrapped once here, so every caller of getReader and getWriter
		// shares the same buffers and parser state.
		this.socket = socket;
		input = new HttpMessageParser(new BufferedInputStream(socket.getInputStream()));
		output = new ProxyOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * @return underlying socket
	 */
	public Socket getSocket()
	{
		return socket;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTimeout(int timeout) throws SocketException
	{
		// The timeout applies to blocking reads made through the parser; zero means wait forever.
		socket.setSoTimeout(timeout);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTimeout() throws SocketException
	{
		return socket.getSoTimeout();
	}

	@Override
	public String getDescription()
	{
		// No description is given for plain socket connections; callers get null.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpMessageParser getReader()
	{
		return input;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProxyOutputStream getWriter()
	{
		return output;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InetAddress getRemoteAddress()
	{
		return socket.getInetAddress();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRemotePort()
	{
		return socket.getPort();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InetAddress getLocalAddress()
	{
		return socket.getLocalAddress();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		// Closes the socket and with it both its streams; the writer's buffer is not flushed here.
		socket.close();
	}

	@Override
	public void reportError(ProxyEvent ev, int errorCode, String errorMessage, Exception exception, boolean quiet, boolean connectionClose)
	{
		// The error response goes to this client through the shared writer.
		com.xk72.proxy.ErrorResponses.writeErrorResponse(ev, errorCode, errorMessage, exception, output, quiet, connectionClose);
	}

	private final Socket socket;
	private final HttpMessageParser input;
	private final ProxyOutputStream output;
	private final Map<Object, ConnectionControl> connectionCache = new HashMap<Object, ConnectionControl>(1);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConnectionControl openStream(EventSupplier remote)
	{
		// Locking the cache makes a first lookup and its getTarget call atomic, so concurrent
		// callers for the same supplier share one control; a null target is not remembered, since
		// get returns null again and getTarget is called next time.
		synchronized (connectionCache)
		{
			ConnectionControl conn = connectionCache.get(remote);
			if (conn == null)
			{
				conn = remote.getTarget();
				connectionCache.put(remote, conn);
			}
			return conn;
		}
	}
}
