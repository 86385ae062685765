/*
 * Forwards each event to setPushPromiseAttribute, the same as the ordinary-stream forwarder;
 * createServerStream gives this one to pushed streams.
 */
package com.proxy.http2;

import com.xk72.proxy.ProxyEvent;

final class SettingsEventForwarder implements StreamEventHandler {

    private Http2ProxyHandler handler;

    SettingsEventForwarder(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void handleEvent(ProxyEvent event) {
        handler.setPushPromiseAttribute(event);
    }
}
