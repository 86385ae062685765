package com.proxy.ssl;

import java.io.IOException;

/**
 * Thrown where a handshake record was expected but a record of another content type was read.
 */
final class SSLSnooper$NotHelloRecordException extends IOException {

    SSLSnooper$NotHelloRecordException(final int contentType, final byte[] data) {
        // data must not be null; only its length goes into the message, not its bytes.
        super("Expected a handshake record but read a record of content type " + contentType + " (" + data.length + " bytes)");
    }
}
