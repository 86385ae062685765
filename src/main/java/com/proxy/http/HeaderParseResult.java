package com.proxy.http;

/**
 * Response headers from one exchange, with whether the connection must close and whether the
 * client used Proxy-Connection. All fields are final.
 */
public final class HeaderParseResult {
    private final HttpFields headers;
    private final boolean keepAlive;
    private final boolean proxyConnection;

    public HeaderParseResult(HttpFields headers, boolean keepAlive, boolean proxyConnection) {
        this.headers = headers;
        this.keepAlive = keepAlive;
        this.proxyConnection = proxyConnection;
    }

    public final HttpFields getHeaders() {
        return headers;
    }

    public final boolean isKeepAlive() {
        return keepAlive;
    }

    public final boolean usesProxyConnection() {
        return proxyConnection;
    }
}
