package com.proxy.ssl;

import java.security.cert.Certificate;

/**
 * Details of an SSL session.
 */
final class SslSessionInfo {

    public String protocol = null;
    public String host = null;
    public String cipher = null;
    public byte sessionId[] = null;
    public long duration = -1;
    public Certificate[] peerCertificates;

    private SslSessionInfo() {
        // nothing to do
    }

}
