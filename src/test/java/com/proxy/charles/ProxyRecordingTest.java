/*
 * Drives the shared headless proxy with local HTTP servers and raw sockets and checks both what
 * the client receives and what the proxy records: a forwarded request, a refused upstream, an
 * origin-form request under transparent proxying, and a 304 that carries a Content-Length.
 * Recording runs apart from the reply, so each check of the session polls with awaitTransaction.
 * Tests that change proxy settings set them back and apply them again in finally.
 */
package com.proxy.charles;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProxyRecordingTest {

    @BeforeAll
    static void start() throws Exception {
        HeadlessProgram.start();
    }

    @Test
    void httpRequestIsForwardedAndRecorded() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "hello through the proxy"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/recorded/page?x=1";
            String[] reply = HeadlessProgram.get(url, HeadlessProgram.httpProxy());
            assertEquals("200", reply[0]);
            assertEquals("hello through the proxy", reply[1]);

            // Only a COMPLETE transaction is accepted, since an entry for the path can exist
            // before the response is recorded.
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/recorded/page".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
            assertNotNull(tx, "transaction recorded");
            assertEquals("GET", tx.getMethod());
            assertEquals("x=1", tx.getQuery());
            assertEquals(200, tx.getResponseStatus());
            assertEquals("text/plain", tx.getResponseHeader().getField("Content-Type"));
            assertEquals("hello through the proxy", tx.getDecodedResponseBodyAsString());
            assertNotNull(tx.getStartTime());
            assertNotNull(tx.getEndTime());
            // Session > Host > Path > Transaction
            ModelNode node = tx;
            // Walks up the parents until a Host is found; node becomes null if none is.
            while (node != null && !(node instanceof Host)) {
                node = node.getParent();
            }
            assertNotNull(node, "transaction sits under a host");
            // The host must belong to the proxy manager's current session.
            assertSame(HeadlessProgram.start().getProxyManager().getSession(), node.getParent());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusedUpstreamIsRecordedAsFailed() throws Exception {
        // freePort opens and closes a socket on a free port, so a connection to it is expected to
        // be refused.
        int closedPort = HeadlessProgram.freePort();
        String[] reply = HeadlessProgram.get("http://127.0.0.1:" + closedPort + "/refused", HeadlessProgram.httpProxy());
        // Any 5xx status passes; the exact code is not checked.
        assertTrue(reply[0].startsWith("5"), "proxy answers with an error status: " + reply[0]);
        // The failed transaction is found by its port, which no other test uses.
        Transaction tx = HeadlessProgram.awaitTransaction(t -> t.getPort() == closedPort && t.getStatus() == ProxyEventStatus.EXCEPTION && t.getException() != null);
        assertNotNull(tx, "failed transaction recorded");
        assertNotNull(tx.getException());
    }

    /**
     * With transparent proxying on, a request sent straight to the proxy port with only a path and a Host
     * header is forwarded to that host and recorded; with it off, the proxy refuses it.
     */
    @Test
    void originFormRequestIsForwardedWhenTransparent() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "transparent body"));
        ProxyConfiguration config = HeadlessProgram.start().getConfiguration().getProxyConfiguration();
        // The setting is remembered so the finally block can put it back.
        boolean transparent = config.isTransparentProxy();
        String request = "GET /transparent/page?t=1 HTTP/1.1\r\nHost: 127.0.0.1:" + server.getAddress().getPort()
            + "\r\nConnection: close\r\n\r\n";
        try {
            config.setTransparentProxy(false);
            HeadlessProgram.start().getProxyManager().applyProxyConfiguration();
            String answer = HeadlessProgram.raw(request);
            // With transparent proxying off, the upstream body must not reach the client.
            assertFalse(answer.contains("transparent body"), answer);

            config.setTransparentProxy(true);
            HeadlessProgram.start().getProxyManager().applyProxyConfiguration();
            answer = HeadlessProgram.raw(request);
            assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
            assertTrue(answer.endsWith("transparent body"), answer);
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/transparent/page".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
            assertNotNull(tx, "transparent request recorded");
            // The scheme, host and port come from the Host header, since the request line holds
            // only the path.
            assertEquals("http", tx.getProtocol());
            assertEquals("127.0.0.1", tx.getHost());
            assertEquals(server.getAddress().getPort(), tx.getPort());
            assertEquals("t=1", tx.getQuery());
        } finally {
            config.setTransparentProxy(transparent);
            HeadlessProgram.start().getProxyManager().applyProxyConfiguration();
            server.stop(0);
        }
    }

    /** A 304 has no body, also when its Content-Length gives the size of the resource: the proxy answers at once. */
    @Test
    void notModifiedWithAContentLengthIsRelayedWithoutWaitingForABody() throws Exception {
        // A backlog of one on loopback is enough for the single connection the proxy makes.
        try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = upstream.accept()) {
                    // The timeout stops this thread after fifteen seconds if the proxy never
                    // closes.
                    socket.setSoTimeout(15000);
                    // The request head is read before answering, so the reply follows a whole
                    // request.
                    HeadlessProgram.readHead(socket.getInputStream());
                    // The 304 claims 1234 bytes but sends none; a proxy that waited for them would
                    // get nothing more.
                    socket.getOutputStream().write("HTTP/1.1 304 Not Modified\r\nContent-Length: 1234\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // held open, as a kept-alive connection is, until the proxy closes it
                    socket.getInputStream().read();
                } catch (Exception e) {
                    // the client's answer tells the outcome
                }
            });
            // As a daemon the thread cannot keep the JVM alive if it is still blocked.
            server.setDaemon(true);
            server.start();
            // Connection: close lets raw return when the proxy closes; a proxy that waits for the
            // 1234 bytes makes raw time out after ten seconds and fail the test.
            String answer = HeadlessProgram.raw("GET http://127.0.0.1:" + upstream.getLocalPort() + "/not-modified HTTP/1.1\r\nHost: 127.0.0.1:"
                + upstream.getLocalPort() + "\r\nConnection: close\r\n\r\n");
            assertTrue(answer.startsWith("HTTP/1.1 304"), answer);
        }
    }
}
