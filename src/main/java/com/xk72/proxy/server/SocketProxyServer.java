/*
 * Listens on a server socket and dispatches each accepted client to a pooled ConnectionHandler.
 * Binding starts a non-daemon accept thread that runs run(); rebinding swaps in a new socket under
 * the same thread, and stop clears the thread and closes the socket, which ends the loop. The
 * volatile socket and thread fields are how callers signal the accept thread.
 */
package com.xk72.proxy.server;

import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.hosts.HostListProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for proxy servers that listen on a server socket
 */
public abstract class SocketProxyServer extends HostListProxy implements Runnable
{
	public SocketProxyServer()
	{
	}

	static final Logger logger = Logger.getLogger("com.xk72.proxy.server.SocketProxyServer");

	@Override
	public final boolean isBound()
	{
		if (serverSocket != null)
			return true;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void bind(int port) throws IOException
	{
		// An out-of-range port falls back to 0, letting the system choose a free port: bind(70000)
		// binds an ephemeral port, while bind(8888) binds 8888.
		if (port >= 0 && port <= 65535)
			setBindAddress(new InetSocketAddress(port));
		else
			setBindAddress(new InetSocketAddress(0));
	}

	public final void setBindAddress(SocketAddress address) throws IOException
	{
		// The first bind, or one after stop, creates the socket and starts the accept thread;
		// rebinding to the address already bound does nothing.
		if (!isBound())
		{
			serverSocket = createServerSocket(address);
			boundAddress = address;
			serverThread = new Thread(this, getClass().getName());
			serverThread.setPriority(Thread.NORM_PRIORITY);
			serverThread.setDaemon(false);
			serverThread.start();
		}
		else
			// rebind to the new address
			if (!address.equals(boundAddress))
			{
				// The new socket is created before the old one is closed, so a failed bind leaves
				// the old listener working; closing the old one wakes the pending accept, and the
				// loop then picks up the new socket.
				final ServerSocket serverSocket1 = serverSocket;
				this.serverSocket = createServerSocket(address);
				boundAddress = address;
				serverSocket1.close();
			}
	}

	private static ServerSocket createServerSocket(SocketAddress address) throws IOException
	{
		final ServerSocket newSocket = new ServerSocket();
		newSocket.bind(address);
		return newSocket;
	}

	protected abstract RequestHandler createProtocolHandler();

	private static InputStream passThroughInput(InputStream in)
	{
		return in;
	}

	private static OutputStream passThroughOutput(OutputStream out)
	{
		return out;
	}

	protected boolean isAllowed(Socket socket)
	{
		if (proxyContext != null)
			return proxyContext.accepts(socket.getInetAddress());
		return true;
	}

	@Override
	public void run()
	{
		final ExecutorService service = Executors.newCachedThreadPool(new SocketHandlerThreadFactory(this));
		try
		{
			while (serverThread != null)
			{
				// Taking a local copy lets the catch tell whether the failing socket is still the
				// current one.
				final ServerSocket localSocket = serverSocket;
				try
				{
					final Socket socket = localSocket.accept();
					dispatch(service, socket);
				}
				catch (IOException e)
				{
					// errors from a stopped or replaced socket are expected
					if (serverThread != null && localSocket == serverSocket)
						logger.log(Level.WARNING, e.toString(), e);
				}
			}
		}
		finally
		{
			// Shutdown stops new work but lets connections already running finish.
			service.shutdown();
		}
	}

	private void dispatch(ExecutorService service, Socket socket)
	{
		// createProtocolHandler is called once for each accepted socket, on the accept thread.
		final RequestHandler handler = createProtocolHandler();
		service.execute(new ConnectionHandler(this, socket, handler));
	}

	@Override
	public final void stop() throws IOException
	{
		if (serverThread != null)
		{
			// Clearing serverThread before closing the socket means the accept failure that
			// follows is neither logged nor retried.
			serverThread.interrupt();
			serverThread = null;
		}
		if (serverSocket != null)
		{
			serverSocket.close();
			serverSocket = null;
		}
	}

	@Override
	public final boolean isRunning()
	{
		if (serverThread != null)
			return true;
		else
			return false;
	}

	@Override
	public final int getPort()
	{
		// Valid only while bound; after stop serverSocket is null.
		return serverSocket.getLocalPort();
	}

	private InetSocketAddress localSocketAddress()
	{
		return (InetSocketAddress) serverSocket.getLocalSocketAddress();
	}

	public final boolean isCaptureEnabled()
	{
		return captureEnabled;
	}

	public final void setCaptureEnabled(boolean captureEnabled)
	{
		this.captureEnabled = captureEnabled;
	}

	public final boolean isReuseConnections()
	{
		return reuseConnections;
	}

	public final void setReuseConnections(boolean reuseConnections)
	{
		this.reuseConnections = reuseConnections;
	}

	public final boolean isAcceptEnabled()
	{
		return acceptEnabled;
	}

	public void setAcceptEnabled(boolean acceptEnabled)
	{
		this.acceptEnabled = acceptEnabled;
	}

	private boolean captureEnabled;
	private boolean reuseConnections;
	private boolean acceptEnabled = true;

	private volatile ServerSocket serverSocket;
	private volatile Thread serverThread;
	private SocketAddress boundAddress;

	int activeConnections = 0;
}
