/*
 * Holds one client's relay state: a dedicated channel toward the target, which relayToTarget uses
 * to forward the client's datagrams and relayToClient reads for replies. Replies go back out
 * through the server's listening channel to the client address. Both relays stamp lastActivity,
 * which the server's idle cleanup compares against its timeout, and both hand the send to the
 * server's executor when throttling is on.
 */
package com.xk72.proxy.forwarding;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public final class DatagramClientSession {
 	private final DatagramChannel channel;
	private final SocketAddress clientAddress;
	private final SocketAddress targetAddress;
	private long lastActivity;
	private DatagramForwardingProxyServer server;

	public DatagramClientSession(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress clientAddress, SocketAddress target) {
		this.server = server;
		this.channel = channel;
		this.clientAddress = clientAddress;
		this.targetAddress = target;
	}

	/**
	 * Reads one pending reply from this session's channel into the shared buffer, then returns it
	 * from the server's listening channel, so the client sees the reply come from the port it
	 * contacted.
	 */
	public final void relayToClient(ByteBuffer receiveBuffer) throws IOException {
		receiveBuffer.clear();
		channel.receive(receiveBuffer);
		receiveBuffer.flip();

		if (server.throttled) {
			server.submitSend(new DatagramSendTask(server, server.channel, clientAddress, receiveBuffer, false));
		}
		else {
			server.channel.send(receiveBuffer, clientAddress);
		}
		
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Expects the caller to have just received a client datagram into the buffer; flip limits it
	 * to that datagram's bytes before sending.
	 */
	public final void relayToTarget(ByteBuffer receiveBuffer) throws IOException {
		receiveBuffer.flip();

		if (server.throttled) {
			server.submitSend(new DatagramSendTask(server, channel, targetAddress, receiveBuffer, true));
		}
		else {
			channel.send(receiveBuffer, targetAddress);
		}
		
		lastActivity = System.currentTimeMillis();
	}

	public final void close() throws IOException {
		channel.close();
	}

	public final long getLastActivity() {
		return lastActivity;
	}

	public final SocketAddress getClientAddress() {
		return clientAddress;
	}
}
