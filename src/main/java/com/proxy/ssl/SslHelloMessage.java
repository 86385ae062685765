/*
 * Holds the values passed to the constructor without changing them. Each getter returns the stored
 * reference, so a caller that changes the session id array or the extensions list changes what
 * later callers see. Any field may be null, because the constructor does not check its arguments.
 */
package com.proxy.ssl;

import java.util.List;

/**
 * Protocol version, session id, cipher suite, ALPN protocol and extensions of a hello message.
 */
public final class SslHelloMessage {

    private final SslProtocolVersion version;

    private final byte[] sessionId;

    private final String cipherSuite;

    private final String alpnProtocol;

    private final List<SSLExtension> extensions;

    public SslHelloMessage(final SslProtocolVersion version, final byte[] sessionId, final String cipherSuite, final String alpnProtocol, final List<SSLExtension> extensions) {
        this.version = version;
        this.sessionId = sessionId;
        this.cipherSuite = cipherSuite;
        this.alpnProtocol = alpnProtocol;
        this.extensions = extensions;
    }

    public final SslProtocolVersion getVersion() {
        return version;
    }

    public final byte[] getSessionId() {
        return sessionId;
    }

    public final String getCipherSuite() {
        return cipherSuite;
    }

    public final String getAlpnProtocol() {
        return alpnProtocol;
    }

    public final List<SSLExtension> getExtensions() {
        return extensions;
    }
}
