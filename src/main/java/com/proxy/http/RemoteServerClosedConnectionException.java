package com.proxy.http;

import java.io.IOException;

/**
 * The server closed the connection before the exchange was complete; on a kept-alive connection
 * the request may be retried on a new one.
 */
public class RemoteServerClosedConnectionException extends IOException {

    /**
     * A subclass of IOException, so catch it before IOException to handle it separately.
     */
    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
