package com.proxy.http2;

import com.proxy.charles.HeadlessProgram;
import com.proxy.ssl.SslProxyingTest;
import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.tools.BlacklistTool;
import com.xk72.charles.tools.WhitelistConfiguration;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class Http2ProxyingTest {

    @BeforeAll
    static void start() throws Exception {
        HeadlessProgram.start();
    }

    @Test
    void http2ThroughSslProxiedHostIsRecorded() throws Exception {
        try (H2Server server = new H2Server("h2 body")) {
            withH2(server.port(), () -> {
                HttpResponse<String> response = client().send(request("https://127.0.0.1:" + server.port() + "/h2/page"), HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode());
                assertEquals("h2 body", response.body());
                assertEquals(HttpClient.Version.HTTP_2, response.version(), "client spoke h2 to the proxy");
                assertEquals("/h2/page", server.lastPath, "proxy spoke h2 to the server");

                Transaction tx = HeadlessProgram.awaitTransaction(t -> "/h2/page".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
                assertNotNull(tx, "h2 request recorded");
                assertEquals("h2", tx.getAlpnProtocol());
                assertEquals("h2 body", tx.getDecodedResponseBodyAsString());
            });
        }
    }

    /** A request the proxy refuses on an h2 stream gets its error answer on that stream. */
    @Test
    void refusedStreamIsAnsweredWithTheErrorStatus() throws Exception {
        // The tool's configuration is shared program state, so its action and locations are saved
        // first and restored in the finally, with update called each time so the tool uses the
        // values.
        BlacklistTool tool = HeadlessProgram.start().getTool(BlacklistTool.class);
        WhitelistConfiguration configuration = (WhitelistConfiguration) tool.getConfiguration();
        int beforeAction = configuration.getAction();
        LocationPatternConfiguration beforeLocations = configuration.getLocations();
        try (H2Server server = new H2Server("not blocked")) {
            LocationPatternConfiguration blocked = new LocationPatternConfiguration();
            blocked.addMatch(new DefaultLocationMatch(new Location(null, "127.0.0.1", server.port(), "/blocked/*", null)));
            // Action 1 is the one this test expects to answer with a 403.
            configuration.setAction(1);
            configuration.setLocations(blocked);
            configuration.setToolEnabled(true);
            tool.update();
            withH2(server.port(), () -> {
                HttpResponse<String> response = client().send(request("https://127.0.0.1:" + server.port() + "/blocked/page"), HttpResponse.BodyHandlers.ofString());
                // The 403 comes back as HTTP/2, on the stream of the refused request.
                assertEquals(403, response.statusCode());
                assertEquals(HttpClient.Version.HTTP_2, response.version());
                // lastPath is set only when the server answers a finished stream, so null shows
                // that no request reached it.
                assertNull(server.lastPath, "the server never saw the request");
            });
        } finally {
            configuration.setToolEnabled(false);
            configuration.setAction(beforeAction);
            configuration.setLocations(beforeLocations);
            tool.update();
        }
    }

    /**
     * Forced to HTTP/2 and sent through the proxy's port; for https the client opens a CONNECT
     * tunnel and negotiates h2 by ALPN, trusting only the program's root through clientContext.
     */
    static HttpClient client() throws Exception {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", HeadlessProgram.proxyPort())))
                .sslContext(SslProxyingTest.clientContext())
                .build();
    }

    static HttpRequest request(String url) {
        // The 10-second timeout makes a stalled stream fail the test instead of hanging it.
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build();
    }

    static void withH2(int port, SslProxyingTest.ThrowingRunnable body) throws Exception {
        SslProxyingTest.withSslProxying(new Location(null, "127.0.0.1", port), true, body);
    }

    /**
     * A TLS server that speaks only h2 (ALPN), answering each request's headers with a 200 and the body.
     * Enough of RFC 9113 for one client: SETTINGS, PING, HEADERS (no CONTINUATION), DATA.
     */
    public static final class H2Server implements AutoCloseable {
        private final SSLServerSocket serverSocket;
        private final byte[] body;
        /**
         * Written by connection threads and read by the test thread, hence volatile; it stays null
         * until a stream is answered.
         */
        volatile String lastPath;

        public H2Server(String body) throws Exception {
            this.body = body.getBytes(StandardCharsets.UTF_8);
            SSLManager manager = HeadlessProgram.start().getSSLManager();
            CertificateInfo certificate = manager.getHostCertificate("127.0.0.1");
            SSLContext ssl = SSLContext.getInstance("TLS");
            // No trust managers are given; the server does not request client certificates.
            ssl.init(manager.getKeyManagers(certificate), null, null);
            serverSocket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            SSLParameters parameters = serverSocket.getSSLParameters();
            // h2 is the only protocol offered through ALPN.
            parameters.setApplicationProtocols(new String[]{"h2"});
            serverSocket.setSSLParameters(parameters);
            // Accepting and serving run on daemon threads, so a server left open does not keep the
            // JVM alive.
            Thread thread = new Thread(this::acceptLoop, "h2 test server");
            thread.setDaemon(true);
            thread.start();
        }

        public int port() {
            return serverSocket.getLocalPort();
        }

        private void acceptLoop() {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own thread, so one open h2 connection does not
                    // block the next accept.
                    Thread thread = new Thread(() -> serve((SSLSocket) socket), "h2 test connection");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // accept throws once close has closed the socket, which ends the loop.
                    return;
                }
            }
        }

        private void serve(SSLSocket socket) {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                in.readFully(new byte[24]); // connection preface
                // The server's first frame must be its own SETTINGS: type 4, no flags, stream 0,
                // and empty so every default stays.
                frame(out, 4, 0, 0, new byte[0]);
                // One HPACK decoder and one encoder per connection, since header table state
                // belongs to a connection; 4096 is the initial header table size HTTP/2 peers
                // start with.
                Decoder decoder = new Decoder(16384, 4096);
                Encoder encoder = new Encoder(4096);
                // Maps a stream id to the :path from its HEADERS frame until the stream's
                // END_STREAM is seen and the stream is answered.
                Map<Integer, String> paths = new HashMap<>();
                while (true) {
                    // A frame header is 9 bytes: a 24-bit length, type, flags and a 31-bit stream
                    // id with the reserved top bit masked off; length bytes 00 40 00 give 16384.
                    int length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                    int type = in.readUnsignedByte();
                    int flags = in.readUnsignedByte();
                    int stream = in.readInt() & 0x7fffffff;
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    // A SETTINGS frame without the ACK flag is acknowledged with an empty SETTINGS
                    // ACK; the peer's ACKs of ours need no answer.
                    if (type == 4 && (flags & 1) == 0) {
                        frame(out, 4, 1, 0, new byte[0]);
                    } else if (type == 6 && (flags & 1) == 0) {
                        frame(out, 6, 1, 0, payload);
                    } else if (type == 7) {
                        return;
                    } else if (type == 1) {
                        // With PADDED (0x08) the first byte is the pad length, which is cut from
                        // the end; with PRIORITY (0x20) five more bytes are skipped. For flags
                        // 0x28, a 20-byte payload and pad length 3, bytes 6 up to 17 are decoded.
                        int start = (flags & 0x08) != 0 ? 1 : 0;
                        int end = payload.length - ((flags & 0x08) != 0 ? payload[0] & 0xff : 0);
                        start += (flags & 0x20) != 0 ? 5 : 0;
                        Map<String, String> headers = new HashMap<>();
                        decoder.decode(new ByteArrayInputStream(payload, start, end - start),
                                (name, value, sensitive) -> headers.put(new String(name, StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8)));
                        // The block is closed after each frame, as every header block is taken to
                        // fit in one frame.
                        decoder.endHeaderBlock();
                        paths.put(stream, headers.get(":path"));
                    }
                    // A request is answered when END_STREAM (flag 1) arrives on its HEADERS or a
                    // later DATA frame; removing the path means each stream is answered once. DATA
                    // payloads are otherwise ignored.
                    if ((type == 1 || type == 0) && (flags & 1) != 0 && paths.containsKey(stream)) {
                        lastPath = paths.remove(stream);
                        ByteArrayOutputStream block = new ByteArrayOutputStream();
                        // Response headers are encoded with HPACK; false means not marked
                        // sensitive, so they may enter the dynamic table.
                        encoder.encodeHeader(block, bytes(":status"), bytes("200"), false);
                        encoder.encodeHeader(block, bytes("content-type"), bytes("text/plain"), false);
                        encoder.encodeHeader(block, bytes("content-length"), bytes(String.valueOf(body.length)), false);
                        // HEADERS with END_HEADERS (4), then the whole body as one DATA frame with
                        // END_STREAM (1).
                        frame(out, 1, 4, stream, block.toByteArray());
                        frame(out, 0, 1, stream, body);
                    }
                }
            } catch (IOException e) {
                // the peer went away
            }
        }

        private static byte[] bytes(String s) {
            return s.getBytes(StandardCharsets.US_ASCII);
        }

        /**
         * Being static synchronized, it holds the class lock, so writes from all connection
         * threads go one at a time and a frame's header and payload stay together. The length is
         * written in 24 bits, so a payload must be under 16 MiB.
         */
        private static synchronized void frame(OutputStream out, int type, int flags, int stream, byte[] payload) throws IOException {
            out.write(new byte[]{(byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, (byte) type, (byte) flags,
                    (byte) (stream >> 24), (byte) (stream >> 16), (byte) (stream >> 8), (byte) stream});
            out.write(payload);
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing stops the accept loop; each connection thread ends when its peer goes away.
            serverSocket.close();
        }
    }
}
