package com.proxy.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * A TLS cipher suite, known by its two-byte code. Suites in the table below are single instances, so they can be
 * compared with ==; codes not in the table get a new instance named after the code.
 */
public final class CipherSuite {

    private static final Map<IntPairKey, CipherSuite> SUITES = new HashMap<IntPairKey, CipherSuite>();

    static {
        // TLS 1.3
        add(0x13, 0x01, "TLS_AES_128_GCM_SHA256");
        add(0x13, 0x02, "TLS_AES_256_GCM_SHA384");
        add(0x13, 0x03, "TLS_CHACHA20_POLY1305_SHA256");
        add(0x13, 0x04, "TLS_AES_128_CCM_SHA256");
        add(0x13, 0x05, "TLS_AES_128_CCM_8_SHA256");
        // ECDHE with ECDSA
        add(0xC0, 0x2B, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        add(0xC0, 0x2C, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        add(0xCC, 0xA9, "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");
        add(0xC0, 0x23, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        add(0xC0, 0x24, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        add(0xC0, 0x09, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        add(0xC0, 0x0A, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        add(0xC0, 0x08, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        // ECDHE with RSA
        add(0xC0, 0x2F, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        add(0xC0, 0x30, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        add(0xCC, 0xA8, "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        add(0xC0, 0x27, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        add(0xC0, 0x28, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        add(0xC0, 0x13, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        add(0xC0, 0x14, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        add(0xC0, 0x12, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        // DHE with RSA
        add(0x00, 0x9E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        add(0x00, 0x9F, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        add(0xCC, 0xAA, "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        add(0x00, 0x67, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        add(0x00, 0x6B, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        add(0x00, 0x33, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        add(0x00, 0x39, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        add(0x00, 0x16, "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        // DHE with DSS
        add(0x00, 0xA2, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        add(0x00, 0xA3, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        add(0x00, 0x40, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        add(0x00, 0x6A, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        add(0x00, 0x32, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        add(0x00, 0x38, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
        add(0x00, 0x13, "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        // RSA key exchange
        add(0x00, 0x9C, "TLS_RSA_WITH_AES_128_GCM_SHA256");
        add(0x00, 0x9D, "TLS_RSA_WITH_AES_256_GCM_SHA384");
        add(0x00, 0x3C, "TLS_RSA_WITH_AES_128_CBC_SHA256");
        add(0x00, 0x3D, "TLS_RSA_WITH_AES_256_CBC_SHA256");
        add(0x00, 0x2F, "TLS_RSA_WITH_AES_128_CBC_SHA");
        add(0x00, 0x35, "TLS_RSA_WITH_AES_256_CBC_SHA");
        add(0x00, 0x0A, "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        add(0x00, 0x05, "TLS_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_SHA");
        // signalling values
        add(0x00, 0xFF, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        add(0x56, 0x00, "TLS_FALLBACK_SCSV");
    }

    /**
     * Enabled ahead of the upstream server's suite when the client offers it, because it works with the RSA
     * certificates the proxy presents to clients.
     */
    public static final CipherSuite PREFERRED_CIPHER = of(0xC0, 0x2F);

    private final String name;

    private final String javaName;

    private CipherSuite(final String name, final String javaName) {
        this.name = name;
        this.javaName = javaName;
    }

    private static void add(final int hi, final int lo, final String name) {
        add(hi, lo, name, name);
    }

    private static void add(final int hi, final int lo, final String name, final String javaName) {
        SUITES.put(new IntPairKey(hi, lo), new CipherSuite(name, javaName));
    }

    /**
     * @param hi the first byte of the code
     * @param lo the second byte of the code
     */
    public static CipherSuite of(final int hi, final int lo) {
        final CipherSuite suite = SUITES.get(new IntPairKey(hi, lo));
        if (suite != null) {
            return suite;
        }
        final String name = String.format("UNKNOWN_0x%02X%02X", hi, lo);
        return new CipherSuite(name, name);
    }

    /** @return the IANA name of the suite */
    public final String getName() {
        return name;
    }

    /** @return the name JSSE lists the suite under; it differs from the IANA name for some older suites */
    public final String getJavaName() {
        return javaName;
    }

    @Override
    public final String toString() {
        return name;
    }
}
