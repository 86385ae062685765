package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;

/**
 * Abstraction of a source of events for a Proxy.
 */
public interface EventSource {

    public boolean isBound();
    
    /**
     * Bind to the given port and start serving
     */
    public void bind(int port) throws IOException;

    /**
     * Submit a close request
     */
    public void stop() throws IOException;

    public boolean isRunning();

    /**
     * Reset event source
     */
    public void reset();

    public int getPort();

    /**
     * Add a ProxyListener
     */
    public void addListener(ProxyListener pl);

    /**
     * Remove a ProxyListener
     */
    public void removeListener(ProxyListener pl);

    /**
     * Replaces the listeners with the given source, which passes each event on to its own set
     */
    public void setListeners(ProxyListenerSource source);

    /**
     * Access the proxying options
     */
    public AddressFilter getOptions();

    /**
     * Replaces the options that getOptions returns.
     */
    public void setOptions(AddressFilter options);

    /**
     * Counterpart of detachConnection.
     */
    public void setConnection(Connection cc);

    /**
     * Disconnects the supplied connection from this EventSource
     */
    public void detachConnection(Connection cc);

    /**
     * Fire event start
     */
    public void fireStart(ProxyEvent e);

    /**
     * Called at the time a ProxyEvent representing an HTTP request becomes available
     */
    public void onRequest(ProxyEvent evt) throws ProxyException;

    /**
     * Called once the full URL of the HTTP request is known
     */
    public void onRequestUrl(ProxyEvent evt) throws ProxyException;

    /**
     * Called before an HTTP request is made
     */
    public void beforeRequest(final ProxyEvent evt) throws ProxyAbortException, ProxyDenyException;

    /**
     * Response-side counterpart of beforeRequest; it may throw any ProxyException, not only abort
     * or deny.
     */
    public void afterResponse(final ProxyEvent evt) throws ProxyException;

    /**
     * Called with bytes of the HTTP request body
     */
    public void onRequestBody(ProxyEvent evt, byte[] buffer, int nbytes);

    public void onComplete(ProxyEvent evt);

    /**
     * Called with bytes of the HTTP response body
     */
    public void onResponseBody(ProxyEvent evt, byte[] buffer, int nbytes);

    public void onRedirect(ProxyEvent evt) throws ProxyException;

    public void onCancel(ProxyEvent evt);

    /**
     * Client and server WebSocket messages use separate callbacks, so the direction is known from
     * the method called.
     */
    public void onWebSocketClientMessage(ProxyEvent evt, WebSocketMessage message);

    public void onWebSocketServerMessage(ProxyEvent evt, WebSocketMessage message);

    /**
     * None of these callbacks declare checked exceptions, so an implementation cannot signal a
     * ProxyException from them.
     */
    public void onRequestStart(ProxyEvent evt);

    public void onResponseStart(ProxyEvent evt);

    public void onDataSent(ProxyEvent evt);

    public void onDataReceived(ProxyEvent evt);

    public void onSslProxying(ProxyEvent evt);

    public void onSslConnected(ProxyEvent evt);

    public void onTimeout(ProxyEvent evt);

    public void onClose(ProxyEvent evt);

    public void onFinished(ProxyEvent evt);

}
