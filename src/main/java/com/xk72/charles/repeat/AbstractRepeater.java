/*
 * Replays a recorded Transaction as a new ProxyEvent. execute sends it over a pooled HTTP/1
 * connection, and executeSingle sends it over one stream of a shared HTTP/2 connection. Both
 * create a timestamped event, copy the transaction's request line and headers onto it while firing
 * listener callbacks, and hand it to an HttpForwarder to send. Resets and broken pipes are treated
 * as the end of the exchange and reported as data sent. Other failures stamp an end time, attach
 * the exception and report data received, and every exception is then rethrown to the caller.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.NamedAttribute;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCopier;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpForwarder;
import com.proxy.http.HttpProxyHandler;
import com.proxy.http.HttpUtils;
import com.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.ThrottledProxyRouter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Date;

public abstract class AbstractRepeater {

    /**
     * Subclass hook, run first in initEvent before fireStart, so no listener has seen the event
     * yet; the default does nothing.
     */
    protected void beforeRequest(Transaction transaction, EventSource source, ProxyEvent targetEvent) {
    }

    /**
     * Loops only to resend a request whose kept-alive pooled connection was closed by the server,
     * using a fresh event and connection; every other outcome returns or throws on the first pass.
     */
    protected final ProxyEvent execute(Transaction source, RepeatContext context) throws ProxyException, IOException {
        while (true) {
            ThrottledProxyRouter proxy = context.getProxy();
            ProxyEvent event = createEvent(proxy, context.isRecordOnly());
            try {
                initEvent(event, source, proxy);
                // May block in the host's pool until a slot frees up; reusing an idle connection
                // marks the event kept-alive, which decides whether a server close below is
                // retried.
                ConnectionRequest connection = context.getConnection(event);
                HttpProxyHandler handler = connection.getConnection();
                boolean reusable = false;
                try {
                    InputStream sourceRequestBody = source.getRequestBodyStream();
                    // The forwarder writes into an in-memory stream that is not read back here, so
                    // the ProxyEvent carries the result; the allowed flag comes from the router's
                    // check of host, remote address and protocol.
                    HttpForwarder forwarder = new HttpForwarder(
                        proxy,
                        event,
                        sourceRequestBody != null ? new HttpMessageParser(sourceRequestBody) : null,
                        new ProxyOutputStream(new ByteArrayOutputStream()),
                        handler,
                        proxy.isAllowed(event.getHost(), event.getRemoteAddress(), event.getProtocol()),
                        false
                    );
                    // Only a sendRequest result of 1 lets the connection go back to the pool; any
                    // other value closes it on release.
                    reusable = forwarder.sendRequest() == 1;
                    return event;
                } catch (RemoteServerClosedConnectionException rsc) {
                    // a kept-alive connection closed by the server: retry the request
                    if (!event.isKeptAlive()) {
                        // A connection that was freshly opened for this event is not retried, so
                        // the close propagates as a real failure.
                        throw rsc;
                    }
                } finally {
                    // Runs on every exit, including the retry path, so the slot is returned before
                    // the next pass; after an exception reusable is still false and the connection
                    // is closed.
                    RepeatContext.release(connection, reusable);
                }
            } catch (SocketException se) {
                // A reset ends the event and reports it as sent, while any other socket error is
                // recorded as a failure; in both cases the original exception still propagates.
                try {
                    handleSocketException(proxy, event, se);
                } catch (SocketException rethrow) {
                    recordFailure(proxy, event, rethrow);
                }
                throw se;
            } catch (IOException io) {
                try {
                    handleIOException(proxy, event, io);
                } catch (IOException rethrow) {
                    recordFailure(proxy, event, io);
                }
                throw io;
            } catch (ProxyException pe) {
                recordFailure(proxy, event, pe);
                throw pe;
            }
        }
    }

    /**
     * Has no retry loop; a closed exchange or connection failure goes straight to the same
     * reset-or-record handling as execute.
     */
    protected final ProxyEvent executeSingle(Transaction source, RepeatContext context) throws ProxyException, IOException {
        ThrottledProxyRouter proxy = context.getProxy();
        ProxyEvent event = createEvent(proxy, context.isRecordOnly());
        try {
            initEvent(event, source, proxy);
            Http2Connection h2Connection = context.getHttp2Connection(event);
            RepeatExchange exchange = h2Connection.openExchange(proxy, source);
            try {
                // The stream's connection details are recorded on the event before the forwarder
                // starts writing to its channels.
                exchange.getExchange().updateEvent(event);
                // A request channel is given only when the transaction has a body, and the allowed
                // flag is always false on this path.
                HttpForwarder forwarder = new HttpForwarder(
                    proxy,
                    event,
                    source.hasRequestBody() ? exchange.getRequestChannel() : null,
                    exchange.getOutputStream(),
                    exchange.getExchange(),
                    false,
                    false
                );
                forwarder.sendRequest();
            } finally {
                // Closing in finally frees the HTTP/2 stream even when sending throws.
                exchange.close();
            }
            return event;
        } catch (SocketException se) {
            try {
                handleSocketException(proxy, event, se);
            } catch (SocketException rethrow) {
                recordFailure(proxy, event, rethrow);
            }
            throw se;
        } catch (IOException io) {
            try {
                handleIOException(proxy, event, io);
            } catch (IOException rethrow) {
                recordFailure(proxy, event, io);
            }
            throw io;
        } catch (ProxyException pe) {
            recordFailure(proxy, event, pe);
            throw pe;
        }
    }

    /**
     * Matches on message text only; a null message or any message without either phrase is
     * rethrown so the caller records it as a failure.
     */
    private void handleIOException(EventSource source, ProxyEvent event, IOException io) throws IOException {
        String message = io.getMessage();
        if (message != null && message.indexOf("Connection reset by peer") != -1) {
            markEnd(event);
            source.onDataSent(event);
        } else if (message != null && message.indexOf("Broken pipe") != -1) {
            markEnd(event);
            source.onDataSent(event);
        } else {
            throw io;
        }
    }

    /**
     * Any message containing "Connection reset", including the "by peer" form, counts as a normal
     * end; everything else is rethrown.
     */
    private void handleSocketException(EventSource source, ProxyEvent event, SocketException se) throws SocketException {
        String message = se.getMessage();
        if (message != null && message.indexOf("Connection reset by peer") != -1) {
            markEnd(event);
            source.onDataSent(event);
        } else if (message != null && message.indexOf("Connection reset") != -1) {
            markEnd(event);
            source.onDataSent(event);
        } else {
            throw se;
        }
    }

    /**
     * Events without a start time are not reported; otherwise the end time is set, the exception
     * is attached and listeners get onDataReceived.
     */
    private void recordFailure(EventSource source, ProxyEvent event, Exception e) {
        if (event.getStartTime() == null) {
            return;
        }
        markEnd(event);
        event.setException(e);
        source.onDataReceived(event);
    }

    private static void markEnd(ProxyEvent event) {
        event.setTransactionEndIfUnset(new Date());
    }

    /**
     * In record-only mode the event carries a "Select" NamedAttribute under
     * TransactionCopier.SELECT_ATTRIBUTE_KEY.
     */
    private static ProxyEvent createEvent(EventSource source, boolean recordOnly) {
        ProxyEvent event = new ProxyEvent(source);
        event.setStartTime(new Date());
        if (recordOnly) {
            event.addToListAttribute(TransactionCopier.SELECT_ATTRIBUTE_KEY, new NamedAttribute("Select", Boolean.TRUE));
        }
        return event;
    }

    /**
     * Order matters: the hook and fireStart run on an empty event, and onRequest, onRequestUrl and
     * beforeRequest only run after the request fields are filled. The header is cloned rather than
     * shared, and a null header stays null.
     */
    private void initEvent(ProxyEvent event, Transaction source, EventSource eventSource) throws ProxyException {
        beforeRequest(source, eventSource, event);
        eventSource.fireStart(event);
        event.setMethod(source.getMethod());
        event.setProtocol(source.getProtocol());
        event.setHost(source.getHost());
        event.setPort(source.getPort());
        event.setFile(source.getFile());
        event.setProtocolVersion(source.getProtocolVersion());
        event.setRequestHeader(source.getRequestHeader() != null ? source.getRequestHeader().clone() : null);
        event.setDefaultPort(defaultPort(source));
        eventSource.onRequest(event);
        eventSource.onRequestUrl(event);
        eventSource.beforeRequest(event);
    }

    /**
     * Falls back to -1 when HttpUtils does not support the transaction's protocol.
     */
    private static int defaultPort(Transaction source) {
        try {
            return HttpUtils.defaultPort(source.getProtocol());
        } catch (HttpUtils.UnsupportedProtocolException e) {
            return -1;
        }
    }
}
