package com.xk72.proxy;

/**
 * A failure while proxying a transaction. Checked, so callers decide how the client is told.
 */
public class ProxyException extends Exception {

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message is the cause's toString, as in Exception.
     */
    public ProxyException(Throwable cause) {
        super(cause);
    }
}
