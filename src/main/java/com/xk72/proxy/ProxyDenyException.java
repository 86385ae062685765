package com.xk72.proxy;

/**
 * Thrown by a listener to refuse the request: the client is answered with 403 "deny".
 */
public class ProxyDenyException extends ProxyException {

    /**
     * Takes only a message; a deny never carries a cause.
     */
    public ProxyDenyException(String message) {
        super(message);
    }
}
