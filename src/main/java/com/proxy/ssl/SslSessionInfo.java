package com.proxy.ssl;

import java.security.cert.Certificate;

/**
 * Details of an SSL session.
 */
final class SslSessionInfo {

    public String cipherSuite = null;
    public String protocol = null;
    public String alpnProtocol = null;
    public byte sessionId[] = null;
    /**
     * Starts at -1, so a zero duration can be told apart from the initial value.
     */
    public long duration = -1;
    public Certificate[] peerCertificates;

    SslSessionInfo() {
        // nothing to do
    }

}
