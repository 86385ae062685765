/*
 * Exercises the program's SOCKS listener end to end: a headless instance is started once for the
 * class, and each test sends traffic through a JDK SOCKS proxy aimed at the program's SOCKS port,
 * either to a throwaway local server or to a port with no listener. Each test then waits for the
 * matching Transaction in the recorded session. With default settings a SOCKS connection is
 * recorded as a CONNECT tunnel. Two tests list the target ports for transparent HTTP proxying,
 * which yields ordinary HTTP transactions, and restore the shared configuration in finally. The
 * HTTPS test also turns SSL proxying on for one location, which splits decrypted from tunnelled
 * traffic.
 */
package com.xk72.proxy.socks.server;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.ssl.SslProxyingTest;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SocksProxyTest {

    private static CharlesContext ctx;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    private static Proxy socksProxy() {
        // Points the JDK's SOCKS client at the program's SOCKS port on the loopback address, so
        // the JDK performs the SOCKS handshake and the program opens the onward connection.
        return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", HeadlessProgram.socksPort()));
    }

    @Test
    void requestThroughSocksReachesServerAndIsRecorded() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "hello over socks"));
        // The server's port is what picks out this test's transaction, because transactions from
        // other tests remain in the same session.
        int port = server.getAddress().getPort();
        try {
            String[] reply = HeadlessProgram.get("http://127.0.0.1:" + port + "/socks/tunnel", socksProxy());
            assertEquals("200", reply[0]);
            assertEquals("hello over socks", reply[1]);
            // with the default settings the connection is tunnelled, and recorded as such
            Transaction tx = HeadlessProgram.awaitTransaction(t -> t.getPort() == port && t.getStatus() == ProxyEventStatus.COMPLETE);
            assertNotNull(tx, "tunnel recorded");
            assertEquals("CONNECT", tx.getMethod());
            assertEquals("localhost", tx.getHost());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusedDestinationGetsSocksRefusalAndIsRecordedAsFailed() throws Exception {
        // Nothing is listening on this port, so the proxy's own onward connection fails and the
        // JDK client sees the failure as an IOException from connect.
        int closedPort = HeadlessProgram.freePort();
        try (Socket socket = new Socket(socksProxy())) {
            // The 10000 ms connect timeout bounds the wait if the proxy never answers the SOCKS
            // request.
            IOException refused = assertThrows(IOException.class, () -> socket.connect(new InetSocketAddress("127.0.0.1", closedPort), 10000));
            assertTrue(refused.getMessage().contains("Connection refused"), refused.toString());
        }
        // the status is copied into the transaction just before the exception, so wait for both
        Transaction tx = HeadlessProgram.awaitTransaction(t -> t.getPort() == closedPort && t.getStatus() == ProxyEventStatus.EXCEPTION && t.getException() != null);
        assertNotNull(tx, "failed tunnel recorded with its exception");
    }

    @Test
    void httpPortsListedForSocksAreRecordedAsHttp() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "http over socks"));
        int port = server.getAddress().getPort();
        ProxyConfiguration pConf = ctx.getConfiguration().getProxyConfiguration();
        // Both old values are kept so the finally block can restore them, in the reverse order of
        // the changes.
        int[] oldPorts = pConf.getSocksTransparentHTTPProxyPorts();
        boolean oldEnabled = pConf.isEnableSOCKSTransparentHTTPProxying();
        try {
            // Listing only this server's port makes the proxy read the SOCKS stream as HTTP, so
            // the transaction carries the method, path and query instead of a CONNECT.
            pConf.setSocksTransparentHTTPProxyPorts(new int[]{port});
            pConf.setEnableSOCKSTransparentHTTPProxying(true);
            String[] reply = HeadlessProgram.get("http://127.0.0.1:" + port + "/socks/http?y=2", socksProxy());
            assertEquals("200", reply[0]);
            assertEquals("http over socks", reply[1]);
            // Matched by path, because a transparently proxied request is recorded as the GET
            // itself.
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/socks/http".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
            assertNotNull(tx, "HTTP request over SOCKS recorded");
            assertEquals("GET", tx.getMethod());
            assertEquals("y=2", tx.getQuery());
            assertEquals("http over socks", tx.getDecodedResponseBodyAsString());
        } finally {
            pConf.setEnableSOCKSTransparentHTTPProxying(oldEnabled);
            pConf.setSocksTransparentHTTPProxyPorts(oldPorts);
            server.stop(0);
        }
    }

    /**
     * HTTPS to a port SOCKS hands to HTTP handling gets no CONNECT reply inside its handshake: it is
     * decrypted where SSL proxying is on for the host and tunnelled otherwise.
     */
    @Test
    void httpsToHttpPortsListedForSocksIsDecryptedOrTunnelled() throws Exception {
        // Two servers on different ports let one test cover both branches: only the location on
        // proxiedPort gets SSL proxying, while otherPort is listed for HTTP handling but stays
        // encrypted.
        HttpsServer proxied = SslProxyingTest.httpsServer("decrypted over socks");
        HttpsServer other = SslProxyingTest.httpsServer("tunnelled over socks");
        int proxiedPort = proxied.getAddress().getPort();
        int otherPort = other.getAddress().getPort();
        ProxyConfiguration pConf = ctx.getConfiguration().getProxyConfiguration();
        int[] oldPorts = pConf.getSocksTransparentHTTPProxyPorts();
        boolean oldEnabled = pConf.isEnableSOCKSTransparentHTTPProxying();
        try {
            // Both HTTPS ports go to HTTP handling, so the TLS handshake arrives with no CONNECT
            // request in front of it.
            pConf.setSocksTransparentHTTPProxyPorts(new int[]{proxiedPort, otherPort});
            pConf.setEnableSOCKSTransparentHTTPProxying(true);
            // the client gives SOCKS the loopback address, which the proxy names localhost
            SslProxyingTest.withSslProxying(new Location(null, "localhost", proxiedPort), false, () -> {
                assertEquals("decrypted over socks", getHttps("https://127.0.0.1:" + proxiedPort + "/socks/secure?s=1"));
                Transaction tx = HeadlessProgram.awaitTransaction(t -> "/socks/secure".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
                assertNotNull(tx, "decrypted request recorded");
                assertEquals("https", tx.getProtocol());
                assertEquals("s=1", tx.getQuery());

                assertEquals("tunnelled over socks", getHttps("https://127.0.0.1:" + otherPort + "/socks/hidden"));
                // The tunnel is found by port, method and status, because its encrypted content
                // gives no path to match on.
                Transaction tunnel = HeadlessProgram.awaitTransaction(t -> t.getPort() == otherPort && "CONNECT".equals(t.getMethod()) && t.getStatus() == ProxyEventStatus.COMPLETE);
                assertNotNull(tunnel, "tunnel recorded");
                // Compared with Boolean.TRUE, so a null from getTunnel fails the assertion as well
                // as false does.
                assertEquals(Boolean.TRUE, tunnel.getTunnel());
                // No recorded transaction may carry the hidden path, which shows that the second
                // request was never decrypted.
                assertTrue(HeadlessProgram.transactions().stream().noneMatch(t -> "/socks/hidden".equals(t.getPath())), "tunnelled request not decrypted");
            });
        } finally {
            pConf.setEnableSOCKSTransparentHTTPProxying(oldEnabled);
            pConf.setSocksTransparentHTTPProxyPorts(oldPorts);
            proxied.stop(0);
            other.stop(0);
        }
    }

    /** The body of a GET over SOCKS by a client that trusts the program's root certificate. */
    private static String getHttps(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection(socksProxy());
        // One client socket factory serves both the decrypted request and the tunnelled one in the
        // test above.
        connection.setSSLSocketFactory(SslProxyingTest.clientContext().getSocketFactory());
        connection.setUseCaches(false);
        // the tunnel ends with the exchange, so it is recorded complete
        connection.setRequestProperty("Connection", "close");
        assertEquals(200, connection.getResponseCode());
        // The whole body is read before disconnect, so the exchange has finished when the value is
        // returned.
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return body;
    }
}
