/*
 * Fills a shared SslSessionInfo from a completed handshake event, with duration measured from the
 * given start time, and calls notifyAll so that the thread waiting in
 * SslConnectionHandler.performHandshake can go on.
 */
package com.proxy.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

final class HandshakeInfoListener implements HandshakeCompletedListener {
  private SslSessionInfo result;
  private long startTime;
  private SslConnectionHandler handler;

  HandshakeInfoListener(SslConnectionHandler sslConnectionHandler, SslSessionInfo result, long startTime) {
    this.result = result;
    this.startTime = startTime;
  }

  @Override
  public final void handshakeCompleted(HandshakeCompletedEvent event) {
    synchronized (result) {
      result.cipherSuite = event.getCipherSuite();
      result.protocol = event.getSession().getProtocol();
      result.sessionId = event.getSession().getId();
      result.duration = System.currentTimeMillis() - startTime;

      try {
        // Peer certificates stay unset when the client presented none, because the unverified-peer
        // exception is swallowed.
        result.peerCertificates = event.getSession().getPeerCertificates();
      } catch (SSLPeerUnverifiedException sslPeerUnverifiedException) {
      }

      result.notifyAll();
    }
  }
}
