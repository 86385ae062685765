package com.proxy.ssl;

import java.util.List;

/**
 * Protocol version, session id, cipher suites, ALPN protocols, extensions and server name (SNI) offered in a client
 * hello message.
 */
public final class ClientHello {

    private final SslProtocolVersion version;

    private final byte[] sessionId;

    private final CipherSuite[] cipherSuites;

    private final List<String> alpnProtocols;

    private final List<SSLExtension> extensions;

    private final String serverName;

    public ClientHello(final SslProtocolVersion version, final byte[] sessionId, final CipherSuite[] cipherSuites, final List<String> alpnProtocols, final List<SSLExtension> extensions, final String serverName) {
        this.version = version;
        this.sessionId = sessionId;
        this.cipherSuites = cipherSuites;
        this.alpnProtocols = alpnProtocols;
        this.extensions = extensions;
        this.serverName = serverName;
    }

    public final SslProtocolVersion getVersion() {
        return version;
    }

    /** @return the session id, or null when the client offered none */
    public final byte[] getSessionId() {
        return sessionId;
    }

    public final CipherSuite[] getCipherSuites() {
        return cipherSuites;
    }

    /** @return the ALPN protocols, or null when the client sent no ALPN extension */
    public final List<String> getAlpnProtocols() {
        return alpnProtocols;
    }

    public final List<SSLExtension> getExtensions() {
        return extensions;
    }

    /** @return the host name from the server_name extension, or null */
    public final String getPath() {
        return serverName;
    }
}
