/*
 * Runs a proxy with capture switched on, whose handler rebuilds absolute URLs from the Host
 * header. Every outbound socket it opens is kept in a list, and isAllowed refuses any incoming
 * connection whose remote end equals the local end of one of those sockets, meaning the proxy has
 * connected to itself. The list is used from both the accept and connect paths, so it is locked on
 * itself and pruned of closed sockets each time.
 */
package com.xk72.proxy.transparent;

import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ErrorResponses;
import com.xk72.proxy.LocalBindingSocket;
import com.xk72.proxy.RequestHandler;
import com.xk72.proxy.server.SocketProxyServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransparentProxyServer extends SocketProxyServer {

  public static void main(String[] args) throws IOException {

    // The only argument is the port; a non-numeric value makes parseInt throw
    // NumberFormatException.
    if (args.length != 1) {
      System.err.println("Usage: java TransparentProxyServer <port>");
      System.exit(1);
    }

    final int port = Integer.parseInt(args[0]);

    final TransparentProxyServer server = new TransparentProxyServer();
    server.bind(port);

    System.out.println("Started transparent proxy on "+port);

  }
 
  private final List<Socket> outboundSockets = new ArrayList<Socket>();

  public TransparentProxyServer() {
    this.setCaptureEnabled(true);
  }

  /**
   * Callers must hold the outboundSockets lock; the iterator's remove avoids
   * ConcurrentModificationException.
   */
  private void removeClosedOutboundSockets() {
    for (Iterator<Socket> it = this.outboundSockets.iterator(); it.hasNext();) {
      if (it.next().isClosed()) {
        it.remove();
      }
    }
  }


  @Override
  protected final RequestHandler createProtocolHandler() {
    return new TransparentRequestHandler(this, Route.HTTP);
  }

  @Override
  protected final boolean isAllowed(Socket socket) {

    synchronized (outboundSockets) {
  
      removeClosedOutboundSockets();

      for (Socket out : this.outboundSockets) {
        // Example: if an outbound socket is bound locally to port 51000 and a connection arrives
        // from that same address and port, it is refused.
        if (socket.getPort() == out.getLocalPort() &&
            socket.getInetAddress().equals(out.getLocalAddress())) {
  
          try {
            // The 403 is best effort, and a write failure is ignored because the connection is
            // refused anyway.
            ErrorResponses.sendError(HttpURLConnection.HTTP_FORBIDDEN, null, new ReentrantSocketException(), socket.getOutputStream());
          }
          catch (IOException ex) {
          }
          
          return false;
        }
      }
    
    }
    
    return super.isAllowed(socket);

  }

  @Override
  public final LocalBindingSocket openSocket(String protocol, InetAddress localAddress, String remoteHost, int remotePort) throws IOException {

    final LocalBindingSocket socket = super.openSocket(protocol, localAddress, remoteHost, remotePort);

    synchronized (outboundSockets) {
      // Pruning on each add keeps already-closed sockets from piling up.
      removeClosedOutboundSockets();
      this.outboundSockets.add(socket);
    }

    return socket;

  }

}
