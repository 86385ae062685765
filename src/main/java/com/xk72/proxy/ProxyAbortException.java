package com.xk72.proxy;

/**
 * Thrown by a listener to drop the transaction: the client connection is closed without a
 * response.
 */
public class ProxyAbortException extends ProxyException {

    /**
     * Takes only a message; this exception never carries a cause.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
