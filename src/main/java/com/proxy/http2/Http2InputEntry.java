/*
 * Holds one header block and its end-of-stream flag, queued by Http2InputStream for readHeaders to
 * hand out in arrival order.
 */
package com.proxy.http2;

public final class Http2InputEntry {

    private final Http2Fields fields;
    private final boolean endStream;

    public Http2InputEntry(Http2Fields fields, boolean endStream) {
        this.fields = fields;
        this.endStream = endStream;
    }

    public final Http2Fields getFields() {
        return fields;
    }

    public final boolean isEndStream() {
        return endStream;
    }

}
