/*
 * Relays one HTTP/2 connection between a client socket and a remote connection. performHandshake
 * forwards the client's 24-byte connection preface, then runs two frame loops on background
 * threads, one per direction. It waits for the server-to-client loop and for the stream registry
 * to close before rethrowing any loop error. Streams are built on demand as per-side input and
 * output streams wired across the two end points, and are handed to the HTTP handler through
 * Http2StreamContext. The handler also acts as stream map and frame source for the
 * server-to-client loop, and it shares its registry and connection with the helper frame sources.
 */
package com.proxy.http2;

import com.xk72.net.CategoryMatcher;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http.ConnectRemoteConnection;
import com.proxy.http.HttpProxyHandler2;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class Http2ProxyHandler implements Http2StreamMap, FrameSource {

    /**
     * Event attribute key. disablePushPromiseFor writes it and the constructor reads it, so it
     * must be set before the handler is built for that event.
     */
    private static String DISABLE_PUSH_PROMISE_KEY = "Http2ProxyHandler.disablePushPromise";

    /**
     * Only the first stream built by createStream or getOrCreateStream sees false from getAndSet,
     * so only that stream's adapter receives true.
     */
    private final AtomicBoolean firstStreamCreated = new AtomicBoolean(false);

    private final SocketProxyServer server;
    private final HttpProxyHandler2 httpHandler;
    private final ProxyEvent event;
    final Connection connection;
    private final ClientSocketInfo clientSocket;
    private final ConnectRemoteConnection remoteConnection;
    private final Http2ProxyHandler$Http2EndPoint serverEndPoint;
    private final Http2ProxyHandler$Http2EndPoint clientEndPoint;

    /**
     * Registry of live streams; the frame sources return null only when it is empty, and
     * performHandshake waits on it.
     */
    final StreamRegistry streams;
    /**
     * Reason text from the event attribute, or null when push promises are allowed. When non-null
     * it sets the server-to-client loop's flag and is recorded on stream events.
     */
    private final String pushPromiseDisabled;

    /**
     * clientPromisedIds goes to the server-side outputs of ordinary streams, and serverPromisedIds
     * to the outputs of pushed streams.
     */
    private final ProxyContext clientPromisedIds = new ProxyContext();
    private final ProxyContext serverPromisedIds = new ProxyContext();

    /**
     * Stores the reason on the event when its location matches the given matchers; the constructor
     * later turns it into pushPromiseDisabled.
     */
    public static void disablePushPromiseFor(ProxyEvent event, Collection<? extends ClientSSLCertificateEntry> matchers, String reason) {
        if ( CategoryMatcher.matches(event.toLocation(), matchers, true, true) ) {
            event.setAttribute(DISABLE_PUSH_PROMISE_KEY, reason);
        }
    }

    public Http2ProxyHandler(SocketProxyServer server, HttpProxyHandler2 httpHandler, ProxyEvent event, Connection connection, ClientSocketInfo clientSocket, ConnectRemoteConnection remoteConnection) {
        this.server = server;
        this.httpHandler = httpHandler;
        this.event = event;
        this.connection = connection;
        this.clientSocket = clientSocket;
        this.remoteConnection = remoteConnection;

        Object value = this.event.getAttribute(DISABLE_PUSH_PROMISE_KEY);
        this.pushPromiseDisabled = (value == null) ? null : String.valueOf(value);

        // Local port string, used as the name of both end points and as the log label of each
        // stream context.
        String name = remoteConnection.getLocalPort();

        // the client endpoint reads from and writes to the client socket
        this.clientEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint.EndPointType.CLIENT, name, clientSocket.getReader(), clientSocket.getWriter());
        // the server endpoint reads from and writes to the remote connection
        this.serverEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint.EndPointType.SERVER, name, remoteConnection.getInput(), remoteConnection.getOutput());

        this.streams = new StreamRegistry();
    }


    /**
     * Relays the connection preface, then runs a frame loop for each direction
     * and waits until all streams are closed.
     */
    public final void performHandshake() throws IOException {
        // Forwards the preface before either loop starts, so both loops begin reading at a frame
        // boundary.
        sendPreface();

        server.onDataSent(event);

        // frame loop server-to-client
        FrameLoop serverToClient = new FrameLoop(pushPromiseDisabled != null, clientEndPoint, serverEndPoint, this, this);

        // frame loop client-to-server
        Http2ClientStreamMap clientStreams = new Http2ClientStreamMap(this);
        // The client-to-server loop gets its own stream map and a frame source that checks
        // retainIfFinished(false).
        FrameLoop clientToServer = new FrameLoop(false, serverEndPoint, clientEndPoint, clientStreams, new StreamFrameSource(this));

        Future serverToClientFuture = BackgroundExecutor.submit(serverToClient);
        BackgroundExecutor.submit(clientToServer);

        try {
            // Only this future is joined, and exceptions from get are dropped; loop errors are
            // read through getError below.
            serverToClientFuture.get();
        } catch(InterruptedException | ExecutionException ex) {
            // ignored
        }

        try {
            // Each stream context removes its id from this registry when its run ends.
            streams.awaitAllClosed();
        } catch(InterruptedException ex) {
            // ignored
        }

        // The server-to-client error is checked first, so when both loops failed only that error
        // is thrown.
        if ( serverToClient.getError() != null ) {
            throw serverToClient.getError();
        }
        if ( clientToServer.getError() != null ) {
            throw clientToServer.getError();
        }
    }


    /**
     * Builds the stream wiring without registering it. Each side's output writes through its own
     * end point and is paired with the other side's input, and the server-side output also gets
     * clientPromisedIds. Consumes the first-stream flag the same way getOrCreateStream does.
     */
    public final Http2StreamContext createStream(final int streamId) {
        Http2InputStream clientInput = new Http2InputStream(server, streamId, clientEndPoint);
        Http2InputStream serverInput = new Http2InputStream(server, streamId, serverEndPoint);

        Http2OutputStream clientOutput = new Http2OutputStream(null, streamId, serverInput, clientEndPoint);
        Http2OutputStream serverOutput = new Http2OutputStream(clientPromisedIds, streamId, clientInput, serverEndPoint);

        HandlerEventForwarder forwarder = new HandlerEventForwarder(this);

        Http2ProxySocket socket = new Http2ProxySocket(clientSocket, clientInput, clientOutput);
        Http2StreamAdapter component = new Http2StreamAdapter(remoteConnection, event, !firstStreamCreated.getAndSet(true), serverInput, serverOutput, forwarder);
        return new Http2StreamContext(remoteConnection.getLocalPort(), streams, httpHandler, streamId, socket, component, event.getConnection());
    }

    /**
     * Wiring for a pushed stream. Both inputs read through the server end point, the client-side
     * one under promisedStreamId, and the server-side output is a PushPromiseOutputStream using
     * serverPromisedIds. It never counts as the first stream.
     */
    public final Http2StreamContext createServerStream(final int promisedStreamId, final int streamId) {
        Http2InputStream clientInput = new Http2InputStream(server, promisedStreamId, serverEndPoint);
        Http2InputStream serverInput = new Http2InputStream(server, streamId, serverEndPoint);

        Http2OutputStream clientOutput = new Http2OutputStream(null, streamId, serverInput, clientEndPoint);
        Http2OutputStream serverOutput = new PushPromiseOutputStream(serverPromisedIds, streamId, promisedStreamId, clientInput, serverEndPoint, serverInput, clientEndPoint);

        SettingsEventForwarder forwarder = new SettingsEventForwarder(this);

        Http2ProxySocket socket = new Http2ProxySocket(clientSocket, clientInput, clientOutput);
        Http2StreamAdapter component = new Http2StreamAdapter(remoteConnection, event, false, serverInput, serverOutput, forwarder);
        return new Http2StreamContext(remoteConnection.getLocalPort(), streams, httpHandler, streamId, socket, component, event.getConnection());
    }

    /**
     * Called by both forwarders; does nothing when push promises are allowed.
     */
    protected final void setPushPromiseAttribute(ProxyEvent event) {
        if ( pushPromiseDisabled != null ) {
            event.setConnectionAttribute("Push Promise Disabled", pushPromiseDisabled);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // start local helper implementations

    private void sendPreface() throws IOException {
        byte[] preface = new byte[24];
        // The preface bytes are forwarded unchecked.
        clientSocket.getReader().readFully(preface, 0, 24);
        remoteConnection.getOutput().write(preface, 0, 24);
    }

    // end local helper implementations
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // start implementations for Http2StreamMap


    @Override
    public int getActiveStreamCount() {
        return streams.getStreamCount();
    }

    @Override
    public Http2Stream getStream(int streamId) {
        return streams.getStream(streamId);
    }

    @Override
    public Http2Stream findStream(int streamId) {
        return streams.findStream(streamId);
    }

    /**
     * Creates and registers a new stream when none exists for the given streamId.
     */
    @Override
    public Http2Stream getOrCreateStream(int streamId) {
        Http2Stream stream;
        // Returns the registry's entry after registering, not newStream itself.
        if ( (stream = streams.getStream(streamId)) == null ) {
            Http2InputStream clientInput = new Http2InputStream(server, streamId, clientEndPoint);
            Http2InputStream serverInput = new Http2InputStream(server, streamId, serverEndPoint);

            Http2OutputStream clientOutput = new Http2OutputStream(null, streamId, serverInput, clientEndPoint);
            Http2OutputStream serverOutput = new Http2OutputStream(clientPromisedIds, streamId, clientInput, serverEndPoint);

            HandlerEventForwarder forwarder = new HandlerEventForwarder(this);

            Http2ProxySocket socket = new Http2ProxySocket(clientSocket, clientInput, clientOutput);
            // Same wiring as createStream; this path also registers the context.
            Http2StreamAdapter component = new Http2StreamAdapter(remoteConnection, event, !firstStreamCreated.getAndSet(true), serverInput, serverOutput, forwarder);
            Http2StreamContext newStream = new Http2StreamContext(remoteConnection.getLocalPort(), streams, httpHandler, streamId, socket, component, event.getConnection());
            streams.register(newStream);
            return streams.getStream(streamId);
        }
        return stream;
    }

    @Override
    public Http2Stream createPromiseStream(int promisedStreamId, int streamId) {
        // Always throws; promise streams are never created through this map.
        throw new IllegalStateException("Clients cannot create promise streams");
    }

    // end implementations for Http2StreamMap
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public Frame readFrame(Http2ProxyHandler$Http2EndPoint endPoint, byte[] headerBuffer) {
        // Same logic as ConnectionFrameSource: release() runs on every path, including a null
        // return or a failed read.
        try {
            if ( connection.retainIfFinished(true) && streams.getStreamCount() <= 0 ) {
                return null;
            }
            return Frame.readFrame(endPoint.output, headerBuffer);
        } finally {
            connection.release();
        }
    }


}
