package com.proxy.ssl;

/**
 * The SSL/TLS protocol version of a record or hello message, named as JSSE names protocols ("TLSv1.2"), so the name
 * can be given to SSLSocket.setEnabledProtocols.
 */
public final class SslProtocolVersion {

    /**
     * Indexed by minor version: with major 3, position n is the version whose minor byte is n.
     */
    private static final SslProtocolVersion[] VERSIONS = {
        new SslProtocolVersion("SSLv3"),
        new SslProtocolVersion("TLSv1"),
        new SslProtocolVersion("TLSv1.1"),
        new SslProtocolVersion("TLSv1.2"),
        new SslProtocolVersion("TLSv1.3"),
    };

    private final String name;

    private SslProtocolVersion(final String name) {
        this.name = name;
    }

    /**
     * @param major the major version byte (3 for SSLv3 and every TLS version)
     * @param minor the minor version byte (0 for SSLv3, 1 for TLSv1 ... 4 for TLSv1.3)
     */
    public static SslProtocolVersion of(final int major, final int minor) {
        if (major == 3 && minor >= 0 && minor < VERSIONS.length) {
            return VERSIONS[minor];
        }
        // A fresh instance each time, e.g. of(2, 0) gives "Unknown (2.0)"; no equals is defined,
        // so compare names rather than instances.
        return new SslProtocolVersion("Unknown (" + major + "." + minor + ")");
    }

    public final String getName() {
        return name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
