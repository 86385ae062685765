/*
 * Keeps a recorded Transaction in step with the ProxyEvent the proxy reports on. Each stage method
 * copies the event's fields with copy, then notifies the transaction's ModelListeners through
 * fireChanged, or through the throttled fireProgress for body chunks. Body bytes go into the
 * transaction's own TransactionBody buffers, which are created on the first chunk under the
 * transaction's lock and finished by copyRequest, copyResponse or copyComplete. copyRequestHeader
 * and copyRequest also move the transaction within its Session when its URL changed. The
 * transaction's lastUpdateMillis is shared state: fireChanged sets it and fireProgress reads it.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.List;

/**
 * Copies the state of a proxy event into the transaction that records it, step by step as the
 * proxy reports progress. Each step tells the transaction's listeners that it changed; while a
 * body streams in they are told at most every UPDATE_INTERVAL_MILLIS.
 */
public final class TransactionCopier {

    /**
     * Event list attribute of NamedAttributes that become properties of the recorded transaction.
     */
    public static final String SELECT_ATTRIBUTE_KEY = "com.xk72.charles.model.TransactionCopier.ATTRIBUTES";

    /**
     * With 250 ms, a body arriving in many chunks gives about four change notices a second at
     * most; chunks inside the interval are shown by a later notice, such as the one copyRequest,
     * copyResponse or copyComplete sends.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 250L;

    /**
     * Every member is static, and the private constructor keeps instances from being made.
     */
    private TransactionCopier() {
    }

    /**
     * Fills a new transaction before it is added to the model, including the properties the event
     * asks for (such as "Select", so that a view selects it when it appears).
     */
    public static void initialize(Transaction transaction, ProxyEvent event) {
        // The event's fields are copied first, so the properties below are put on a transaction
        // that already carries its URL and headers.
        copy(transaction, event);
        // When the event carries no such list, no properties are set.
        List<?> attributes = event.getListAttribute(SELECT_ATTRIBUTE_KEY);
        if (attributes != null) {
            for (Object attribute : attributes) {
                // Each element is cast to NamedAttribute, so any other object in the list throws
                // ClassCastException here.
                NamedAttribute namedAttribute = (NamedAttribute) attribute;
                transaction.putProperty(namedAttribute.getName(), namedAttribute.getValue());
            }
        }
    }

    /**
     * Copies everything but the bodies.
     */
    public static void copy(Transaction transaction, ProxyEvent event) {
        // copy sends no notice itself: each public stage method calls fireChanged after it, and
        // initialize runs before the transaction is in the model.
        transaction.setStatus(event.getStatus());
        // The returned flag is dropped here; only copyAndRelocate uses it to decide on a move.
        copyLocation(transaction, event);

        // Every timing is overwritten with the event's current value, so each stage leaves the
        // latest times the proxy reported.
        transaction.setStartTime(event.getStartTime());
        transaction.setRequestBeginTime(event.getRequestBeginTime());
        transaction.setRequestCompleteTime(event.getRequestCompleteTime());
        transaction.setResponseBeginTime(event.getResponseBeginTime());
        transaction.setEndTime(event.getEndTime());
        transaction.setDnsDuration(event.getDnsDuration());
        transaction.setConnectDuration(event.getConnectDuration());
        transaction.setSslDuration(event.getSslDuration());

        transaction.setClientAddress(event.getClientAddress());
        transaction.setClientPort(event.getClientPort());
        transaction.setClientLocalPort(event.getClientLocalPort());
        transaction.setRemoteAddress(event.getRemoteAddress());
        transaction.setRemoteLocalPort(event.getRemoteLocalPort());

        // Headers are taken as the event holds them now; the next stage's copy replaces them
        // again.
        transaction.setRequestHeader(event.getRequestHeader());
        transaction.setRequestHeaderSize(event.getRequestHeaderSize());
        transaction.setRequestHandshakeSize(event.getRequestHandshakeSize());
        transaction.setRequestSize(event.getRequestSize());
        transaction.setRequestBodyDecoded(event.isRequestBodyDecoded());
        transaction.setResponseHeader(event.getResponseHeader());
        transaction.setResponseHeaderSize(event.getResponseHeaderSize());
        transaction.setResponseHandshakeSize(event.getResponseHandshakeSize());
        transaction.setResponseSize(event.getResponseSize());
        transaction.setResponseBodyDecoded(event.isResponseBodyDecoded());

        transaction.setException(event.getException());
        transaction.setKeptAlive(event.isKeptAlive());
        transaction.setClientKeptAlive(event.isClientKeptAlive());
        transaction.setTunnel(event.isTunnel());
        // The flag is only ever set to TRUE here and never cleared, so once an event reports a
        // WebSocket, the transaction keeps the flag even if a later event does not.
        if (event.isWebSocket()) {
            transaction.setWebSocket(Boolean.TRUE);
        }

        copySslInfo(transaction, event);

        transaction.setConnectionAttributes(event.getConnectionAttributes());
        transaction.setTags(event.getTags());
        // Notes are joined with newlines through StringBuilder.append(Object), so the notes "a"
        // and "b" give "a\nb".
        List<?> notes = event.getListAttribute(ProxyEvent.NOTES_ATTRIBUTE);
        // Without a notes list, the transaction's notes stay as they were.
        if (notes != null) {
            StringBuilder text = new StringBuilder();
            for (Object note : notes) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(note);
            }
            // The joined text replaces earlier notes, so each copy writes the whole list the event
            // carries.
            transaction.setNotes(text.toString());
        }
    }

    /**
     * Returns true when the URL differs from the one the transaction had.
     */
    private static boolean copyLocation(Transaction transaction, ProxyEvent event) {
        // toString is taken before the setters and compared after them; a change to a field the
        // string does not include does not count as a move.
        String before = transaction.toString();
        transaction.setMethod(event.getMethod());
        transaction.setProtocol(event.getProtocol());
        transaction.setHost(event.getHost());
        transaction.setPort(event.getPort());
        // The port as given and the port with the protocol's default filled in are kept apart,
        // since Session's Host nodes use both.
        transaction.setActualPort(event.getPortOrDefault());
        transaction.setFile(event.getFile());
        transaction.setProtocolVersion(event.getProtocolVersion());
        // Equal strings give false, so copying an event whose URL is unchanged never moves the
        // node.
        return !before.equals(transaction.toString());
    }

    /**
     * Copies the negotiated and proposed cipher suites, session IDs, protocols, certificates,
     * extensions and alert for both the server and client sides.
     */
    private static void copySslInfo(Transaction transaction, ProxyEvent event) {
        transaction.setCipherSuite(event.getCipherSuite());
        transaction.setClientCipherSuite(event.getClientCipherSuite());
        transaction.setProposedCipherSuites(event.getProposedCipherSuites());
        transaction.setClientProposedCipherSuites(event.getClientProposedCipherSuites());
        transaction.setSslSessionID(event.getSslSessionID());
        transaction.setClientSslSessionID(event.getClientSslSessionID());
        transaction.setProposedSslSessionID(event.getProposedSslSessionID());
        transaction.setClientProposedSslSessionID(event.getClientProposedSslSessionID());
        transaction.setSslProtocol(event.getSslProtocol());
        transaction.setProposedSslProtocol(event.getProposedSslProtocol());
        transaction.setClientSslProtocol(event.getClientSslProtocol());
        transaction.setClientProposedSslProtocol(event.getClientProposedSslProtocol());
        transaction.setAlpnProtocol(event.getAlpnProtocol());
        transaction.setProposedAlpnProtocols(event.getProposedAlpnProtocols());
        transaction.setClientProposedAlpnProtocols(event.getClientProposedAlpnProtocols());
        transaction.setServerCertificates(event.getServerCertificates());
        transaction.setClientCertificates(event.getClientCertificates());
        transaction.setServerExtensions(event.getServerExtensions());
        transaction.setClientExtensions(event.getClientExtensions());
        transaction.setProposedExtensions(event.getProposedExtensions());
        transaction.setClientProposedExtensions(event.getClientProposedExtensions());
        transaction.setSslAlert(event.getSslAlert());
    }

    /**
     * Copies the event and, when a tool has changed its URL, moves the transaction to the Host and
     * Path of the new URL.
     */
    private static void copyAndRelocate(Transaction transaction, ProxyEvent event) {
        // copyLocation must run before copy, because copy sets the same location fields and would
        // leave no difference to detect.
        boolean moved = copyLocation(transaction, event);
        copy(transaction, event);
        // A transaction not yet in the model has no parent and is only copied, not moved.
        ModelNode parent = transaction.getParent();
        if (moved && parent != null) {
            ModelNode session = parent;
            // Walks up through the Path and Host nodes to the Session root; a node attached to no
            // session stays where it is.
            while (session != null && !(session instanceof Session)) {
                session = session.getParent();
            }
            if (session != null) {
                // The transaction is taken off its old parent before addTransaction places it
                // under the Host and Path for the new URL, creating them as needed.
                parent.removeChild(transaction);
                ((Session) session).addTransaction(transaction);
            }
        }
        // The notice is sent whether or not the transaction moved.
        fireChanged(transaction);
    }

    /**
     * The header stage can carry a URL changed by a tool, so it relocates.
     */
    public static void copyRequestHeader(Transaction transaction, ProxyEvent event) {
        copyAndRelocate(transaction, event);
    }

    /**
     * Resolving, connecting and connected only copy and notify.
     */
    public static void copyResolving(Transaction transaction, ProxyEvent event) {
        copy(transaction, event);
        fireChanged(transaction);
    }

    public static void copyConnecting(Transaction transaction, ProxyEvent event) {
        copy(transaction, event);
        fireChanged(transaction);
    }

    public static void copyConnected(Transaction transaction, ProxyEvent event) {
        copy(transaction, event);
        fireChanged(transaction);
    }

    /**
     * The buffer is created under the transaction's lock, so two chunk writers, or a finishing
     * call, cannot make two buffers or see a half-set field.
     */
    public static void copyRequestBody(Transaction transaction, ProxyEvent event, byte[] data, int length) {
        synchronized (transaction) {
            if (transaction.requestBodyBuffer == null) {
                transaction.requestBodyBuffer = new TransactionBody();
            }
            transaction.requestBodyBuffer.write(data, length);
        }
        transaction.requestFlow.recordObservation(System.currentTimeMillis(), length);
        // Only the size and status are copied per chunk; the other fields wait for the next full
        // copy.
        transaction.setRequestSize(event.getRequestSize());
        transaction.setStatus(event.getStatus());
        // After a notice at 0 ms, chunks at 100 and 300 ms give just one notice, at 300 ms,
        // because 300 >= 250.
        fireProgress(transaction);
    }

    /**
     * The body is finished before the copy, so the buffer is closed when listeners hear the
     * request is complete; a request without a body has no buffer.
     */
    public static void copyRequest(Transaction transaction, ProxyEvent event) {
        synchronized (transaction) {
            if (transaction.requestBodyBuffer != null) {
                transaction.requestBodyBuffer.finishWriting();
            }
        }
        // Like copyRequestHeader, this moves the transaction if the URL changed since the last
        // copy.
        copyAndRelocate(transaction, event);
    }

    /**
     * The response stages only copy and notify; none of them relocates.
     */
    public static void copyResponseHeader(Transaction transaction, ProxyEvent event) {
        copy(transaction, event);
        fireChanged(transaction);
    }

    /**
     * A null transaction (the event was cancelled, or there is no session) is ignored.
     */
    public static void copyResponseBody(Transaction transaction, ProxyEvent event, byte[] data, int length) {
        // Of the stage methods, only this one checks for a null transaction.
        if (transaction == null) {
            return;
        }
        synchronized (transaction) {
            if (transaction.responseBodyBuffer == null) {
                transaction.responseBodyBuffer = new TransactionBody();
            }
            transaction.responseBodyBuffer.write(data, length);
        }
        transaction.responseFlow.recordObservation(System.currentTimeMillis(), length);
        transaction.setResponseSize(event.getResponseSize());
        transaction.setStatus(event.getStatus());
        fireProgress(transaction);
    }

    /**
     * The response buffer is finished before the copy and the notice, as in copyRequest.
     */
    public static void copyResponse(Transaction transaction, ProxyEvent event) {
        synchronized (transaction) {
            if (transaction.responseBodyBuffer != null) {
                transaction.responseBodyBuffer.finishWriting();
            }
        }
        copy(transaction, event);
        fireChanged(transaction);
    }

    /**
     * Ends the recording: bodies are closed and the connection is let go.
     */
    public static void copyComplete(Transaction transaction, ProxyEvent event) {
        // Both buffers are finished in one locked block, again even if copyRequest or copyResponse
        // already finished them.
        synchronized (transaction) {
            if (transaction.requestBodyBuffer != null) {
                transaction.requestBodyBuffer.finishWriting();
            }
            if (transaction.responseBodyBuffer != null) {
                transaction.responseBodyBuffer.finishWriting();
            }
        }
        copy(transaction, event);
        // The channel is cleared after the last copy and before the final notice.
        transaction.clearChannel();
        fireChanged(transaction);
    }

    public static void webSocketEstablished(Transaction transaction, ProxyEvent event) {
        copy(transaction, event);
        // The flag is set even when the event itself does not report a WebSocket.
        transaction.setWebSocket(Boolean.TRUE);
        fireChanged(transaction);
    }

    /**
     * No event comes with a message, so nothing else is copied and no change notice is sent; only
     * the message list and the flow grow.
     */
    public static void copyRequestWebSocketMessage(Transaction transaction, WebSocketMessage message) {
        transaction.addClientWebSocketMessage(message);
        transaction.requestFlow.recordObservation(observationTime(message), contentLength(message));
    }

    public static void copyResponseWebSocketMessage(Transaction transaction, WebSocketMessage message) {
        transaction.addServerWebSocketMessage(message);
        transaction.responseFlow.recordObservation(observationTime(message), contentLength(message));
    }

    public static void copyRequestParsingAborted(Transaction transaction, ProxyEvent event) {
        // The note goes into the event itself before the copy, so it joins the notes text now and
        // in every later copy of that event.
        event.addToListAttribute(ProxyEvent.NOTES_ATTRIBUTE, "WebSocket message parsing aborted for messages from the client");
        copy(transaction, event);
        fireChanged(transaction);
    }

    public static void copyResponseParsingAborted(Transaction transaction, ProxyEvent event) {
        event.addToListAttribute(ProxyEvent.NOTES_ATTRIBUTE, "WebSocket message parsing aborted for messages from the server");
        copy(transaction, event);
        fireChanged(transaction);
    }

    /**
     * A message that started at 1000 ms is recorded at 1000; one without a start time is recorded
     * at the current time.
     */
    private static long observationTime(WebSocketMessage message) {
        return (message.getStart() != null) ? message.getStart().getTime() : System.currentTimeMillis();
    }

    /**
     * A message without content counts as 0 bytes.
     */
    private static int contentLength(WebSocketMessage message) {
        return (message.getContent() != null) ? message.getContent().length : 0;
    }

    private static void fireProgress(Transaction transaction) {
        // The interval runs from the last notice of any kind, so a chunk that arrives just after a
        // header notice waits the full 250 ms.
        if (System.currentTimeMillis() - transaction.lastUpdateMillis >= UPDATE_INTERVAL_MILLIS) {
            fireChanged(transaction);
        }
    }

    private static void fireChanged(Transaction transaction) {
        // Each notice resets the clock that fireProgress checks; the event names the transaction
        // as source, with no subject, and is not a peripheral change.
        transaction.lastUpdateMillis = System.currentTimeMillis();
        transaction.fireModelListenerModelChanged(new ModelEvent(transaction));
    }
}
