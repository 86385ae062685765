package com.proxy.http;

import com.xk72.proxy.ProxyException;

/**
 * The first line of an HTTP message (request or status line) could not be understood.
 */
public class HttpFieldsException extends ProxyException {

    /**
     * Keeps only the message; no cause is attached.
     */
    public HttpFieldsException(String message) {
        super(message);
    }
}
