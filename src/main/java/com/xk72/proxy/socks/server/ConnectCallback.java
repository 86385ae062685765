/*
 * Turns the tunnel handler's outcome into the SOCKS reply, in the client's protocol version. When
 * the outbound socket is ready it reports that socket's local address and port as success;
 * onFinished writes a refusal.
 */
package com.xk72.proxy.socks.server;

import com.proxy.http.SocketCallback;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

final class ConnectCallback implements SocketCallback {

	private DataOutputStream out;

	private int version;

	private SocksServerHandler server;

	ConnectCallback (SocksServerHandler server, DataOutputStream out, int version) {
		this.server = server;
		this.out = out;
		this.version = version;
	}

	// methods

	@Override
	public final void onFinished() throws IOException {
		SocksServerHandler.writeRefusedReply (out, version);
	}

	@Override
	public final void onSocketReady(Socket socket) throws IOException {
		SocksServerHandler.writeSocks5Reply (out, socket.getLocalAddress(), socket.getLocalPort(), version);
	}

}
