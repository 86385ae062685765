/*
 * Wraps an already connected socket as a Socket whose streams are the given ones, while addresses,
 * ports, timeouts, TCP_NODELAY, shutdown, state queries and close act on the wrapped socket. The
 * Socket superclass itself is never connected, so any Socket method not overridden here runs
 * against that unconnected object, and a newly delegated method needs its own override.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A connected socket whose input and output are replaced by the given streams; everything else
 * goes to the underlying socket. Lets a socket layered on top (such as an SSLSocket) read and
 * write through wrapping streams.
 */
public final class DuplexConnection extends Socket {
	/**
	 * The connected socket that everything but the streams goes to; close on this object closes
	 * it.
	 */
	private final Socket socket;
	private final InputStream input;
	private final OutputStream output;

	public DuplexConnection(Socket socket, InputStream input, OutputStream output) {
		this.socket = socket;
		this.input = input;
		this.output = output;
	}

	/**
	 * Returns the stream given at construction, never the socket's own, so reads go through the
	 * wrapping stream.
	 */
	@Override
	public InputStream getInputStream() {
		return input;
	}

	@Override
	public OutputStream getOutputStream() {
		return output;
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		// Acts on the raw socket, not through the given output stream, so nothing held in that
		// stream is flushed first.
		socket.shutdownOutput();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	@Override
	public synchronized void close() throws IOException {
		// Closes only the wrapped socket; the given streams are not closed by this call.
		socket.close();
	}

	@Override
	public String toString() {
		return "DuplexConnection[" + socket + "]";
	}
}
