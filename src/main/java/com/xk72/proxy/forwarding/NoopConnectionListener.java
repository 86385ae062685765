/*
 * Accepts SocketCallback's socket-ready and finished notifications and does nothing with either.
 */
package com.xk72.proxy.forwarding;

import com.proxy.http.SocketCallback;

import java.net.Socket;

final class NoopConnectionListener implements SocketCallback {
    private TcpForwardingProxyServer owner;

	NoopConnectionListener(TcpForwardingProxyServer owner) {
    }

	@Override
	public final void onSocketReady(Socket clientSocket) {
	}

	@Override
	public final void onFinished() {
	}
}
