/*
 * Runs the client side of an HTTP proxy. handleConnection loops over one client socket and reads
 * each request head. A plain request is forwarded through handleRequest and an HttpForwarder. A
 * CONNECT goes to proxyRequest, which opens the upstream link, peeks at the client's next bytes
 * and then hands off to HTTP/2, a raw byte tunnel, a WebSocket relay or a loop of tunnelled
 * requests. A ConnectionContext carries the Connection, the current ProxyEvent and the client-side
 * ClientSocketInfo; methods replace ctx.event for each new transaction and may replace ctx.remote.
 * The reportError overloads turn failures into client replies and server callbacks, while
 * connection resets count as an ordinary end.
 */
package com.proxy.http;

import com.xk72.amf.AmfConstants;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.Connection.Type;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyHandler;
import com.proxy.http2.Http2ProxyHandler;
import com.proxy.http2.Http2StreamAdapter;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.io.StreamCopier;
import com.xk72.proxy.server.AbstractMovieHandler;
import com.xk72.proxy.server.SocketProxyServer;
import com.proxy.ssl.CertificateSource;
import com.proxy.ssl.SSLInboundTunnel;
import com.proxy.ssl.SslHandshakeSession;
import com.proxy.ssl.SslConnectionHandler;
import com.xk72.proxy.websocket.ExtensionNegotiator;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketRequestCopier;
import com.xk72.proxy.websocket.WebSocketResponseCopier;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Holds no per-connection instance state: each call to handle or handleConnection keeps its
 * connection, event and client in its own ConnectionContext. Only the route and the inherited
 * server are shared between calls.
 */
public class HttpProxyHandler2 extends AbstractMovieHandler implements AmfConstants {
    /**
     * Protocol tokens compared with the client's negotiated description and with the protocol list
     * from the client hello. Only "h2" depends on a server setting, isAcceptEnabled.
     */
    private static String HTTP_1_1_TOKEN = "http/1.1";
    private static String HTTP_2_TOKEN = "h2";

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");
    /**
     * Given to every Connection that handleConnection creates.
     */
    private final Route route;

    /**
     * Attribute key read from the CONNECT event. When the attribute is present,
     * applyTunnelledRequest takes the host from the tunnelled request's Host header instead of
     * keeping the CONNECT target.
     */
    private static String HOST_NAME_IS_RAW_KEY= "HttpProxyHandler.HOST_NAME_IS_RAW";

    public HttpProxyHandler2(SocketProxyServer server, Route route) {
        super(server);
        this.route = route;
    }

    @Override
    public void handle(final ClientSocketInfo client) throws ProxyException {
        handleConnection(client, null, null);
    }

    /**
     * Handles the requests of one client connection.
     *
     * @param parentConnection the parent connection, or null
     * @throws ProxyException
     */
    final public void handleConnection(final ClientSocketInfo client, final ProxyHandler handler, final Connection parentConnection) throws ProxyException {
        // Each client socket gets its own Connection, linked to parentConnection when one is
        // given, wrapped in the context that later steps change.
        final ConnectionContext ctx = new ConnectionContext(new Connection(server, parentConnection, client, route, handler));
        ctx.remote = client;
        // The event exists before any read, so every catch block below has an event to pass to
        // reportError. reportError returns early while that event has no start time.
        ctx.event = new ProxyEvent(this.server);

        // Registers the connection with the server; the outer finally calls detachConnection so
        // the registration is always undone.
        server.setConnection(ctx.connection);
        try {
            ctx.event.initWithClientConnection(ctx.connection, client);

            try {
                // One pass per request on a kept-alive connection. The loop ends when a handler
                // returns false, when a denied request asks for close, or on EOF.
                while (true) {
                    try {
                        // The finally below runs release after this check and after the header
                        // read, however they end.
                        if (ctx.connection.retainIfFinished(true)) {
                            return;
                        }

                        // get the next request (or skip ahead to the tunnel section if CONNECT)
                        readRequestHeaders(ctx.event, client.getReader());
                    } catch (final EOFException ex) {
                        // EOF while waiting for the next request head is the normal end of a
                        // kept-alive connection. Returning skips error reporting, and the outer
                        // finally still closes the client.
                        return;
                    } finally {
                        ctx.connection.release();
                    }

                    // readRequestLine stores the method and protocol version on the event and
                    // returns the request target. For CONNECT that is "host:port"; for a proxied
                    // request it is usually an absolute URL.
                    String url = readRequestLine(ctx.event);

                    final String method = ctx.event.getMethod();
                    if (method.equals("CONNECT")) {
                        // lastIndexOf keeps any colons inside the host, so "[::1]:443" splits into
                        // host "[::1]" and port 443.
                        final int portDivIdx = url.lastIndexOf(':');
                        if (portDivIdx == -1) {
                            throw new ProxyException("CONNECT request didn't include a port: " + url);
                        }
                        final String targetHost = url.substring(0, portDivIdx);
                        final int targetPort = Integer.parseInt(url.substring(portDivIdx + 1));
                        ctx.event.setHost(targetHost);
                        ctx.event.setPort(targetPort);
                        // The default port is set to the target port here; applyHttpsDefaults in
                        // proxyRequest then replaces it with the https default.
                        ctx.event.setDefaultPort(targetPort);

                        ctx.event.setRequestHeaderSize(0);

                        // proxyRequest returns true only after it has written an upstream
                        // negotiation reply to the client. In that case this loop reads another
                        // request on the same socket; otherwise the connection ends.
                        if (!proxyRequest(ctx)) {
                            break;
                        }
                    }
                    else {
                        // normal HTTP request

                        parseRequestUrl(ctx.event, url);

                        // Callback order for a plain request: onRequest, the subclass hook,
                        // onRequestUrl, then beforeRequest. beforeRequest sits inside the try, so
                        // a ProxyDenyException from it or from handleRequest is answered with 403
                        // without ending the connection.
                        server.onRequest(ctx.event);
                        onRequestHeaders(ctx.event);
                        server.onRequestUrl(ctx.event);

                        try {
                            server.beforeRequest(ctx.event);

                            if (!handleRequest(ctx)) {
                                break;
                            }
                        } catch (final ProxyDenyException ex) {
                            // The denied request's body is read and discarded so the next request
                            // head starts at the right byte. drainBody also decides whether the
                            // client asked for close.
                            final boolean close = drainBody(ctx.event.getRequestHeader(), client.getReader());
                            reportError(ctx.event, ctx.remote, ex, 403, "deny", false, close, true);
                            if (close) {
                                // the client asked for the connection to be closed
                                break;
                            }
                        }
                    }

                    // The next request gets a fresh event tied to the same transaction through
                    // initWithTransaction, and is marked as arriving on a kept-alive client
                    // connection.
                    final ProxyEvent oldEvent = ctx.event;
                    ctx.event = new ProxyEvent(this.server);
                    ctx.event.initWithTransaction(ctx.connection, oldEvent);
                    ctx.event.setClientKeptAlive(true);
                }
            } finally {
                try {
                    // Upstream handlers for this connection are closed whichever way the loop
                    // ends. A failure here is only logged, so it does not hide the exception that
                    // ended the loop.
                    ctx.connection.closeHandlers();
                } catch (final IOException ex) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
                }
            }
        } catch (final UnknownHostException ex) {
            // When the event has an external proxy protocol set, the ".externalproxy" variant of
            // the error type is chosen; otherwise the plain one.
            reportError(ctx.event, ctx.remote, ex, ctx.event.getExternalProxyProtocol() != null ? "unknownhost.externalproxy" : "unknownhost");
        } catch (final ConnectException ex) {
            reportError(ctx.event, ctx.remote, ex, ctx.event.getExternalProxyProtocol() != null ? "connect.externalproxy" : "connect");
        } catch (final NoRouteToHostException ex) {
            reportError(ctx.event, ctx.remote, ex, ctx.event.getExternalProxyProtocol() != null ? "connect.externalproxy" : "connect");
        } catch (final ProxyDenyException ex) {
            // A denial outside the loop's own catch is answered with 403. restartTransaction and
            // alwaysAbort are both true, so the event is reported through onSslProxying.
            reportError(ctx.event, ctx.remote, ex, 403, "deny", false, true, true);
        } catch (final ProxyAbortException ex) {
            // Resolves to code 503, no error type, recoverable true and alwaysAbort true. The
            // client gets no reply; the event keeps the exception and goes to onSslProxying.
            reportError(ctx.event, ctx.remote, ex, null, true, true);
        } catch (final ProxyAbortIOException ex) {
            // Same as the abort case above except alwaysAbort is false, so the event goes to
            // onDataReceived.
            reportError(ctx.event, ctx.remote, ex, null, true, false);
        } catch (final RemoteServerClosedConnectionException ex) {
            // The boolean overload marks the error recoverable, so no reply is written and only
            // the event is updated.
            reportError(ctx.event, ctx.remote, ex, true);
        } catch (final ProxyException ex) {
            // Any other ProxyException is not recoverable and gets a 503 reply with no error type.
            reportError(ctx.event, ctx.remote, ex);
        } catch (final SocketException ex) {
            try {
                // handleSocketError absorbs connection resets and rethrows everything else, which
                // is then reported.
                handleSocketError(ctx.event, ex);
            } catch (final SocketException ex2) {
                reportError(ctx.event, ctx.remote, ex2);
            }
        } catch (final IOException ex) {
            try {
                // handleIoError rethrows the same exception it was given, so reporting ex here
                // reports the object that was thrown.
                handleIoError(ctx.event, ex);
            } catch (final IOException ex2) {
                reportError(ctx.event, ctx.remote, ex);
            }
        } finally {
            try {
                // The client socket is closed on every exit; a failure while closing is ignored.
                ctx.remote.close();
            } catch (final IOException ex2) {
            }

            ctx.connection.markUnused();
            this.server.detachConnection(ctx.connection);
        }
    }

    /**
     * Returns whether the connection must close after a denied request and skips that request's
     * body. Close is forced for HTTP versions below 1.1. Otherwise, and only when capture is off,
     * a Proxy-Connection or Connection value of "close" in any case forces it. For example,
     * HTTP/1.1 with "Connection: Close" and capture off gives true.
     */
    private boolean drainBody(final Fields fields, final HttpMessageParser in) throws IOException {
        boolean close = false;
        if (fields instanceof HttpFields && ((HttpFields)fields).getHttpVersion() < 1.1) {
            close = true;
        } else if (!this.server.isCaptureEnabled()) {
            if (fields.getField("Proxy-Connection") != null && fields.getField("Proxy-Connection").equalsIgnoreCase("close")) {
                close = true;
            }

            if (fields.getField("Connection") != null && fields.getField("Connection").equalsIgnoreCase("close")) {
                close = true;
            }
        }

        // A chunked body has no length up front. Its size is set to Long.MAX_VALUE and the loop
        // ends when ChunkedInputStream reports -1.
        boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");

        final long size;
        final InputStream reader;
        if (chunked) {
            size = Long.MAX_VALUE;
            reader = new ChunkedInputStream(in);
        } else {
            size = fields.getLongField("Content-Length");
            // A length of zero or below means there is no body to skip.
            if (size <= 0) {
                return close;
            }
            reader = in;
        }

        final byte[] buf = new byte[1024];
        long bytesRead = 0;
        while (bytesRead < size) {
            // The read never asks past the declared length, so bytes of the next request stay in
            // the parser. A Content-Length of 3000 is read as 1024, 1024 and 952. The cast is
            // within int range because the minimum is at most 1024.
            final int n = reader.read(buf, 0, (int)Math.min(size - bytesRead, buf.length));
            // If the stream ends before the full length, draining stops and the close decision is
            // still returned.
            if (n == -1) {
                break;
            } else {
                bytesRead += n;
            }
        }

        return close;
    }

    /**
     * Shortest form: no error type, giving a 503 reply that is not recoverable.
     */
    private void reportError(final ProxyEvent event, final ClientSocketInfo client, final Exception exception) throws ProxyException {
        reportError(event, client, exception, null);
    }

    private void reportError(final ProxyEvent event, final ClientSocketInfo client, final Exception exception, final String errorType) throws ProxyException {
        reportError(event, client, exception, errorType, false, false);
    }

    /**
     * Passes a null error type, recoverable true and alwaysAbort false to the six-argument form.
     */
    private void reportError(final ProxyEvent event, final ClientSocketInfo client, final Exception exception, final boolean recoverable) throws ProxyException {
        reportError(event, client, exception, null, true, false);
    }

    /**
     * Fixes the reply code at 503 (HTTP_UNAVAILABLE) and restartTransaction at true.
     */
    private void reportError(final ProxyEvent event, final ClientSocketInfo client, final Exception exception, final String errorType, final boolean recoverable, final boolean alwaysAbort) throws ProxyException {
        reportError(event, client, exception, HttpURLConnection.HTTP_UNAVAILABLE, errorType, recoverable, true, alwaysAbort);
    }

    /**
     * Core of the reportError overloads. It stamps the transaction end and may reply to the
     * client. It then stores the exception on the event and reports it either as blocked or as
     * failed.
     */
    private void reportError(final ProxyEvent event, final ClientSocketInfo client, final Exception exception, final int code, final String errorType, final boolean recoverable, final boolean restartTransaction, final boolean alwaysAbort) throws ProxyException {
        if (event.getStartTime() == null) {
            // it's possible that the ProxyEvent hasn't actually started yet. If so, just return.
            return;
        }

        // Only the first end time is kept, because markTransactionEnd sets it only when it is
        // unset.
        markTransactionEnd(event);

        // Precedence is !recoverable && (!CONNECT || (before CONNECTED && capture off)). A failed
        // GET therefore always gets a reply when not recoverable. A failed CONNECT gets one only
        // before the tunnel is connected and only when capture is off.
        if (!recoverable && (!"CONNECT".equals(event.getMethod()) || event.getStatus().before(ProxyEventStatus.CONNECTED) && !this.server.isCaptureEnabled())) {
            // reply to the client unless a CONNECT tunnel is already established

            ProxyEvent responseEvent = null;
            // For a non-CONNECT event that is already past CONNECTED, responseEvent stays null.
            // client.reportError then gets no event, and onComplete and onRedirect are skipped.
            if (event.getStatus().before(ProxyEventStatus.CONNECTED)) {
                responseEvent = event;
            }

            // reply to client
            boolean keepAlive = event.getRequestHeader() != null && event.getRequestHeader().getField("Proxy-Connection") != null;
            // The last argument is true when capture is on or when the request had no
            // Proxy-Connection header with any value.
            client.reportError(responseEvent, code, errorType, exception, restartTransaction, this.server.isCaptureEnabled() || !keepAlive);
            if (responseEvent != null) {
                this.server.onComplete(responseEvent);
                this.server.onRedirect(responseEvent);
            }
        }

        // The exception is stored after the reply, for the onSslProxying or onDataReceived
        // callback that follows.
        event.setException(exception);

        // alwaysAbort reports the event as blocked rather than failed.
        if (alwaysAbort) {
            this.server.onSslProxying(event);
        } else {
            this.server.onDataReceived(event);
        }
    }

    /**
     * Forwards one plain proxied request and returns true only when the connection should stay
     * open for another request. The connection picks a handler for the event. A handler that
     * canHandle is reused as a kept-alive upstream; otherwise onEvent sets it up.
     */
    private boolean handleRequest(final ConnectionContext ctx) throws SocketException, UnknownHostException, IOException, ProxyException {
        ProxyHandler toSocketHandler = ctx.connection.findHandler(ctx.event);
        if (toSocketHandler.canHandle()) {
            ctx.event.setKeptAlive(true);
            toSocketHandler.updateEvent(ctx.event);
        } else {
            // Both branches call onEvent. A ConnectRemoteConnection also gets an empty
            // HttpMessageInfo as its external proxy info.
            if (toSocketHandler instanceof ConnectRemoteConnection) {
                toSocketHandler.onEvent(ctx.event);
                ((ConnectRemoteConnection)toSocketHandler).setExternalProxy(ctx.event, new HttpMessageInfo());
            } else {
                toSocketHandler.onEvent(ctx.event);
            }
        }

        // A WebSocket upgrade takes over the socket for good, so false ends handleConnection's
        // loop.
        if (isWebSocketUpgrade(ctx.event.getRequestHeader())) {
            ctx.connection.initType(Type.WEBSOCKET);
            handleWebSocket(toSocketHandler, ctx);
            return false;
        } else {
            ctx.connection.initType(Type.HTTP_1);

            final String protocolVersion = ctx.event.getProtocolVersion();
            ctx.connection.setProtocolVersion(protocolVersion);

            // True only when capture is enabled and the handler is not an Http2StreamAdapter.
            final boolean useExternalProxy = !(toSocketHandler instanceof Http2StreamAdapter) && this.server.isCaptureEnabled();

            final int result = new HttpForwarder(this.server, ctx.event, ctx.remote, toSocketHandler, toSocketHandler.isReady(), useExternalProxy).sendRequest();
            // sendRequest reports its outcome as an int; only 1 keeps the client connection in the
            // request loop.
            return result == 1;
        }
    }

    /**
     * Connects upstream for a CONNECT event and prepares the client side of the tunnel. It returns
     * the upstream handler, or null when the client closed before its hello or when an error hook
     * swallowed a failure. The handler is found through the connection, connected with onEvent,
     * given the filtered protocol info, and then the client may be wrapped by createSslRemote.
     */
    protected final ConnectRemoteConnection connectUpstream(final ConnectionContext ctx, final SocketCallback socketCallback) throws ProxyException, IOException {

        final ProxyEvent event = ctx.event;
        this.server.onRequest(event);


        ConnectRemoteConnection toSocketHandler = (ConnectRemoteConnection) ctx.connection.findHandler(event);
        toSocketHandler.setExternalEvent(event);

        try {
            toSocketHandler.onEvent(event);
            final Socket socket = toSocketHandler.getSocket();

            // An IOException from connecting or from onSocketReady triggers onFinished before it
            // is rethrown, so the callback always hears one outcome.
            socketCallback.onSocketReady(socket);
        } catch (IOException e) {
            socketCallback.onFinished();
            throw e;
        }

        final HttpMessageInfo info;
        try {
            // The default snoopClientHello returns an empty info without reading. An EOF means the
            // client left before sending anything; the event is reported through onDataSent and
            // null is returned.
            info = snoopClientHello(event, ctx.remote);
        } catch (final EOFException ex) {
            this.server.onDataSent(event);
            return null;
        }

        // Removes unsupported tokens in place, so the list returned by getHeaderLines must allow
        // removal. With accept disabled, ["h2", "http/1.1", "x"] becomes ["http/1.1"].
        final List<String> protocols = info.getHeaderLines();
        if (protocols != null) {
            final Iterator<String> it = protocols.iterator();
            while (it.hasNext()) {
                final String protocol = it.next();
                if (!isSupportedProtocol(protocol)) {
                    it.remove();
                }
            }
        }

        try {
            toSocketHandler.setExternalProxy(event, info);
        } catch (IOException ex) {
            // The base onWriteError always throws. The null return is only reached if an
            // override swallows the error.
            onWriteError(event, ex);
            return null;
        }

        try {
            // createSslRemote may replace ctx.remote. proxyRequest later checks for an
            // SslConnectionHandler and the negotiated description on whatever this returns.
            ctx.remote = createSslRemote(toSocketHandler, event, ctx.remote, ctx.connection);
            return toSocketHandler;
        } catch (IOException ex) {
            onReadError(event, ex);
            return null;
        }
    }

    /**
     *
     * @param ctx current connection
     * @return false to terminate connection.
     * @throws ProxyException
     * @throws IOException
     */
    public boolean proxyRequest(final ConnectionContext ctx) throws ProxyException, IOException {
        // Handles one CONNECT and everything after it on this socket. It connects upstream and
        // peeks at the client. It then chooses HTTP/2, a raw tunnel, or reading plain HTTP
        // requests from inside the tunnel. It returns false in every path except the negotiation
        // reply, so the caller ends the connection.
        ConnectRemoteConnection toSocketHandler;
        final ProxyEvent event = ctx.event;

        // Switches the event to https and drops an explicit default port: a CONNECT to port 443
        // leaves port -1, while 8443 is kept.
        applyHttpsDefaults(event);

        final String originalProtocol = event.getProtocol();
        final int defaultPort = event.getDefaultPort();

        // Captured before any handler runs, so every request read from the tunnel is addressed to
        // the CONNECT target.
        final String originalHost = event.getHost();
        final int originalPort = event.getPort();

        try {
            toSocketHandler = connectUpstream(ctx, new ConnectEstablishedCallback(this, event, ctx));
            if (toSocketHandler == null) {
                return false;
            }
        } catch (final ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            final ProxyOutputStream os = ctx.remote.getWriter();
            os.write(e.getBuffer());
            os.flush();
            return true;
        }

        try {
            // false when the client closed or failed and onReadError absorbed it.
            if (!hasMoreData(event, ctx.remote.getReader())) {
                return false;
            }

            // When the client side negotiated "h2", Http2ProxyHandler takes over the whole
            // connection and this method does not read HTTP/1 heads.
            if (HTTP_2_TOKEN.equals(ctx.remote.getDescription())) { // was h2 negotiated?
                ctx.connection.initType(Type.HTTP_2);
                startHttp2(toSocketHandler, ctx);
                return false;
            }

            final HttpFields rawHeaders = readHeaders(event, ctx.remote.getReader());
            // No request head could be read: the fields came back empty, or an overridden
            // onClientError swallowed the error. The bytes are then relayed as an opaque tunnel,
            // unless the event has already completed or failed.
            if (rawHeaders == null) {
                final ProxyEventStatus status = event.getStatus();
                if (status != ProxyEventStatus.COMPLETE && status != ProxyEventStatus.EXCEPTION) {
                    relayTunnel(toSocketHandler, ctx);
                }
                return false;
            }

            // The CONNECT event is reported before a new event is built for the first request
            // inside the tunnel.
            server.onDataSent(event);

            // successfully read another request from the client, prepare a new event
            final boolean clientUsingSSL = ctx.remote instanceof SslConnectionHandler;
            final String protocol = clientUsingSSL ? "https" : "http";
            // Keeps the CONNECT default port if HttpUtils rejects the protocol.
            int defaultPort2 = defaultPort;
            try {
                defaultPort2 = HttpUtils.defaultPort(protocol);
            } catch (final HttpUtils.UnsupportedProtocolException ex) {
            }

            // The first tunnelled request copies the DNS, connect and SSL timings and the
            // handshake sizes from the CONNECT event. Later requests built in
            // serveTunnelledRequests do not copy them.
            ctx.event = new ProxyEvent(this.server);
            ctx.event.initWithTransaction(ctx.connection, event);
            ctx.event.setProtocol(toWebSocketScheme(protocol, rawHeaders));
            ctx.event.setDefaultPort(defaultPort2);
            ctx.event.setHost(originalHost);
            ctx.event.setPort(originalPort);
            ctx.event.setStartTime(event.getStartTime());
            ctx.event.setDnsDuration(event.getDnsDuration());
            ctx.event.setConnectDuration(event.getConnectDuration());
            ctx.event.setSslDuration(event.getSslDuration());
            ctx.event.setClientSslDuration(event.getClientSslDuration());
            ctx.event.setRequestHandshakeSize(event.getRequestHandshakeSize());
            ctx.event.setResponseHandshakeSize(event.getResponseHandshakeSize());
            ctx.event.setKeptAlive(false);
            ctx.event.setClientKeptAlive(false);
            ctx.event.setSslInfo(event);

            server.fireStart(ctx.event);

            this.applyTunnelledRequest(ctx.event, rawHeaders, event.getAttribute(HOST_NAME_IS_RAW_KEY) != null);

            try {
                // The upstream info negotiated for the CONNECT is copied into openStream's handler
                // setup.
                ProxyHandler toSocketHandler2 = openStream(toSocketHandler.getExternalProxy(), ctx, event);

                if (isWebSocketUpgrade(ctx.event.getRequestHeader())) {
                    ctx.connection.initType(Type.WEBSOCKET);
                    handleWebSocket(toSocketHandler2, ctx);
                    return false;
                } else {
                    // The connection type records whether the tunnel carries decrypted https or
                    // plain http requests.
                    ctx.connection.initType(clientUsingSSL ? Type.HTTPS : Type.HTTP_1);
                    serveTunnelledRequests(event, toSocketHandler, toSocketHandler2, ctx, protocol, defaultPort2, originalHost, originalPort);
                }
            } catch (final ConnectRemoteConnection.ExternalProxyNegotiationException e) {
                final ProxyOutputStream os = ctx.remote.getWriter();
                os.write(e.getBuffer());
                os.flush();
            }
        } finally {
            // Upstream handlers are closed on every exit. A SocketException whose message is
            // exactly "Socket is closed" is not logged; other close failures are.
            try {
                ctx.connection.closeHandlers();
            } catch (final SocketException ex) {
                if (!"Socket is closed".equals(ex.getMessage())) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
                }
            } catch (final IOException ex) {
                LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + ex, ex);
            }
        }
        return false;
    }

    /**
     * Removes, in place, each token that isSupportedProtocol rejects; a null list is left alone.
     */
    private void filterProtocols(List<String> protocols) {
        if (protocols == null) {
            return;
        }

        final Iterator<String> it = protocols.iterator();
        while (it.hasNext()) {
            final String protocol = it.next();
            if (!isSupportedProtocol(protocol)) {
                it.remove();
            }
        }
    }

    private boolean isSupportedProtocol(final String token) {
        // Precedence is (h2 && accept enabled) || http/1.1: "http/1.1" is always accepted, "h2"
        // only while isAcceptEnabled, and any other token never.
        return HTTP_2_TOKEN.equals(token) && server.isAcceptEnabled() || HTTP_1_1_TOKEN.equals(token);
    }

    /**
     * Hook for reading the client's hello. This default reads nothing and returns an empty info,
     * so connectUpstream's EOF branch can only come from an override.
     */
    public HttpMessageInfo snoopClientHello(final ProxyEvent event, final ClientSocketInfo client) throws EOFException, SocketException {
        return new HttpMessageInfo();
    }

    private static boolean usesHttp2(final ClientSocketInfo client) {
        return HTTP_2_TOKEN.equals(client.getDescription());
    }

    /**
     * Builds an Http2ProxyHandler over the current event, connection, client and upstream handler,
     * and starts it with performHandshake. proxyRequest returns false right after this call.
     */
    private void startHttp2(ConnectRemoteConnection ext, ConnectionContext ctx) throws IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP/2 channel to " + ctx.event);
        }
        final Http2ProxyHandler http2 = new Http2ProxyHandler(this.server, this, ctx.event, ctx.connection, ctx.remote, ext);
        http2.performHandshake();
    }

    private static String onReset() {
        return "https";
    }

    public void onWriteError(final ProxyEvent event, final IOException ex) throws IOException {
        throw ex;
    }

    /**
     * Hook that may wrap the client connection, for example to terminate TLS. The default returns
     * the client unchanged.
     */
    public ClientSocketInfo createSslRemote(final ConnectRemoteConnection ext, final ProxyEvent event, final ClientSocketInfo remote, final Connection connection) throws IOException {
        return remote;
    }

    /**
     * A SocketException or EOFException from the client is treated as the client going away: the
     * event is reported through onDataSent and the error is swallowed, so hasMoreData returns
     * false and connectUpstream returns null. Any other IOException is rethrown.
     */
    public void onReadError(final ProxyEvent event, final IOException ex) throws IOException {
        if (ex instanceof SocketException) {
            this.server.onDataSent(event);
        } else if (ex instanceof EOFException) {
            this.server.onDataSent(event);
        } else {
            throw ex;
        }
    }

    /**
     * Default rethrows, so readHeaders returns null on error only when an override swallows the
     * exception.
     */
    public void onClientError(final ProxyEvent event, final IOException ex) throws IOException {
        throw ex;
    }

    /**
     * Peeks at up to 32 bytes and pushes them back with unread, so the next header read sees the
     * full stream. End of stream is turned into an EOFException so that onReadError handles it
     * like a closed socket.
     */
    private boolean hasMoreData(final ProxyEvent event, final HttpMessageParser remoteIn2) throws IOException {
        final byte[] buf = new byte[32];
        try {
            final int n = remoteIn2.read(buf);
            if (n < 0) {
                throw new EOFException();
            }
            remoteIn2.unread(buf, 0, n);
            return true;
        } catch (final IOException ex) {
            onReadError(event, ex);
            return false;
        }
    }

    /**
     * Uses the same setHeadersPending-then-readHeaders pair as the main loop, and treats empty
     * fields as no request.
     */
    private HttpFields readHeaders(final ProxyEvent event, final HttpMessageParser remoteIn2) throws IOException {
        try {
            remoteIn2.setHeadersPending();
            final HttpFields rawHeaders = remoteIn2.readHeaders(true);
            if (rawHeaders.isEmpty()) {
                return null;
            }
            return rawHeaders;
        } catch (final IOException ex) {
            onClientError(event, ex);
            return null;
        }
    }

    /**
     * Turns a request read from inside a CONNECT tunnel into a full event. The target URI is
     * combined with the tunnel's protocol, host and port into an absolute URL, and the event's
     * host, port, file and protocol are taken from the parsed result. It ends with the same hook,
     * onRequestUrl and beforeRequest sequence as a plain request, so a denial surfaces as a
     * ProxyDenyException.
     */
    private void applyTunnelledRequest(final ProxyEvent event, final HttpFields rawHeaders, final boolean useRawURI) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received tunnelled request " + rawHeaders.getFirstLine());
        }

        // remove Proxy-Connection header
        if (rawHeaders.getField("Proxy-Connection") != null) {
            // The header is removed before the fields become the event's request header, and the
            // removal is noted on the event.
            event.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + rawHeaders.getField("Proxy-Connection"));
            rawHeaders.removeField("Proxy-Connection");
        }

        event.setRequestHeader(rawHeaders);
        event.setRequestHeaderSize((int)rawHeaders.getRawSize());

        // read the request line
        String uri = readRequestLine(event);

        // parse request URI
        if (useRawURI) {
            // With the raw-host attribute set, the Host header replaces the CONNECT host and any
            // port is cut off: "example.com:8443" gives "example.com". A missing Host header
            // leaves the host unchanged.
            String host = rawHeaders.getHost();
            if (host != null) {
                if (host.indexOf(':') != -1) {
                    // if there is a port specifier, strip it out, as the port is set separately later
                    host = host.substring(0, host.indexOf(':'));
                }
                event.setHost(host);
            }
        }

        server.onRequest(event);

        // full URL of request
        String protocol = event.getProtocol();
        String fullURL = (protocol != null ? protocol : "http") + "://" + event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : "") + (!uri.startsWith("/") ? "/" : "") + uri;
        URL url;
        try {
            url = UrlUtil.parseURL(fullURL);
        } catch (final MalformedURLException ex) {
            throw new IOException("Malformed HTTP URL \"" + fullURL + "\"");
        }

        // Host and port are taken back from the parsed URL, so they match what the URL parser
        // produced.
        event.setHost(url.getHost());
        event.setPort(url.getPort());
        if (uri.startsWith("/")) {
            event.setFile(url.getFile());
        } else {
            if (url.getFile().length() > 0) {
                event.setFile(url.getFile().substring(1));
            } else {
                event.setFile("");
            }
        }
        // A null protocol stays null instead of becoming the "http" used only to build the URL.
        if (protocol != null) {
            event.setProtocol(url.getProtocol());
        } else {
            event.setProtocol(null);
        }

        // An empty path is stored as "/".
        if (event.getPath().length() == 0) {
            event.setPath("/");
        }

        onRequestHeaders(event);

        server.onRequestUrl(event);
        server.beforeRequest(event);
    }

    /**
     * Same handler choice as handleRequest, but for a request inside a tunnel. A new
     * ConnectRemoteConnection is tied to the outer event and gets its own copy of the tunnel's
     * negotiated info, so the shared info is not changed through it.
     */
    private static ProxyHandler openStream(final HttpMessageInfo httpInfo, final ConnectionContext ctx, final ProxyEvent event) throws ProxyException, IOException {
        ProxyHandler toSocketHandler = ctx.connection.findHandler(ctx.event);
        if (toSocketHandler.canHandle()) {
            toSocketHandler.updateEvent(ctx.event);
        } else {
            if (toSocketHandler instanceof ConnectRemoteConnection) {
                final ConnectRemoteConnection ext = (ConnectRemoteConnection)toSocketHandler;
                ext.setExternalEvent(event);
                ext.onEvent(ctx.event);
                final HttpMessageInfo info = new HttpMessageInfo();
                info.copyFrom(httpInfo);
                ext.setExternalProxy(ctx.event, info);
            } else {
                toSocketHandler.onEvent(ctx.event);
            }
        }

        return toSocketHandler;
    }

    /**
     * Forwards requests read from inside the tunnel until the forwarder returns 2, the client
     * closes or fails, or a WebSocket upgrade takes over. The event parameter is the CONNECT event
     * throughout: each new request event inherits from it, and an SSL failure is recorded on it.
     */
    private void serveTunnelledRequests(final ProxyEvent event, final ConnectRemoteConnection ext, final ProxyHandler toSocketHandler, final ConnectionContext ctx, final String originalProtocol, final int defaultPort, final String originalHost, final int originalPort) throws ProxyException, IOException {
        ProxyHandler toSocketHandler2 = toSocketHandler;
        while (true) {
            final boolean active2 = toSocketHandler2.isReady();
            // A sendRequest result of 2 stops the loop; any other value goes on to read the next
            // request.
            final int sendResult = new HttpForwarder(this.server, ctx.event, ctx.remote, toSocketHandler2, active2, true).sendRequest();
            if (sendResult == 2) {
                break;
            }

            final HttpFields rawHeaders;
            try {
                try {
                    // Uses the same retain/release pair as handleConnection's loop around reading
                    // the next head.
                    if (ctx.connection.retainIfFinished(true)) {
                        break;
                    }
                    final HttpMessageParser remoteIn = ctx.remote.getReader();
                    remoteIn.setHeadersPending();
                    rawHeaders = remoteIn.readHeaders(true);
                } finally {
                    ctx.connection.release();
                }
            } catch (final EOFException ex) {
                // EOF and socket errors between requests end the tunnel quietly.
                break;
            } catch (final SocketException ex) {
                break;
            } catch (final SSLException e) {
                // A TLS failure between requests is stored on the CONNECT event and reported
                // through onDataReceived before the loop ends.
                event.setException(e);
                server.onDataReceived(event);
                break;
            }

            // successfully read another request from the client, prepare a new event

            final ProxyEvent oldEvent2 = event;
            final ProxyEvent event2 = new ProxyEvent(this.server);
            event2.initWithTransaction(ctx.connection, oldEvent2);
            event2.setProtocol(this.toWebSocketScheme(originalProtocol, rawHeaders));
            event2.setDefaultPort(defaultPort);
            event2.setHost(originalHost);
            event2.setPort(originalPort);
            // Each request's start time is the time its head was received.
            event2.setStartTime(new Date(rawHeaders.getReceiveTime()));
            event2.setKeptAlive(true);
            event2.setClientKeptAlive(true);
            // SSL info comes from the previous request's event, because ctx.event is only replaced
            // on the next line.
            event2.setSslInfo(ctx.event);

            ctx.event = event2;

            server.fireStart(ctx.event);

            // The raw-host attribute is read from the CONNECT event for every request.
            this.applyTunnelledRequest(event2, rawHeaders, event.getAttribute(HOST_NAME_IS_RAW_KEY) != null);

            toSocketHandler2 = openStream(ext.getExternalProxy(), ctx, oldEvent2);
            if (isWebSocketUpgrade(ctx.event.getRequestHeader())) {
                handleWebSocket(toSocketHandler2, ctx);
                return;
            }
        }
    }

    /**
     * Relays bytes both ways without parsing HTTP. The connection type is PROXIED when the handler
     * is a CertificateSource with SSL proxying on; otherwise it is OPAQUE_TLS when the external
     * proxy info has a start line, and OPAQUE when it does not. Two copiers run until either stops
     * or the connection finishes. Then the server-to-client error decides whether anything is
     * thrown.
     */
    protected final void relayTunnel(final ConnectRemoteConnection ext, final ConnectionContext ctx) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP tunnel to " + ctx.event);
        }
        final Type type;

        if (ext instanceof CertificateSource && ((CertificateSource)ext).getSslProxied()) {
            type  = Type.PROXIED;
        } else {
            if (ext.getExternalProxy().getStartLine() != null) {
                type = Type.OPAQUE_TLS;
            } else {
                type = Type.OPAQUE;
            }
        }
        ctx.connection.initType(type);

        ctx.event.setTunnel(true);
        server.onRequestUrl(ctx.event);
        server.beforeRequest(ctx.event);

        final HttpMessageParser remoteIn = ctx.remote.getReader();
        final ProxyOutputStream clientOut = ctx.remote.getWriter();
        final ProxyOutputStream serverOut = ext.getOutput();
        final HttpMessageParser serverIn = ext.getInput();

        // One copier per direction, each started before the wait loop so data flows in both
        // directions at once.
        final StreamCopier clientToServer = new SslHandshakeSession(remoteIn, serverOut, this.server, ctx.event);
        final StreamCopier serverToClient = new SSLInboundTunnel(serverIn, clientOut, this.server, ctx.event);
        clientToServer.start();
        serverToClient.start();

        // onComplete is reported as soon as the copiers start, before any tunnelled data is seen.
        this.server.onComplete(ctx.event);

        // Both monitors are held so that wait can be called on each copier. The loop checks every
        // 100 ms per copier until one copier stops or pumpStreams reports the connection finished.
        // Interrupts are ignored.
        synchronized (serverToClient) {
            synchronized (clientToServer) {
                while (serverToClient.isRunning() && clientToServer.isRunning() && !pumpStreams(serverToClient, clientToServer, ctx.connection)) {
                    try {
                        serverToClient.wait(100L);
                    } catch (final InterruptedException e) {
                    }
                    try {
                        clientToServer.wait(100L);
                    } catch (final InterruptedException e) {
                    }
                }
            }
        }

        serverToClient.stop();
        clientToServer.stop();

        // Only the server-to-client error counts. It is thrown when no response bytes were
        // recorded; otherwise it is logged unless the connection is closing or the message is a
        // reset.
        final IOException ioException = serverToClient.getError();
        if (ioException != null) {
            if (ctx.event.getResponseSize() == 0) {
                throw ioException;
            } else if (!ctx.connection.isClosing() && !isConnectionReset(serverToClient.getError())) {
                LOG.log(Level.WARNING, ctx.event + ": " + serverToClient.getError(), serverToClient.getError());
            }
        }

        ctx.event.setReceivingBuffer(null);
        ctx.event.setReceivingBufferLength(0);
        // afterResponse runs with the receiving buffer cleared, then output still buffered for the
        // server is flushed.
        this.server.afterResponse(ctx.event);
        serverOut.flush();

        // The end time is stamped before onRedirect and onDataSent, and the client output is
        // flushed last.
        ctx.event.setEndTime(new Date());
        ctx.event.setReceivingBuffer(null);
        ctx.event.setReceivingBufferLength(0);
        this.server.onRedirect(ctx.event);
        this.server.onDataSent(ctx.event);
        clientOut.flush();
    }

    /**
     * Relays a WebSocket session. The handshake is sent through an HttpForwarder. A reply other
     * than 101 is relayed like a normal response. A 101 is written to the client, after which two
     * frame copiers run with the negotiated extensions until either stops. They are then stopped
     * and given time to settle, and all four streams are closed.
     */
    private void handleWebSocket(final ProxyHandler proxyHandler, final ConnectionContext ctx) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handling WebSocket request to " + ctx.event);
        }

        ctx.event.setWebSocket(true);

        final boolean active = proxyHandler.isReady();
        final HttpForwarder sender = new HttpForwarder(this.server, ctx.event, ctx.remote, proxyHandler, active, true);
        // Assumes the request header is HttpFields.
        final HeaderParseResult result = sender.exchangeRequestHeaders((HttpFields) ctx.event.getRequestHeader());
        // For example a 400 or 403 to the upgrade request goes back to the client unchanged and
        // the session never starts.
        if (result.getHeaders().getResponseStatus() != 101) {
            // handshake was not accepted -> relay response to client normally
            sender.relayResponse((HttpFields) ctx.event.getRequestHeader(), result.getHeaders(), result.isKeepAlive(), result.usesProxyConnection(), false);
            return;
        }

        this.server.onComplete(ctx.event);

        final HttpMessageParser clientInput = ctx.remote.getReader();
        final ProxyOutputStream clientOutput = ctx.remote.getWriter();
        // The 101 headers reach the client only after onComplete has been reported.
        clientOutput.writeHeaders(result.getHeaders(), true);
        clientOutput.flush();

        this.server.onSslConnected(ctx.event);

        final String[] extensionHeaders = result.getHeaders().getFieldValues("Sec-WebSocket-Extensions");
        // Extensions are taken from the server's 101 reply and passed to both copiers.
        final WebSocketExtension[] agreedExtensions = ExtensionNegotiator.parseExtensions(extensionHeaders);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Negotiated WebSocket extensions: " + Arrays.toString(extensionHeaders));
        }

        final OutputStream serverOutput = proxyHandler.getOutput();
        final InputStream serverInput = proxyHandler.getInput();

        final StreamCopier clientToServer = new WebSocketRequestCopier(clientInput, serverOutput, this.server, ctx.event, agreedExtensions);
        final StreamCopier serverToClient = new WebSocketResponseCopier(serverInput, clientOutput, this.server, ctx.event, agreedExtensions);
        clientToServer.start();
        serverToClient.start();

        synchronized (serverToClient) {
            synchronized (clientToServer) {
                while (serverToClient.isRunning() && clientToServer.isRunning() && !pumpStreams(serverToClient, clientToServer, ctx.connection)) {
                    // wait while both copiers are running
                    try {
                        serverToClient.wait(100L);
                    } catch (final InterruptedException e) {
                    }
                    try {
                        clientToServer.wait(100L);
                    } catch (final InterruptedException e) {
                    }
                }
            }
        }

        serverToClient.stop();
        clientToServer.stop();

        // give it 250 ms to wind down each copier or else we close the streams anyway
        serverToClient.waitUntilIdle(250L);
        clientToServer.waitUntilIdle(250L);

        // Each stream is closed in its own try, so one failing close does not skip the others.
        try {clientInput.close();
        } catch (final IOException e) {
        }
        try {serverInput.close();
        } catch (final IOException e) {
        }
        try {serverOutput.close();
        } catch (final IOException e) {
        }
        try {clientOutput.close();
        } catch (final IOException e) {
        }

        // Same rule as relayTunnel: the error is thrown when no response bytes were recorded, and
        // otherwise logged unless the connection is closing or the message is a reset.
        final IOException ioException = serverToClient.getError();
        if (ioException != null) {
            if (ctx.event.getResponseSize() == 0) {
                throw ioException;
            } else if (!ctx.connection.isClosing() && !isConnectionReset(serverToClient.getError())) {
                LOG.log(Level.WARNING, ctx.event + ": " + serverToClient.getError(), serverToClient.getError());
            }
        }

        ctx.event.setEndTime(new Date());
        ctx.event.setReceivingBuffer(null);
        ctx.event.setReceivingBufferLength(0);
        this.server.onRedirect(ctx.event);
        this.server.onDataSent(ctx.event);
    }

    private static boolean isWebSocketUpgrade(final Fields fields) {
        // Compares the Upgrade value ignoring case, so "WebSocket" matches. Null fields or a
        // missing header give false.
        if (fields != null && "websocket".equalsIgnoreCase(fields.getField("Upgrade"))) {
            return true;
        }
        return false;
    }

    /**
     * Sets the event to https with its default port. If the port equals that default, the port is
     * cleared to -1 so URLs omit it. When HttpUtils rejects the protocol, the default port and
     * port are left as they were.
     */
    private void applyHttpsDefaults(final ProxyEvent event) {
        final String protocol = "https";
        event.setProtocol(protocol);

        // work out the default port
        try {
            final int defPort = HttpUtils.defaultPort(protocol);
            event.setDefaultPort(defPort);
            if (defPort == event.getPort()) {
                event.setPort(-1);
            }
        } catch (final HttpUtils.UnsupportedProtocolException e) {
        }
    }

    protected final String toWebSocketScheme(final String protocol, final Fields fields) {
        // For a WebSocket upgrade, "https" gives "wss", "http" gives "ws", any other non-null
        // protocol is kept and null gives "ws". Without an upgrade the protocol is returned
        // unchanged.
        return isWebSocketUpgrade(fields) ? "https".equals(protocol) ? "wss" : "http".equals(protocol) ? "ws" : protocol != null ? protocol : "ws" : protocol;
    }

    /**
     * Returns false while the connection is not finished, so the caller keeps waiting. Once it is
     * finished, it keeps both copiers going until s2 stays inactive. waitUntilIdle returns a time
     * mark, s1 is given up to 250 ms to show activity after it, and the loop stops when s2 has
     * been inactive since that mark. It then returns true.
     */
    private static boolean pumpStreams(final StreamCopier s1, final StreamCopier s2, final Connection connection) {
        // once the connection is finished, keep pumping until one side goes idle

        if (connection.retainIfFinished(false)) {
            while (s1.isRunning() && s2.isRunning()) {
                // wait up to 250 ms for each side; stop once s2 has been idle since its last activity

                long lastActive = s2.waitUntilIdle(250L);
                s1.waitForActivity(250L, lastActive);
                if (s2.isInactiveSince(lastActive)) {
                    break;
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Whether the exception reports a connection reset or a broken pipe.
     */
    private static boolean isConnectionReset(final IOException ex) {
        final String message = ex.getMessage();
        if (message != null) {
            if (message.indexOf("Connection reset by peer") != -1) {
                return true;
            } else if (message.indexOf("Connection reset") != -1) {
                return true;
            } else if (message.indexOf("Broken pipe") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reset or broken pipe ends the transaction as delivered data through onDataSent instead of
     * being reported as an error. Anything else is rethrown to the caller.
     */
    private void handleIoError(final ProxyEvent event, IOException ex) throws IOException {
        if (isConnectionReset(ex)) {
            markTransactionEnd(event);
            this.server.onDataSent(event);
        } else {
            throw ex;
        }
    }

    /**
     * Java picks an overload by static type: this one serves SocketException arguments and does
     * not match "Broken pipe". A broken pipe reaching handleSocketError is therefore rethrown and
     * reported, while the IOException overload would treat it as a reset.
     */
    private static boolean isConnectionReset(final SocketException ex) {
        final String message = ex.getMessage();
        if (message != null && (message.indexOf("Connection reset by peer") != -1 || message.indexOf("Connection reset") != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Handles socket errors the same way handleIoError does, using the narrower reset check above.
     */
    private void handleSocketError(final ProxyEvent event, final SocketException ex) throws SocketException {
        if (isConnectionReset(ex)) {
            markTransactionEnd(event);
            this.server.onDataSent(event);
        } else {
            throw ex;
        }
    }

    private static void markTransactionEnd(final ProxyEvent event) {
        // Keeps the first end time, so later failures on the same event do not move it.
        event.setTransactionEndIfUnset(new Date());
    }

    /**
     * Must run before readRequestLine, which reads the request header set here. The start time is
     * the head's receive time, and fireStart is called before the header is attached to the event.
     */
    private void readRequestHeaders(final ProxyEvent event, final HttpMessageParser clientIn) throws IOException {
        clientIn.setHeadersPending();
        final HttpFields rawHeaders = clientIn.readHeaders(true);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received request " + rawHeaders.getFirstLine());
        }

        event.setStartTime(new Date(rawHeaders.getReceiveTime()));
        this.server.fireStart(event);

        event.setRequestHeader(rawHeaders);
        event.setRequestHeaderSize((int)rawHeaders.getRawSize());
    }

    /**
     * Casts the request header to HttpFields. Parsing errors in the request line surface as
     * HttpFieldsException.
     */
    protected String readRequestLine(final ProxyEvent event) throws HttpFieldsException {
        event.setMethod(((HttpFields) event.getRequestHeader()).getRequestMethod());
        event.setProtocolVersion(((HttpFields) event.getRequestHeader()).getRequestProtocolVersion());
        return ((HttpFields) event.getRequestHeader()).getRequestString();
    }

    protected void parseRequestUrl(final ProxyEvent event, final String uri) throws ProxyException {
        URL url;
        try {
            url = UrlUtil.parseURL(uri);
        } catch (final MalformedURLException e) {
            if (!uri.startsWith("/")) {
                throw new ProxyException("Malformed request URL \"" + uri + "\"");
            } else if (!this.server.isCaptureEnabled() && !this.server.isReuseConnections()) {
                throw new ProxyException("Malformed request URL \"" + uri + "\". Consider enabling Transparent proxying.");
            } else {
                final Fields rawHeaders = (Fields) event.getRequestHeader();
                final String host = rawHeaders.getHost();

                // use the Host header to rebuild the URL
                final String fullURI = toWebSocketScheme("http", rawHeaders) + "://" + host + uri;
                try {
                    url = UrlUtil.parseURL(fullURI);
                } catch (final MalformedURLException e2) {
                    throw new ProxyException("Malformed request URL \"" + fullURI + "\"");
                }
            }
        }

        event.setProtocol(url.getProtocol());
        event.setHost(url.getHost());
        event.setPort(url.getPort());
        event.setFile(url.getFile());
        // The default port comes from the URL's scheme.
        event.setDefaultPort(UrlUtil.getDefaultPort(url));

        if (url.getFile().length() == 0) {
            event.setPath("/");
        }
    }

    /**
     * Allow sub-classes to add behaviour after request headers have been parsed.
     */
    protected void onRequestHeaders(final ProxyEvent event) {
    }
}
