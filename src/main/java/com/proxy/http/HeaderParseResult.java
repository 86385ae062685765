package com.proxy.http;

/**
 * Headers from one parsed block, with whether the connection stays open and whether a body
 * follows. All fields are final.
 */
public final class HeaderParseResult {
    private final HttpFields headers;
    private final boolean keepAlive;
    private final boolean hasBody;

    public HeaderParseResult(HttpFields headers, boolean keepAlive, boolean hasBody) {
        this.headers = headers;
        this.keepAlive = keepAlive;
        this.hasBody = hasBody;
    }

    public final HttpFields getHeaders() {
        return headers;
    }

    public final boolean isKeepAlive() {
        return keepAlive;
    }

    public final boolean hasBody() {
        return hasBody;
    }
}
