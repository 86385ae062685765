/*
 * Presents one HTTP/2 stream to the rest of the proxy as a client socket. The reader and writer
 * are this stream's input and output streams. Addresses, ports and openStream go to the underlying
 * connection's socket info.
 */
package com.proxy.http2;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.ConnectionControl;
import com.xk72.proxy.ErrorResponses;
import com.xk72.proxy.EventSupplier;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.net.InetAddress;

public final class Http2ProxySocket implements ClientSocketInfo {

    private final ClientSocketInfo delegate;

    private final Http2InputStream inputStream;
    private final Http2OutputStream outputStream;

    public Http2ProxySocket(ClientSocketInfo delegate, Http2InputStream inputStream, Http2OutputStream outputStream) {
        this.delegate = delegate;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    @Override
    public final void setTimeout(int timeout) {
        // Do nothing
    }

    @Override
    public final int getTimeout() {
        return 0;
    }

    public final Http2InputStream getInputStream() {
        return inputStream;
    }

    public final Http2OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public final InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public final int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public final InetAddress getRemoteAddress() {
        return delegate.getRemoteAddress();
    }

    @Override
    public final int getRemotePort() {
        return delegate.getRemotePort();
    }

    @Override
    public final void close() {
        // Closes only this stream's two halves. The delegate is left open.
        inputStream.close();
        outputStream.close();
    }

    @Override
    public final String getDescription() {
        // Fixed text, whatever the underlying connection is.
        return "http/1.1";
    }

    @Override
    public final void reportError(ProxyEvent event, int taskId, String message, Exception e, boolean visible, boolean log) {
        // the error answer goes on this stream, as on a socket; closing the socket ends the stream
        ErrorResponses.writeErrorResponse(event, taskId, message, e, outputStream, visible, log);
        // 2 is INTERNAL_ERROR
        inputStream.resetStream(2, null);
    }

    @Override
    public final ConnectionControl openStream(EventSupplier iface) {
        return delegate.openStream(iface);
    }

    @Override
    public final ProxyOutputStream getWriter() {
        return outputStream;
    }

    @Override
    public final HttpMessageParser getReader() {
        return inputStream;
    }

}
