/*
 * Pairs one stream's input with the output its data goes to.
 */
package com.proxy.http2;

import com.proxy.http2.Http2ProxyHandler$Http2EndPoint.EndPointType;

/**
 * An Http2Stream made of an input and the output its data goes on to.
 */
public final class DuplexStream implements Http2Stream {

    private final Http2InputStream input;
    private final Http2OutputStream output;

    public DuplexStream(Http2InputStream input, Http2OutputStream output) {
        this.input = input;
        this.output = output;
    }

    @Override
    public final Http2InputStream getInput() {
        return input;
    }

    @Override
    public final Http2OutputStream getOutput() {
        return output;
    }

    @Override
    public final void reset(int errorCode, EndPointType source) {
        // The input gets the error code and the end point that caused the reset; the output is
        // reset without them.
        input.resetStream(errorCode, source);
        output.reset();
    }
}
