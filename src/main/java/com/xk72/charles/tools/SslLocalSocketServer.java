/*
 * Local file server that wraps each accepted plain socket in a server-side TLS socket before
 * handing it to the parent's serveFile, so the file is served over TLS. A TLS context for the name
 * localhost is created anew for every connection.
 */
package com.xk72.charles.tools;

import com.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class SslLocalSocketServer extends MapLocalServer {
    public SslLocalSocketServer(File file) throws IOException {
        super(file);
    }

    @Override
    protected final void serveFile(Socket socket) throws IOException {
        SSLContext sslContext = SSLContextFactory.createContext("localhost");
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        // The final true closes the underlying plain socket when the TLS socket is closed.
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, "localhost", socket.getLocalPort(), true);
        sslSocket.setNeedClientAuth(false);
        // Server mode makes this side present the certificate, and clients are not asked for one.
        sslSocket.setUseClientMode(false);

        super.serveFile(sslSocket);
    }
}
