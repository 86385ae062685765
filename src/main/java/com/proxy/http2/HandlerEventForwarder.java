/*
 * Stream event handler that passes each event to the proxy handler, which records the
 * push-promise-disabled reason on it when there is one.
 */
package com.proxy.http2;

import com.xk72.proxy.ProxyEvent;

final class HandlerEventForwarder implements StreamEventHandler {

    private Http2ProxyHandler handler;

    HandlerEventForwarder(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void handleEvent(ProxyEvent event) {
        handler.setPushPromiseAttribute(event);
    }
}
