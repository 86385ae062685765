package com.proxy.ssl;

/**
 * Where SSLHandshakeParser is within the current handshake message: its type byte, the three bytes of its length, or
 * its body.
 */
enum SSLHandshakeParser$State {
    READ_TYPE,
    /**
     * Handshake message lengths are 24 bits, read high byte first.
     */
    READ_LENGTH_HI,
    READ_LENGTH_MID,
    READ_LENGTH_LOW,
    READ_HELLO
}
