/*
 * Adapts one HTTP/2 stream to the ProxyHandler interface, reading from the given Http2InputStream
 * and writing to the given Http2OutputStream. Security, handling and reconnect questions go to a
 * wrapped handler. When an event is updated, the adapter adds connection details: timing and
 * handshake figures copied from the stored event if the connection was reused, SSL info, the
 * stream id and both sides' settings, and then calls any attribute listener. Reconnection is
 * refused, and close marks the adapter unusable before closing both streams.
 */
package com.proxy.http2;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;

public class Http2StreamAdapter implements ProxyHandler {
    private final ProxyHandler delegate;

    private final ProxyEvent event;

    /**
     * Decides whether updateEvent copies connection timings from the stored event or marks the
     * client connection as kept alive.
     */
    private final boolean reused;

    private final Http2InputStream connection;

    private final Http2OutputStream stream;

    private final StreamEventHandler attributeListener;

    /**
     * Volatile so that a close on one thread is seen by canHandle on another.
     */
    private volatile boolean open = true;

    public Http2StreamAdapter(ProxyHandler delegate, ProxyEvent event, boolean reused, Http2InputStream connection, Http2OutputStream stream, StreamEventHandler attributeListener) {
        super();
        this.delegate = delegate;
        this.event = event;
        this.reused = reused;
        this.connection = connection;
        this.stream = stream;
        this.attributeListener = attributeListener;
    }

    /**
     * Closedness is not reported here; close instead clears open, which canHandle checks.
     */
    @Override
    public final boolean isClosed() {
        return false;
    }

    @Override
    public final boolean isSecure() {
        return this.delegate.isSecure();
    }

    public final Http2InputStream getConnection() {
        return this.connection;
    }

    public final Http2OutputStream getStream() {
        return this.stream;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final boolean isReadable() {
        return true;
    }

    @Override
    public final boolean canHandle() {
        return this.open && this.delegate.canHandle();
    }

    /**
     * Push-promise requests never ask for a reconnect; all others defer to the delegate.
     */
    @Override
    public final boolean needsReconnect(ProxyEvent event) {
        Fields requestFields = event.getRequestHeader();
        if (requestFields instanceof Http2Fields && ((Http2Fields) requestFields).isPushPromise()) {
            return false;
        } else {
            return this.delegate.needsReconnect(event);
        }
    }

    @Override
    public final void onEvent(ProxyEvent event) {
        // Always throws a checked IOException without declaring it, since an HTTP/2 stream cannot
        // be re-established.
        throw throwChecked(new IOException("Cannot reconnect an HTTP2 stream"));
    }

    @Override
    public final void updateEvent(ProxyEvent event) {
        // The delegate fills in the event first, so the values set below override anything it
        // wrote.
        this.delegate.updateEvent(event);
        if (this.reused) {
            // For a reused connection, the DNS, connect and SSL durations and the handshake sizes
            // are copied from the stored event, and both kept-alive flags are cleared.
            event.setClientKeptAlive(false);
            event.setKeptAlive(false);
            event.setDnsDuration(this.event.getDnsDuration());
            event.setConnectDuration(this.event.getConnectDuration());
            event.setSslDuration(this.event.getSslDuration());
            event.setClientSslDuration(this.event.getClientSslDuration());
            event.setRequestHandshakeSize(this.event.getRequestHandshakeSize());
            event.setResponseHandshakeSize(this.event.getResponseHandshakeSize());
        } else {
            event.setClientKeptAlive(true);
        }
        event.setSslInfo(this.event);
        this.recordConnectionAttributes(event);
    }

    private void recordConnectionAttributes(ProxyEvent event) {
        event.setConnectionAttribute("Stream Id", String.valueOf(this.stream.getStreamId()));

        final Http2ProxyHandler$Http2EndPoint endPoint = this.stream.getEndPoint();
        event.setConnectionAttribute("Client Settings", describeSettings(endPoint.getLocalSettings()));
        event.setConnectionAttribute("Server Settings", describeSettings(endPoint.getRemoteSettings()));

        if (this.attributeListener != null) {
            this.attributeListener.handleEvent(event);
        }
    }

    /**
     * Expects at least six values, in the order of the labels below; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String describeSettings(int[] settings) {
        StringBuilder sb = new StringBuilder();
        appendSetting(sb, "SETTINGS_HEADER_TABLE_SIZE", settings[0]);
        appendSetting(sb, "SETTINGS_ENABLE_PUSH", settings[1]);
        appendSetting(sb, "SETTINGS_MAX_CONCURRENT_STREAMS", settings[2]);
        appendSetting(sb, "SETTINGS_INITIAL_WINDOW_SIZE", settings[3]);
        appendSetting(sb, "SETTINGS_MAX_FRAME_SIZE", settings[4]);
        appendSetting(sb, "SETTINGS_MAX_HEADER_LIST_SIZE", settings[5]);
        return sb.toString();
    }

    private static StringBuilder appendSetting(StringBuilder sb, String label, int n) {
        sb.append(label).append(" = ");
        // Negative values print as unlimited, e.g. -1 gives "SETTINGS_ENABLE_PUSH = unlimited".
        if (n < 0) {
            sb.append("unlimited");
        } else {
            sb.append(n);
        }
        return sb.append('\n');
    }

    @Override
    public void close() {
        // Cleared before the streams are closed, so canHandle turns false even if a close below
        // throws.
        this.open = false;
        this.connection.close();
        this.stream.close();
    }

    @Override
    public final void reset() {
        // Only half-closes the local side of the input connection; the output stream stays open.
        this.connection.halfCloseLocal();
    }

    @Override
    public final ProxyOutputStream getOutput() {
        return this.stream;
    }

    @Override
    public final HttpMessageParser getInput() {
        return this.connection;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwChecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
