/*
 * Copies what a TLS handshake reveals into one Transaction. From the ServerHello it takes the
 * protocol version name, session ID, cipher suite, ALPN protocol and server extensions. It also
 * records the server certificate list and fatal alerts. Each callback writes straight to the
 * transaction given to the constructor, so a listener serves exactly one transaction.
 */
package com.xk72.charles.model;

import com.proxy.ssl.ClientHelloListener;
import com.proxy.ssl.SslHelloMessage;

import java.security.cert.Certificate;
import java.util.List;

final class TransactionSslListener extends ClientHelloListener {
  private Transaction transaction;

  TransactionSslListener(Transaction transaction) {
    super();
    this.transaction = transaction;
  }

  // Only fatal alerts (level 2) with a non-zero description are recorded
  @Override
  public final void onAlert(byte level, byte description) {
    if(level == 2 && description != 0) {
      this.transaction.setSslAlert(description);
    }
  }

  @Override
  protected final void onCertificates(List<Certificate> certificates) {
    this.transaction.setServerCertificates(certificates);
  }

  @Override
  protected final void onServerHello(SslHelloMessage message) {
    this.transaction.setSslProtocol(message.getVersion().getName());
    this.transaction.setSslSessionID(message.getSessionId());
    this.transaction.setCipherSuite(message.getCipherSuite());
    this.transaction.setAlpnProtocol(message.getAlpnProtocol());
    this.transaction.setServerExtensions(message.getExtensions());
  }
}
