/*
 * Checks SSL proxying: a host on the SSL location list is decrypted and recorded request by
 * request, while other hosts and excluded ones are only tunnelled. A server with a self-signed
 * certificate fails with a recorded handshake error, and the details of both TLS handshakes are
 * recorded. The file also supplies helpers used by the HTTP/2 test: httpsServer starts a local
 * HTTPS server, clientContext builds a client that trusts only the program's root certificate, and
 * withSslProxying switches SSL proxying on for a location around a body. Settings are changed and
 * restored inside withSslProxying, so each test makes all its requests and checks within the body
 * it passes.
 */
package com.proxy.ssl;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.ssl.SelfSignedCertificateGenerator;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEventStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class SslProxyingTest {

    @BeforeAll
    static void start() throws Exception {
        HeadlessProgram.start();
    }

    /**
     * An HTTPS server on 127.0.0.1 whose certificate is one the program's root signed, as a server
     * known to the proxy and its clients would be; it answers every path with its body.
     */
    public static HttpsServer httpsServer(String body) throws Exception {
        SSLManager manager = HeadlessProgram.start().getSSLManager();
        return httpsServer(body, manager.getKeyManagers(manager.getHostCertificate("127.0.0.1")));
    }

    static HttpsServer httpsServer(String body, KeyManager[] keyManagers) throws Exception {
        // Only key managers are given; the server asks for no client certificate.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers, null, null);
        // Port 0 picks a free port, which callers read back through getAddress; a backlog of 0
        // leaves it at the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The root context matches every request path.
        server.createContext("/", HeadlessProgram.respond(200, "text/plain", body));
        server.start();
        return server;
    }

    /**
     * A client context that trusts the root certificate from the data directory's ca folder, as a
     * user installs it.
     */
    public static SSLContext clientContext() throws Exception {
        X509Certificate root;
        // The file is read as the single X.509 certificate it holds.
        try (InputStream in = new java.io.FileInputStream(HeadlessProgram.start().getSSLManager().getCACertificateFile())) {
            root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // An empty in-memory PKCS12 store, initialised by load(null, null), that holds just the
        // root; the client then trusts only certificates that chain to it.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("root", root);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, factory.getTrustManagers(), null);
        return ssl;
    }

    static String[] get(String url, SSLContext ssl) throws Exception {
        // Opened through the program's proxy, so the HTTPS request goes through a CONNECT tunnel;
        // when the proxy decrypts, the client's TLS session is with the proxy.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection(HeadlessProgram.httpProxy());
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        connection.setUseCaches(false);
        // the tunnel ends with the exchange, so it is recorded complete
        connection.setRequestProperty("Connection", "close");
        // Connection, TLS and error-status failures surface here or on getInputStream as
        // IOException, which the untrusted-server test expects.
        int status = connection.getResponseCode();
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        // The status as a string at index 0 and the UTF-8 body at index 1.
        return new String[]{String.valueOf(status), body};
    }

    /**
     * Turns SSL proxying on for the location, runs the body, and puts the settings back.
     */
    public static void withSslProxying(Location location, boolean h2, ThrowingRunnable body) throws Exception {
        withSslProxying(location, null, h2, body);
    }

    /**
     * excluded may be null: nothing is then added to the exclude list, though the finally still
     * calls removeMatch with it.
     */
    static void withSslProxying(Location location, Location excluded, boolean h2, ThrowingRunnable body) throws Exception {
        CharlesContext context = HeadlessProgram.start();
        ProxyConfiguration config = context.getConfiguration().getProxyConfiguration();
        // The earlier flags are kept so the finally can put them back even when the body fails.
        boolean decrypt = config.isDecryptSSL();
        boolean supportsH2 = config.isSupportsH2();
        DefaultLocationMatch match = new DefaultLocationMatch(location);
        DefaultLocationMatch exclude = new DefaultLocationMatch(excluded);
        config.setDecryptSSL(true);
        config.setSupportsH2(h2);
        // The match object is kept so the finally removes exactly the one added here and leaves
        // other entries in place.
        config.getSSLLocations().addMatch(match);
        if (excluded != null) {
            config.getSSLExcludeLocations().addMatch(exclude);
        }
        // Applies the changed configuration to the running proxy before the body runs; the finally
        // applies again after restoring.
        context.getProxyManager().applyProxyConfiguration();
        try {
            body.run();
        } finally {
            config.getSSLLocations().removeMatch(match);
            config.getSSLExcludeLocations().removeMatch(exclude);
            config.setDecryptSSL(decrypt);
            config.setSupportsH2(supportsH2);
            context.getProxyManager().applyProxyConfiguration();
        }
    }

    /**
     * Lets bodies throw checked exceptions, such as those from HttpClient.send, which Runnable
     * does not allow.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void sslProxiedHostIsDecryptedAndOtherHostsTunnelled() throws Exception {
        HttpsServer proxied = httpsServer("decrypted body");
        HttpsServer other = httpsServer("tunnelled body");
        int proxiedPort = proxied.getAddress().getPort();
        int otherPort = other.getAddress().getPort();
        try {
            // Only the first server's location is included, so the other server, on its own port,
            // is left to be tunnelled.
            withSslProxying(new Location(null, "127.0.0.1", proxiedPort), false, () -> {
                SSLContext ssl = clientContext();
                String[] reply = get("https://127.0.0.1:" + proxiedPort + "/secret/page?q=1", ssl);
                assertEquals("200", reply[0]);
                assertEquals("decrypted body", reply[1]);

                // The recorded path leaves out the query, which is checked separately below.
                Transaction tx = HeadlessProgram.awaitTransaction(t -> "/secret/page".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
                assertNotNull(tx, "decrypted request recorded");
                assertEquals("https", tx.getProtocol());
                assertEquals("GET", tx.getMethod());
                assertEquals("q=1", tx.getQuery());
                assertEquals("decrypted body", tx.getDecodedResponseBodyAsString());

                // The other server's certificate also comes from the program's root, so success
                // alone does not show which route was taken; the recorded transactions do.
                reply = get("https://127.0.0.1:" + otherPort + "/hidden", ssl);
                assertEquals("tunnelled body", reply[1]);
                // A tunnelled host is recorded only as a CONNECT transaction marked as a tunnel,
                // with no transaction for the path inside it.
                Transaction tunnel = HeadlessProgram.awaitTransaction(t -> t.getPort() == otherPort && "CONNECT".equals(t.getMethod()) && t.getStatus() == ProxyEventStatus.COMPLETE);
                assertNotNull(tunnel, "tunnel recorded");
                assertEquals(Boolean.TRUE, tunnel.getTunnel());
                assertTrue(HeadlessProgram.transactions().stream().noneMatch(t -> "/hidden".equals(t.getPath())), "tunnelled request not decrypted");
            });
        } finally {
            proxied.stop(0);
            other.stop(0);
        }
    }

    /** An excluded location is tunnelled even when an included pattern also matches it. */
    @Test
    void exclusionWinsOverInclusion() throws Exception {
        HttpsServer excluded = httpsServer("excluded body");
        int port = excluded.getAddress().getPort();
        try {
            // The inclusion names the host without a port and the exclusion names host and port;
            // the test relies on both matching this server.
            withSslProxying(new Location(null, "127.0.0.1"), new Location(null, "127.0.0.1", port), false, () -> {
                assertEquals("excluded body", get("https://127.0.0.1:" + port + "/excluded", clientContext())[1]);
                assertNotNull(HeadlessProgram.awaitTransaction(t -> t.getPort() == port && "CONNECT".equals(t.getMethod()) && t.getStatus() == ProxyEventStatus.COMPLETE));
                assertTrue(HeadlessProgram.transactions().stream().noneMatch(t -> "/excluded".equals(t.getPath())), "excluded host not decrypted");
            });
        } finally {
            excluded.stop(0);
        }
    }

    /** A server whose certificate the proxy does not trust fails the request, and the failure is recorded. */
    @Test
    void untrustedServerIsRecordedAsFailed() throws Exception {
        // A self-signed certificate in a fresh temporary directory, not issued by the program's
        // root, for the upstream handshake to fail on.
        Path keyStore = Files.createTempDirectory("untrusted").resolve("server.p12");
        SelfSignedCertificateGenerator generator = new SelfSignedCertificateGenerator();
        generator.setKeyStoreFile(keyStore.toFile());
        generator.setPassword("secret".toCharArray());
        generator.generate();
        // The generated keystore is loaded with the password it was written with, and the key
        // managers use the same password for the private key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        HttpsServer untrusted = httpsServer("never seen", factory.getKeyManagers());
        int port = untrusted.getAddress().getPort();
        try {
            withSslProxying(new Location(null, "127.0.0.1", port), false, () -> {
                // The client's request fails as a whole; the test asks only that the exception is
                // an IOException.
                assertThrows(IOException.class, () -> get("https://127.0.0.1:" + port + "/untrusted", clientContext()));
                // The failure is found by port and a recorded exception rather than by path and
                // COMPLETE status.
                Transaction tx = HeadlessProgram.awaitTransaction(t -> t.getPort() == port && t.getException() != null);
                assertNotNull(tx, "failure recorded");
                assertInstanceOf(SSLHandshakeException.class, tx.getException());
            });
        } finally {
            untrusted.stop(0);
        }
    }

    /**
     * The TLS details recorded for a decrypted transaction match both handshakes: the one the client made
     * with the proxy (protocol, cipher suite, the client hello's extensions with its server name) and the
     * one the proxy made with the server, which is offered the client's server name.
     */
    @Test
    void tlsDetailsOfBothHandshakesAreRecorded() throws Exception {
        // A one-element array lets the handler lambda store the session the server saw, for checks
        // after the request.
        SSLSession[] upstream = new SSLSession[1];
        HttpsServer server = httpsServer("tls body");
        // The default handler is replaced by one that captures the server-side session and then
        // answers the same way.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            upstream[0] = ((HttpsExchange) exchange).getSSLSession();
            HeadlessProgram.respond(200, "text/plain", "tls body").handle(exchange);
        });
        int port = server.getAddress().getPort();
        String sni = "sni.r1.test";
        try {
            withSslProxying(new Location(null, "127.0.0.1", port), false, () -> {
                // A raw CONNECT on a plain socket, so that TLS parameters such as the server name
                // and protocol can be set on the client socket directly.
                try (Socket plain = new Socket("127.0.0.1", HeadlessProgram.proxyPort())) {
                    // The 10-second timeout makes a stalled proxy fail the read instead of hanging
                    // the test.
                    plain.setSoTimeout(10000);
                    plain.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    String connected = HeadlessProgram.readHead(plain.getInputStream());
                    assertTrue(connected.startsWith("HTTP/1.1 200"), connected);

                    // TLS is layered over the tunnel socket; autoClose set to true closes the
                    // plain socket along with it.
                    SSLSocket tls = (SSLSocket) clientContext().getSocketFactory().createSocket(plain, "127.0.0.1", port, true);
                    SSLParameters parameters = tls.getSSLParameters();
                    parameters.setServerNames(List.of(new SNIHostName(sni)));
                    // Limited to TLSv1.2 so that the negotiated and proposed protocols have a
                    // known value to compare.
                    parameters.setProtocols(new String[]{"TLSv1.2"});
                    tls.setSSLParameters(parameters);
                    tls.startHandshake();
                    SSLSession client = tls.getSession();
                    tls.getOutputStream().write(("GET /tls/page HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    String head = HeadlessProgram.readHead(tls.getInputStream());
                    assertTrue(head.startsWith("HTTP/1.1 200"), head);
                    // Reads exactly the 8 bytes of the known body after the head.
                    assertEquals("tls body", new String(tls.getInputStream().readNBytes("tls body".length()), StandardCharsets.ISO_8859_1));

                    Transaction tx = HeadlessProgram.awaitTransaction(t -> "/tls/page".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
                    assertNotNull(tx, "decrypted request recorded");
                    assertEquals("TLSv1.2", client.getProtocol());
                    // The client-side values recorded on the transaction must match the session
                    // the client itself got.
                    assertEquals(client.getProtocol(), tx.getClientSslProtocol());
                    assertEquals(client.getCipherSuite(), tx.getClientCipherSuite());
                    assertEquals("TLSv1.2", tx.getClientProposedSslProtocol());
                    assertNotNull(upstream[0]);
                    // The server-side values must match the session the server's handler captured.
                    assertEquals(upstream[0].getProtocol(), tx.getSslProtocol());
                    assertEquals(upstream[0].getCipherSuite(), tx.getCipherSuite());
                    assertEquals(List.of(new SNIHostName(sni)), ((ExtendedSSLSession) upstream[0]).getRequestedServerNames(), "the server is offered the client's server name");
                    // The server name is read from both recorded hellos: the client's to the proxy
                    // and the proxy's to the server.
                    assertEquals(sni, serverName(tx.getClientProposedExtensions()));
                    assertEquals(sni, serverName(tx.getProposedExtensions()));
                }
            });
        } finally {
            server.stop(0);
        }
    }

    /** The host name in the server_name extension (type 0) of a hello, or null. */
    private static String serverName(List<SSLExtension> extensions) {
        assertNotNull(extensions, "extensions recorded");
        for (SSLExtension extension : extensions) {
            if (extension.getType() == 0) {
                // list length (2), name type (1), name length (2), name
                byte[] data = extension.getData();
                // Everything after the 5 header bytes is taken as the name, which is exact when
                // the list holds one name: for sni.r1.test, 11 bytes, the data is 16 bytes and 16
                // - 5 = 11 bytes are read.
                return new String(data, 5, data.length - 5, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }
}
