package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Copies TLS details seen in the server's handshake records onto the event, so the event shows
 * what the upstream server negotiated.
 */
final class SslEventHandshakeParser extends SSLHandshakeParser {
  private ProxyEvent event;
  private SSLInboundTunnel handshakeSource;

  SslEventHandshakeParser(SSLInboundTunnel handshakeListener, ProxyEvent event) {
    this.event = event;
  }

  @Override
  protected final void onServerHello(SslHelloMessage serverHello) {
    event.setSslProtocol(serverHello.getVersion().getName());
    event.setSslSessionID(serverHello.getSessionId());
    event.setCipherSuite(serverHello.getCipherSuite());
    event.setAlpnProtocol(serverHello.getAlpnProtocol());
    event.setServerExtensions(serverHello.getExtensions());

    // The event may have no connection; the details are then kept only on the event itself.
    if (event.getConnection() != null) {
      event.getConnection().describe(serverHello.getVersion().getName(), serverHello.getCipherSuite(), serverHello.getAlpnProtocol());
    }
  }

  @Override
  protected final void onCertificates(List<Certificate> certificates) {
    event.setServerCertificates(certificates);
  }

  @Override
  public final void onAlert(byte level, byte description) {
    // do not overwrite an existing alert; only record fatal alerts (level 2) other than close_notify (0)
    if ((event.getSslAlert() == 0) && (level == 2) && (description != 0))
      event.setSslAlert(description);
  }

  @Override
  protected final void onTime(long time) {
    event.setResponseHandshakeSize((int) time);
  }

  @Override
  protected final void onDuration(long duration) {
    // Keeps the longest duration reported. The first report always sets it, because an unset
    // duration is null.
    if ((event.getSslDuration() == null) || (duration > event.getSslDuration())) {
      event.setSslDuration(duration);
    }
  }
}
