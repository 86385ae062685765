package com.xk72.charles.lib;

/**
 * Text together with the bytes it was encoded to.
 */
public interface EncodedText {

    String getText();

    /**
     * The encoded form of getText; the charset used is not part of this interface.
     */
    byte[] getBytes();
}
