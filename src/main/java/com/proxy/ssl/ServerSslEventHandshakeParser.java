package com.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Records the upstream server's handshake details (hello, certificates, alerts, timing) on the
 * given event, from the records of the decrypting upstream connection or of a tunnel.
 */
final class ServerSslEventHandshakeParser extends SSLHandshakeParser {
  private ProxyEvent event;

  ServerSslEventHandshakeParser(ProxyEvent event) {
    this.event = event;
  }

  @Override
  protected final void onCertificates(List<Certificate> certificates) {
    event.setServerCertificates(certificates);
  }

  @Override
  protected final void onServerHello(SslHelloMessage serverHello) {
    event.setSslProtocol(serverHello.getVersion().getName());
    event.setSslSessionID(serverHello.getSessionId());
    event.setCipherSuite(serverHello.getCipherSuite());
    event.setAlpnProtocol(serverHello.getAlpnProtocol());
    event.setServerExtensions(serverHello.getExtensions());
    
    // A connection is optional; without one the TLS details live only on the event.
    if (event.getConnection() != null) {
      event.getConnection().describe(serverHello.getVersion().getName(), serverHello.getCipherSuite(), serverHello.getAlpnProtocol());
    }
  }

  @Override
  protected final void onHandshakeSize(long size) {
    event.setResponseHandshakeSize((int) size);
  }

  @Override
  protected final void onDuration(long duration) {
    // Only a longer duration replaces the stored one. A null value means nothing was recorded yet,
    // so the first report is always kept.
    if ((event.getSslDuration() == null) || (duration > event.getSslDuration())) {
      event.setSslDuration(duration);
    }
  }

  @Override
  public final void onAlert(byte level, byte description) {
    // do not overwrite an existing alert; only record fatal alerts (level 2) other than close_notify (0)
    if ((event.getSslAlert() == 0) && (level == 2) && (description != 0))
      event.setSslAlert(description);
  }
}
