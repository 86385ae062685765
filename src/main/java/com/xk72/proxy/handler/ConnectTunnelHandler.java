/*
 * Tunnels one accepted client socket to a configured remote, recording the exchange as a
 * ProxyEvent with method CONNECT and protocol "socket". handle builds a ConnectionContext around a
 * new Connection, registers it with the server, fills in the event's host and port, then passes
 * runTunnel to proxyRequestWith. runTunnel opens the upstream connection through the callback,
 * relays bytes both ways and closes the handlers. Whatever happens, handle closes the client
 * socket and releases and detaches the connection. snoopClientHello shortens the socket timeout to
 * READ_LIMIT while the superclass looks for a TLS hello, then restores the previous timeout.
 */
package com.xk72.proxy.handler;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http.ConnectRemoteConnection;
import com.proxy.http.ConnectionContext;
import com.proxy.http.HttpMessageInfo;
import com.proxy.http.SocketCallback;
import com.xk72.proxy.server.SocketProxyServer;
import com.proxy.ssl.SslHttpProxyHandler;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tunnels a client socket to a fixed remote address, recorded as a CONNECT event.
 */
public final class ConnectTunnelHandler extends SslHttpProxyHandler {

  private static final int READ_LIMIT = 256;
  private static final Logger log = Logger.getLogger("com.xk72.proxy.tunnel.ForwardingProxyHandler");

  private final String host;
  private final int port;
  private final Route route;
  private final InetAddress remoteAddress;
  private final SocketCallback callback;

  public ConnectTunnelHandler(SocketProxyServer server, Route route, SocketCallback callback, InetAddress remoteAddress, String host, int port) {
    super(server, route);
    this.route = route;
    this.callback = callback;
    this.remoteAddress = remoteAddress;
    this.host = host;
    this.port = port;
  }

  @Override
  public final void handle(ClientSocketInfo client) {
    ConnectionContext context = new ConnectionContext(new Connection(server, null, client, route, null));
    // The client socket serves as the context's remote end, so the tunnel's peer is the accepted
    // client itself.
    context.remote = client;
    context.event = new ProxyEvent(server);
    // The connection is registered before any event setup, so the finally block always has a
    // registered connection to detach.
    server.setConnection(context.connection);
    try {
      context.event.initWithClientConnection(context.connection, client);
      context.event.setStartTime(new Date());
      // Listeners get the start notification before the method, protocol, port and host are set
      // below.
      server.fireStart(context.event);
      context.event.setMethod("CONNECT");
      context.event.setProtocol("socket");
      context.event.setPort(port);
      // The host shown is chosen in order: the configured host, then "localhost" for a loopback
      // remote, then the remote's resolved host name.
      if (host != null) {
        context.event.setHost(host);
      } else if (remoteAddress.isLoopbackAddress()) {
        context.event.setHost("localhost");
      } else {
        // This attribute marks the host as a raw address lookup rather than a name the client
        // supplied.
        context.event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);
        context.event.setHost(remoteAddress.getHostName());
      }
      if (remoteAddress != null) {
        context.event.setRemoteAddress(remoteAddress);
      }
      try {
        // Any exception from the tunnel is recorded on the event and reported through
        // onDataReceived; it is not rethrown.
        proxyRequestWith(context, this::runTunnel);
      } catch (Exception ex) {
        // The end time is set only if the tunnel did not already record one.
        context.event.setTransactionEndIfUnset(new Date());
        context.event.setException(ex);
        server.onDataReceived(context.event);
      }
    } finally {
      // Close failures are ignored so that markUnused and detachConnection below still run.
      try {
        client.close();
      } catch (IOException ex) {
        // ignore close failures
      }
      context.connection.markUnused();
      server.detachConnection(context.connection);
    }
  }

  private Void runTunnel(ConnectionContext context) throws ProxyException, IOException {
    // establish remote connection
    ConnectRemoteConnection remote = connectUpstream(context, callback);
    // When connectUpstream gives no connection, nothing is relayed and no handlers are closed.
    if (remote != null) {
      try {
        relayTunnel(remote, context);
      } finally {
        try {
          // Handlers are closed even when relayTunnel throws, and a close failure is logged but
          // never replaces the relay's exception.
          context.connection.closeHandlers();
        } catch (java.net.SocketException ex) {
          // an already closed socket is not worth a warning
          if (!"Socket is closed".equals(ex.getMessage())) {
            log.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
          }
        } catch (IOException ex) {
          log.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
        }
      }
    }
    // Void lets this method serve as the callback to proxyRequestWith; the result is always null.
    return null;
  }

  @Override
  public final HttpMessageInfo snoopClientHello(ProxyEvent event, ClientSocketInfo socket) throws EOFException, SocketException {
    int originalTimeout = socket.getTimeout();
    try {
      // The restore in finally runs even when snooping throws EOFException or SocketException.
      socket.setTimeout(READ_LIMIT);
      return super.snoopClientHello(event, socket);
    } finally {
      socket.setTimeout(originalTimeout);
    }
  }

}
