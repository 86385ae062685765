/*
 * Most tests start an EchoServer, whose status, body, content type and extra headers can be
 * changed between requests and whose seen map records the headers each path arrived with. Requests
 * go through HeadlessProgram.httpProxy() or, for port forwarding and reverse proxies, straight to
 * the port the tool opens. Tools are switched with activate(true) and activate(false) rather than
 * update(), and each test writes back the configuration values it changed in finally. Written
 * files are polled with awaitFile and recorded traffic with HeadlessProgram.awaitTransaction.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.proxy.ProxyEventStatus;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Mirror, Auto Save, Port Forwarding, Reverse Proxies, Referer Enhancement and Client Process, each taken from the
 * running program, configured as its settings panel would, switched on, driven and switched off again.
 */
class ServerAndFileToolsTest {

    private static CharlesContext ctx;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    /** Answers each path with its own text and records the request headers it saw, by path. */
    private static final class EchoServer implements HttpHandler {
        /**
         * Keyed by request path; a later request to the same path replaces the earlier headers.
         */
        final Map<String, Map<String, String>> seen = new ConcurrentHashMap<>();
        final HttpServer server;
        /**
         * These response settings are read on each request, so a change applies from the next
         * request on; a null body means "body of " plus the path.
         */
        String contentType = "text/plain";
        String body;
        int status = 200;
        final Map<String, String> responseHeaders = new ConcurrentHashMap<>();

        EchoServer() throws IOException {
            server = HeadlessProgram.server(this);
        }

        int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
            Map<String, String> headers = new ConcurrentHashMap<>();
            // Names are lower-cased so tests look up "host" or "referer"; only the first value of
            // each header is kept.
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            seen.put(exchange.getRequestURI().getPath(), headers);
            exchange.getRequestBody().readAllBytes();
            // Without a set body, "/site/page.txt" is answered with "body of /site/page.txt".
            byte[] bytes = (body != null ? body : "body of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Applied after Content-Type, so an extra header of that name replaces it.
            responseHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    private static String url(EchoServer server, String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, for the file to exist with exactly this
     * content; on timeout it still returns the file, so the caller's read and assertion report
     * what is there.
     */
    private static File awaitFile(File file, String content) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.isFile() && Files.readString(file.toPath()).equals(content)) {
                return file;
            }
            Thread.sleep(100);
        }
        return file;
    }

    @Test
    void mirrorWritesResponsesToFolder() throws Exception {
        MirrorTool tool = ctx.getTool(MirrorTool.class);
        MirrorTool$MirrorConfiguration conf = (MirrorTool$MirrorConfiguration) tool.getConfiguration();
        String oldPath = conf.getSavePath();
        Path dir = Files.createTempDirectory(HeadlessProgram.dir(), "mirror");
        EchoServer server = new EchoServer();
        try {
            conf.setSavePath(dir.toString());
            tool.activate(true);
            assertTrue(tool.isActive());

            assertEquals("body of /site/page.txt", HeadlessProgram.get(url(server, "/site/page.txt"), HeadlessProgram.httpProxy())[1]);
            HeadlessProgram.get(url(server, "/site/"), HeadlessProgram.httpProxy());
            server.status = 404;
            HeadlessProgram.get(url(server, "/site/missing.txt"), HeadlessProgram.httpProxy());

            File site = dir.resolve("127.0.0.1_" + server.port()).resolve("site").toFile();
            assertEquals("body of /site/page.txt", Files.readString(awaitFile(new File(site, "page.txt"), "body of /site/page.txt").toPath()));
            // a directory path is saved as index.html; an error response is not saved
            assertEquals("body of /site/", Files.readString(awaitFile(new File(site, "index.html"), "body of /site/").toPath()));
            assertFalse(new File(site, "missing.txt").exists());
        } finally {
            tool.activate(false);
            conf.setSavePath(oldPath);
            server.server.stop(0);
        }
        assertFalse(tool.isActive());
    }

    @Test
    void mirrorFillsPartialResponsesAtTheirOffsets() throws Exception {
        MirrorTool tool = ctx.getTool(MirrorTool.class);
        MirrorTool$MirrorConfiguration conf = (MirrorTool$MirrorConfiguration) tool.getConfiguration();
        String oldPath = conf.getSavePath();
        Path dir = Files.createTempDirectory(HeadlessProgram.dir(), "mirror-partial");
        EchoServer server = new EchoServer();
        try {
            conf.setSavePath(dir.toString());
            tool.activate(true);
            // Two 206 parts arrive back half first: "WORLD" as bytes 5-9 of 10, then "HELLO" as
            // bytes 0-4.
            server.status = 206;
            server.body = "WORLD";
            server.responseHeaders.put("Content-Range", "bytes 5-9/10");
            HeadlessProgram.get(url(server, "/ranged.bin"), HeadlessProgram.httpProxy());
            server.body = "HELLO";
            server.responseHeaders.put("Content-Range", "bytes 0-4/10");
            HeadlessProgram.get(url(server, "/ranged.bin"), HeadlessProgram.httpProxy());

            File file = dir.resolve("127.0.0.1_" + server.port()).resolve("ranged.bin").toFile();
            // Only writing each part at its Content-Range offset, rather than appending, gives
            // "HELLOWORLD".
            assertEquals("HELLOWORLD", Files.readString(awaitFile(file, "HELLOWORLD").toPath()));
        } finally {
            tool.activate(false);
            conf.setSavePath(oldPath);
            server.server.stop(0);
        }
    }

    @Test
    void autoSaveSavesSessionToFolder() throws Exception {
        AutoSaveTool tool = ctx.getTool(AutoSaveTool.class);
        AutoSaveConfiguration conf = (AutoSaveConfiguration) tool.getConfiguration();
        String oldPath = conf.getSavePath();
        int oldPeriod = conf.getSavePeriod();
        String oldExporter = conf.getExporter();
        Path dir = Files.createTempDirectory(HeadlessProgram.dir(), "autosave");
        EchoServer server = new EchoServer();
        try {
            conf.setSavePath(dir.toString());
            // A period of 1 lets activation schedule the timer; the test then runs the task
            // itself.
            conf.setSavePeriod(1);
            // The "har" exporter makes the saved files end in ".har", which the listing filters
            // on.
            conf.setExporter("har");
            tool.activate(true);
            assertTrue(tool.isActive(), "timer scheduled");

            HeadlessProgram.get(url(server, "/autosaved"), HeadlessProgram.httpProxy());
            // Waits for COMPLETE, so the request is finished before the save runs.
            assertNotNull(HeadlessProgram.awaitTransaction(t -> "/autosaved".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE));

            // the shortest period the settings allow is a minute: run the timer's job now
            new AutoSaveTimerTask(tool).run();

            File[] saved = dir.toFile().listFiles((d, name) -> name.endsWith(".har"));
            assertNotNull(saved);
            // One run of the task writes exactly one file.
            assertEquals(1, saved.length);
            assertTrue(Files.readString(saved[0].toPath()).contains("/autosaved"));
            // each save holds only the traffic since the previous one
            assertTrue(HeadlessProgram.transactions().stream().noneMatch(t -> "/autosaved".equals(t.getPath())));
        } finally {
            tool.activate(false);
            conf.setSavePath(oldPath);
            conf.setSavePeriod(oldPeriod);
            conf.setExporter(oldExporter);
            server.server.stop(0);
        }
        assertFalse(tool.isActive());
    }

    @Test
    void autoSaveTurnsItselfOffWhenFolderIsGone() throws Exception {
        AutoSaveTool tool = ctx.getTool(AutoSaveTool.class);
        AutoSaveConfiguration conf = (AutoSaveConfiguration) tool.getConfiguration();
        String oldPath = conf.getSavePath();
        int oldPeriod = conf.getSavePeriod();
        Path dir = Files.createTempDirectory(HeadlessProgram.dir(), "autosave-gone");
        EchoServer server = new EchoServer();
        try {
            conf.setSavePath(dir.toString());
            conf.setSavePeriod(1);
            tool.activate(true);
            // a save is only tried once there is a session to save
            HeadlessProgram.get(url(server, "/autosave-gone"), HeadlessProgram.httpProxy());
            // The folder is still empty here, as Files.delete requires, so the save that follows
            // finds no folder.
            Files.delete(dir);
            new AutoSaveTimerTask(tool).run();
            // A failed save clears both the active flag and the enabled setting.
            assertFalse(tool.isActive());
            assertFalse(conf.isToolEnabled());
        } finally {
            tool.activate(false);
            conf.setSavePath(oldPath);
            conf.setSavePeriod(oldPeriod);
            server.server.stop(0);
        }
    }

    /** Turning Auto Save on with no save period set reports an error and leaves it off. */
    @Test
    void autoSaveStaysOffWithNoPeriod() throws Exception {
        AutoSaveTool tool = ctx.getTool(AutoSaveTool.class);
        AutoSaveConfiguration conf = (AutoSaveConfiguration) tool.getConfiguration();
        int oldPeriod = conf.getSavePeriod();
        try {
            conf.setSavePeriod(0);
            // A zero period must be reported without an exception escaping activate.
            assertDoesNotThrow(() -> tool.activate(true));
            assertFalse(tool.isActive());
            assertFalse(conf.isToolEnabled());
        } finally {
            tool.activate(false);
            conf.setSavePeriod(oldPeriod);
        }
        assertFalse(tool.isActive());
    }

    @Test
    void portForwardingForwardsLocalPortToServer() throws Exception {
        PortForwardingTool tool = ctx.getTool(PortForwardingTool.class);
        PortForwardingTool$PortForwardingConfiguration conf = (PortForwardingTool$PortForwardingConfiguration) tool.getConfiguration();
        List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> old = conf.getPortForwardings();
        EchoServer server = new EchoServer();
        // Taken from HeadlessProgram.freePort and then bound by the tool on activation.
        int sourcePort = HeadlessProgram.freePort();
        try {
            PortForwardingTool$PortForwardingConfiguration$PortForwarding forwarding = new PortForwardingTool$PortForwardingConfiguration$PortForwarding();
            forwarding.setSourceAddress("127.0.0.1");
            forwarding.setSourcePort(sourcePort);
            forwarding.setDestHost("127.0.0.1");
            forwarding.setDestPort(server.port());
            conf.setPortForwardings(new ArrayList<>(Collections.singletonList(forwarding)));
            // Activatable once the configuration holds a forwarding.
            assertTrue(tool.isActivatable());
            tool.activate(true);
            assertTrue(tool.isActive());

            // NO_PROXY makes the client connect straight to the source port that the tool listens
            // on.
            String[] reply = HeadlessProgram.get("http://127.0.0.1:" + sourcePort + "/forwarded", Proxy.NO_PROXY);
            assertEquals("200", reply[0]);
            assertEquals("body of /forwarded", reply[1]);
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/forwarded".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
            assertNotNull(tx, "forwarded request recorded");
            // The recorded transaction carries the destination's port, not the source port.
            assertEquals(server.port(), tx.getPort());
        } finally {
            tool.activate(false);
            conf.setPortForwardings(old);
            server.server.stop(0);
        }
        assertFalse(tool.isActive());
        // Once off, nothing listens on the source port, so connecting fails.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", sourcePort).close(), "port closed when off");
    }

    /** A free port whose next port is free as well. */
    private static int freePortPair() throws IOException {
        // Up to 50 tries; the bound on 65535 keeps port + 1 a valid port.
        for (int i = 0; i < 50; i++) {
            int port = HeadlessProgram.freePort();
            if (port < 65535) {
                // Binding port + 1 and closing it at once proves it was free; neither port stays
                // held.
                try (ServerSocket next = new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1"))) {
                    return port;
                } catch (IOException e) {
                    // taken: try another
                }
            }
        }
        throw new IOException("no two free ports in a row");
    }

    @Test
    void portForwardingRangeShiftsDestinationPorts() throws Exception {
        PortForwardingTool tool = ctx.getTool(PortForwardingTool.class);
        PortForwardingTool$PortForwardingConfiguration conf = (PortForwardingTool$PortForwardingConfiguration) tool.getConfiguration();
        List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> old = conf.getPortForwardings();
        // Two consecutive ports so the two servers sit at destPort and destPort + 1.
        int destPort = freePortPair();
        HttpServer first = HttpServer.create(new InetSocketAddress("127.0.0.1", destPort), 0);
        HttpServer second = HttpServer.create(new InetSocketAddress("127.0.0.1", destPort + 1), 0);
        first.createContext("/", HeadlessProgram.respond(200, "text/plain", "first"));
        second.createContext("/", HeadlessProgram.respond(200, "text/plain", "second"));
        first.start();
        second.start();
        int sourcePort = freePortPair();
        try {
            PortForwardingTool$PortForwardingConfiguration$PortForwarding forwarding = new PortForwardingTool$PortForwardingConfiguration$PortForwarding();
            forwarding.setSourceAddress("127.0.0.1");
            forwarding.setSourcePort(sourcePort);
            // A source range sourcePort..sourcePort + 1; each port keeps its offset at the
            // destination, e.g. 50001 goes to destPort + 1.
            forwarding.setEndPort(sourcePort + 1);
            forwarding.setDestHost("127.0.0.1");
            forwarding.setDestPort(destPort);
            conf.setPortForwardings(new ArrayList<>(Collections.singletonList(forwarding)));
            tool.activate(true);
            assertEquals("first", HeadlessProgram.get("http://127.0.0.1:" + sourcePort + "/range", Proxy.NO_PROXY)[1]);
            assertEquals("second", HeadlessProgram.get("http://127.0.0.1:" + (sourcePort + 1) + "/range", Proxy.NO_PROXY)[1]);
        } finally {
            tool.activate(false);
            conf.setPortForwardings(old);
            first.stop(0);
            second.stop(0);
        }
    }

    @Test
    void portForwardingRelaysUdp() throws Exception {
        PortForwardingTool tool = ctx.getTool(PortForwardingTool.class);
        PortForwardingTool$PortForwardingConfiguration conf = (PortForwardingTool$PortForwardingConfiguration) tool.getConfiguration();
        List<PortForwardingTool$PortForwardingConfiguration$PortForwarding> old = conf.getPortForwardings();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int sourcePort;
        // Binding port 0 yields a free UDP port, released when the probe closes so the tool can
        // bind it.
        try (DatagramSocket probe = new DatagramSocket(0, local)) {
            sourcePort = probe.getLocalPort();
        }
        try (DatagramSocket echo = new DatagramSocket(0, local); DatagramSocket client = new DatagramSocket(0, local)) {
            PortForwardingTool$PortForwardingConfiguration$PortForwarding forwarding = new PortForwardingTool$PortForwardingConfiguration$PortForwarding();
            forwarding.setType(PortForwardingTool$PortForwardingConfiguration$PortForwarding.UDP);
            forwarding.setSourceAddress("127.0.0.1");
            forwarding.setSourcePort(sourcePort);
            forwarding.setDestHost("127.0.0.1");
            forwarding.setDestPort(echo.getLocalPort());
            conf.setPortForwardings(new ArrayList<>(Collections.singletonList(forwarding)));
            tool.activate(true);
            assertTrue(tool.isActive());

            // A five-second timeout makes a lost packet end in SocketTimeoutException instead of
            // blocking.
            echo.setSoTimeout(5000);
            client.setSoTimeout(5000);
            byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
            // Sent to the forwarded source port; the tool relays it to the echo socket.
            client.send(new DatagramPacket(ping, ping.length, local, sourcePort));
            DatagramPacket in = new DatagramPacket(new byte[100], 100);
            echo.receive(in);
            assertEquals("ping", new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII));
            byte[] pong = "pong".getBytes(StandardCharsets.US_ASCII);
            // Answered to the sender seen by the echo socket, which is the tool's relay, not the
            // client.
            echo.send(new DatagramPacket(pong, pong.length, in.getSocketAddress()));
            DatagramPacket back = new DatagramPacket(new byte[100], 100);
            client.receive(back);
            assertEquals("pong", new String(back.getData(), 0, back.getLength(), StandardCharsets.US_ASCII));
            // The client sees the reply coming from the source port it sent to.
            assertEquals(sourcePort, back.getPort(), "reply comes from the forwarded port");
        } finally {
            tool.activate(false);
            conf.setPortForwardings(old);
        }
    }

    private static ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy reverseProxy(EchoServer server, boolean preserveHost) {
        ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy proxy = new ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy();
        proxy.setSourceAddress("127.0.0.1");
        // The tool's listening port is chosen here and read back with getSourcePort.
        proxy.setAvailableSourcePort();
        proxy.setDestHost("127.0.0.1");
        proxy.setDestPort(server.port());
        proxy.setPreserveHostHeader(preserveHost);
        return proxy;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so the 302 and its Location header reach the test unchanged;
        // caching is off.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    @Test
    void reverseProxyForwardsAndRewritesHostAndRedirects() throws Exception {
        ReverseProxiesTool tool = ctx.getTool(ReverseProxiesTool.class);
        ReverseProxiesTool$ReverseProxiesConfiguration conf = (ReverseProxiesTool$ReverseProxiesConfiguration) tool.getConfiguration();
        List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> old = conf.getReverseProxies();
        EchoServer server = new EchoServer();
        try {
            ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy proxy = reverseProxy(server, false);
            conf.setReverseProxies(new ArrayList<>(Collections.singletonList(proxy)));
            tool.activate(true);
            assertTrue(tool.isActive());
            // the client uses the name localhost, the destination 127.0.0.1
            String front = "http://localhost:" + proxy.getSourcePort();

            String[] reply = HeadlessProgram.get(front + "/reversed", Proxy.NO_PROXY);
            assertEquals("200", reply[0]);
            assertEquals("body of /reversed", reply[1]);
            // Without preserveHost the upstream Host is the destination's address and port.
            assertEquals("127.0.0.1:" + server.port(), server.seen.get("/reversed").get("host"));
            assertNotNull(HeadlessProgram.awaitTransaction(t -> "/reversed".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE));

            server.status = 302;
            server.responseHeaders.put("Location", url(server, "/elsewhere?a=1"));
            HttpURLConnection connection = open(front + "/redirect");
            assertEquals(302, connection.getResponseCode());
            assertEquals(front + "/elsewhere?a=1", connection.getHeaderField("Location"));
            connection.disconnect();
        } finally {
            tool.activate(false);
            conf.setReverseProxies(old);
            server.server.stop(0);
        }
        assertFalse(tool.isActive());
    }

    @Test
    void reverseProxyPreservesHostHeaderWhenAsked() throws Exception {
        ReverseProxiesTool tool = ctx.getTool(ReverseProxiesTool.class);
        ReverseProxiesTool$ReverseProxiesConfiguration conf = (ReverseProxiesTool$ReverseProxiesConfiguration) tool.getConfiguration();
        List<ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy> old = conf.getReverseProxies();
        EchoServer server = new EchoServer();
        try {
            ReverseProxiesTool$ReverseProxiesConfiguration$ReverseProxy proxy = reverseProxy(server, true);
            conf.setReverseProxies(new ArrayList<>(Collections.singletonList(proxy)));
            tool.activate(true);
            HeadlessProgram.get("http://localhost:" + proxy.getSourcePort() + "/preserved", Proxy.NO_PROXY);
            // With preserveHost the Host header reaches the server as the client sent it.
            assertEquals("localhost:" + proxy.getSourcePort(), server.seen.get("/preserved").get("host"));
        } finally {
            tool.activate(false);
            conf.setReverseProxies(old);
            server.server.stop(0);
        }
    }

    @Test
    void refererEnhancementAddsPageAsRefererOfSwf() throws Exception {
        RefererEnhancementTool tool = ctx.getTool(RefererEnhancementTool.class);
        SelectedHostsToolConfiguration conf = (SelectedHostsToolConfiguration) tool.getConfiguration();
        EchoServer server = new EchoServer();
        try {
            // Activated with whatever location settings the configuration already has.
            tool.activate(true);
            server.contentType = "text/html";
            // The relative src "media/movie.swf" resolves against "/pages/page.html" to
            // "/pages/media/movie.swf".
            server.body = "<html><body><embed src=\"media/movie.swf\"></body></html>";
            HeadlessProgram.get(url(server, "/pages/page.html"), HeadlessProgram.httpProxy());
            server.contentType = "application/x-shockwave-flash";
            server.body = "swf";
            HeadlessProgram.get(url(server, "/pages/media/movie.swf"), HeadlessProgram.httpProxy());
            // The SWF request carries the full page URL as its Referer.
            assertEquals(url(server, "/pages/page.html"), server.seen.get("/pages/media/movie.swf").get("referer"));
            // a request for something not referenced gets none
            HeadlessProgram.get(url(server, "/pages/other.swf"), HeadlessProgram.httpProxy());
            assertNull(server.seen.get("/pages/other.swf").get("referer"));
        } finally {
            tool.activate(false);
            server.server.stop(0);
        }
        // Deactivation also clears the configuration's enabled setting.
        assertFalse(conf.isToolEnabled());
    }

    @Test
    void clientProcessNamesTheLocalClient() throws Exception {
        ClientProcessTool tool = ctx.getTool(ClientProcessTool.class);
        EchoServer server = new EchoServer();
        try {
            tool.activate(true);
            HeadlessProgram.get(url(server, "/which/process"), HeadlessProgram.httpProxy());
            Transaction tx = HeadlessProgram.awaitTransaction(t -> "/which/process".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
            assertNotNull(tx);
            // this JVM is the client: lsof (which .ci/run installs) names it by its command
            String name = tx.getConnectionAttributes() != null ? tx.getConnectionAttributes().get("Client Process") : null;
            assertEquals("java", name);
        } finally {
            tool.activate(false);
            server.server.stop(0);
        }
    }
}
