package com.xk72.proxy.socks.server;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.*;

class SocksProxyTest {

    private static CharlesContext ctx;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    private static Proxy socksProxy() {
        return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", HeadlessProgram.socksPort()));
    }

    @Test
    void requestThroughSocksReachesServerAndIsRecorded() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "hello over socks"));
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
        int closedPort = HeadlessProgram.freePort();
        try (Socket socket = new Socket(socksProxy())) {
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
        int[] oldPorts = pConf.getSocksTransparentHTTPProxyPorts();
        boolean oldEnabled = pConf.isEnableSOCKSTransparentHTTPProxying();
        try {
            pConf.setSocksTransparentHTTPProxyPorts(new int[]{port});
            pConf.setEnableSOCKSTransparentHTTPProxying(true);
            String[] reply = HeadlessProgram.get("http://127.0.0.1:" + port + "/socks/http?y=2", socksProxy());
            assertEquals("200", reply[0]);
            assertEquals("http over socks", reply[1]);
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
}
