package com.proxy.ssl;

import java.io.Serializable;

/**
 * A TLS extension from a hello message: its type code and its raw data.
 */
public final class SSLExtension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;

    /**
     * Kept as given and returned as is, so holders of the array see each other's changes.
     */
    private final byte[] data;

    public SSLExtension(final int type, final byte[] data) {
        this.type = type;
        this.data = data;
    }

    public final int getType() {
        return type;
    }

    public final byte[] getData() {
        return data;
    }
}
