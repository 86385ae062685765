/*
 * Describes one client connection to the proxy: its socket timeout, the HTTP message reader and
 * proxy output writer, both endpoint addresses and ports, closing, error reporting, and opening a
 * stream from an event supplier.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

public interface ClientSocketInfo {

    public void setTimeout(int millis) throws SocketException;

    public int getTimeout() throws SocketException;

    public HttpMessageParser getReader();

    public ProxyOutputStream getWriter();

    public InetAddress getRemoteAddress();

    public int getRemotePort();

    public InetAddress getLocalAddress();

    public int getLocalPort();

    public void close() throws IOException;

    public String getDescription();

    /**
     * Takes the same event, status, message key, exception and flags as
     * ErrorResponses.writeErrorResponse.
     */
    public void reportError(ProxyEvent event, int responseStatus, String msgKey, Exception exception, boolean firstErr, boolean closeConn);

    public ConnectionControl openStream(EventSupplier evtSupplier);

}
