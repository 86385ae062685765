/*
 * Callback that takes a proxy event; every stream adapter is built with one.
 */
package com.proxy.http2;

import com.xk72.proxy.ProxyEvent;

public interface StreamEventHandler {
    void handleEvent(ProxyEvent proxyEvent);
}
