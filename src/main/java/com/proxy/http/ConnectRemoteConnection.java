/*
 * Opens a tunnel through an upstream proxy before traffic flows. process first updates or
 * processes the event, then sends a CONNECT built from a few of the client's headers and reads the
 * reply, with the negotiating flag keeping this from running twice at once. A 200 reply marks the
 * tunnel established, which makes isReady report false. A 407 may be retried with credentials.
 * Other replies are relayed to the client and surface as ExternalProxyNegotiationException
 * carrying the captured bytes, while a reply with no parsable status becomes a plain IOException.
 */
package com.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.AbstractProxyRouter;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A remote connection that first issues a CONNECT through an external proxy to establish a tunnel
 * to the real remote host.
 */
public class ConnectRemoteConnection extends HttpProxyHandler {
  /**
   * Set while negotiateTunnel runs, so a nested process call during negotiation does not start a
   * second CONNECT; reset in a finally block so a failed attempt does not block later ones.
   */
  protected boolean negotiating;
  /**
   * True only after a 200 reply to the CONNECT; cleared at the start of every negotiation.
   */
  private boolean tunnelEstablished;
  /**
   * When set, used in place of the processed event for the CONNECT's headers, the forwarder and
   * the relayed reply.
   */
  private ProxyEvent eventOverride;
  private HttpMessageInfo externalProxy;

  public ConnectRemoteConnection(AbstractProxyRouter config) {
    super(config);
  }

  public final void setExternalEvent(ProxyEvent externalEvent) {
    this.eventOverride = externalEvent;
  }

  public final HttpMessageInfo getExternalProxy() {
    return externalProxy;
  }

  @Override
  @SneakyThrows
  public final void handleEvent(ProxyEvent event) {
    super.handleEvent(event);
    ConnectRemoteConnection instance = this;
    instance.setExternalProxy(event, externalProxy);
  }

  @Override
  @SneakyThrows
  public void process(ProxyEvent event) {
    if (isConfigured()) {
      updateEvent(event);
    } else {
      super.process(event);
    }
    if (!negotiating) {
      negotiating = true;
      try {
        negotiateTunnel(event);
      } finally {
        negotiating = false;
      }
    }
  }

  public void setExternalProxy(ProxyEvent event, HttpMessageInfo externalProxy) throws IOException {
    this.externalProxy = externalProxy;
  }

  /**
   * Return true if the remote host will be reached by issuing a CONNECT.
   */
  protected boolean isConnectRequest(ProxyEvent event) {
    // Mapped events decide by scheme (https or wss only); others decide only by an explicit
    // CONNECT method, compared case-insensitively.
    if (event.isMapped()) {
      return HttpUtils.isHttpsScheme(event.getProtocol());
    } else {
      return event.getMethod().equalsIgnoreCase(HttpConstants.CONNECT);
    }
  }

  @Override
  public final boolean isReady() {
    // Reports not ready once the tunnel is up. negotiateTunnel checks super.isReady instead,
    // because it clears the flag first and must still see the underlying readiness.
    return super.isReady() && !tunnelEstablished;
  }

  private void negotiateTunnel(ProxyEvent event) throws ProxyException, IOException {
    tunnelEstablished = false;
    if (!isConnectRequest(event) || !super.isReady()) {
      return;
    }
    ProxyEvent connectEvent = eventOverride == null ? event : eventOverride;
    // The resolved address's text form, when known, replaces the host name as the CONNECT target
    // and Host value.
    String remoteHost = event.getHost();
    if (event.getRemoteAddress() != null) {
      remoteHost = event.getRemoteAddress().getHostAddress();
    }

    // Start a RemoteExchange on the proxy connection, so that everything sent and received is recorded.
    ByteArrayOutputStream dd = new ByteArrayOutputStream();
    HttpForwarder exchange = new HttpForwarder(connector, connectEvent, null, new ProxyOutputStream(dd), this, true, false);

    // Build the CONNECT request and send it.
    HttpFields connectRequest = buildConnectHeaders(connectEvent);
    // A negative port becomes 443 inside setConnect.
    connectRequest.setConnect(remoteHost, event.getPortOrDefault(), event.getProtocolVersion());
    connectRequest.setHost(remoteHost);
    exchange.sendRequestBody(connectRequest, true, false);

    // Now read the external proxy's response to the CONNECT.
    HttpFields response = exchange.readResponseHeader(true);
    int responseStatusCode = response.getResponseStatus();
    // getResponseStatus yields -1 when the status line cannot be parsed, and that case ends in the
    // plain IOException below.
    if (responseStatusCode == HttpConstants.STATUS_OK) {
      tunnelEstablished = true;
      return;
    } else if (responseStatusCode != -1) {
      HttpFields request = connectRequest;
      boolean doProxyConnection = response.get(HttpConstants.PROXY_CONNECTION) != null;
      boolean isProxyAuth = NtlmProxyAuthenticator.hasAuthorizationHeader(request);
      // 407 from the external proxy: let the exchange retry with proxy credentials.
      if (responseStatusCode == HttpConstants.STATUS_PROXY_AUTH_REQUIRED && !isProxyAuth) {
        boolean doClose;
        // With Proxy-Connection present, any value but keep-alive closes, e.g. Proxy-Connection:
        // close; without it, only Connection: close (either case) closes.
        if (doProxyConnection) {
          doClose = !response.get(HttpConstants.PROXY_CONNECTION).equalsIgnoreCase(HttpConstants.KEEP_ALIVE);
        } else {
          doClose = response.get(HttpConstants.CONNECTION) != null &&
              response.get(HttpConstants.CONNECTION).equalsIgnoreCase(HttpConstants.CLOSE);
        }
        // A true result means the retry has taken over, so this negotiation returns without
        // setting tunnelEstablished.
        if (exchange.retryProxyAuthentication(request, doClose, doProxyConnection, response)) {
          return;
        }
        // Otherwise a response header already stored on the event replaces the 407 that will be
        // relayed.
        if (connectEvent.getResponseHeader() != null) {
          response = (HttpFields) connectEvent.getResponseHeader();
        }
      }
      // The external proxy denied the CONNECT so send back the response to browser without establishing the tunnel.
      connector.onRequestUrl(connectEvent);
      connector.beforeRequest(connectEvent);
      connectEvent.setResponseHeader(response);
      boolean doClose = exchange.relayResponse(request, response, false, doProxyConnection, false);
      if (doClose) {
        close();
      }
      // Thrown even after relaying, so the caller stops processing and receives the bytes
      // collected in dd through the forwarder's output stream.
      throw new ExternalProxyNegotiationException(dd.toByteArray());
    } else {
      throw new IOException("External proxy closed the connection before a response was received");
    }
  }

  /**
   * Copies only these seven headers, each only when present; any other client header is not sent
   * to the external proxy.
   */
  private HttpFields buildConnectHeaders(ProxyEvent event) {
    Fields reqFields = event.getRequestHeader();
    HttpFields connect = new HttpFields();
    copyHeader(reqFields, connect, HttpConstants.HOST);
    copyHeader(reqFields, connect, HttpConstants.USER_AGENT);
    copyHeader(reqFields, connect, HttpConstants.CONNECTION);
    copyHeader(reqFields, connect, HttpConstants.PROXY_CONNECTION);
    copyHeader(reqFields, connect, HttpConstants.PROXY_AUTHORIZATION);
    copyHeader(reqFields, connect, "Pragma");
    copyHeader(reqFields, connect, "Cache-Control");
    return connect;
  }

  private static void copyHeader(Fields source, HttpFields target, String name) {
    String value;
    // Skips when the request has no headers or lacks the named one, so absent headers are never
    // written as empty values.
    if (source != null && (value = source.getField(name)) != null) {
      target.setField(name, value);
    }
  }

  public static class ExternalProxyNegotiationException extends IOException {
    private final byte[] buffer;

    public ExternalProxyNegotiationException(byte[] data) {
      this.buffer = data;
    }

    /**
     * The external proxy's reply, as written for the client.
     */
    public final byte[] getBuffer() {
      return buffer;
    }
  }
}
