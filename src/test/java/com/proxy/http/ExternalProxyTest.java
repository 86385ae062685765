/*
 * Checks that the proxy sends plain HTTP requests through a configured upstream proxy, answers
 * that proxy's Basic and NTLM credential challenges, and skips it for bypass domains. One program
 * context is started for the whole class. Before each test the HTTP external-proxy settings are
 * saved; after it they are restored and reapplied, and the fake upstream is closed. Each test
 * starts the fake upstream with startUpstream and points the settings at it with useUpstream. It
 * then sends a GET through the program's proxy and compares what the upstream logged in seen, the
 * request lines and credentials, with the expected sequence.
 */
package com.proxy.http;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.DecodeResult;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyServer;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ExternalProxyTest {

    /**
     * Started once in start and shared by every test, so the settings each test changes belong to
     * one running program and must be put back afterwards.
     */
    private static CharlesContext ctx;

    /** What the upstream proxy was sent: each request's first line, and its Proxy-Authorization header if any. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * The fake upstream of the current test; it stays null for a test that starts none, so
     * restoreSettings closes it only when set.
     */
    private ServerSocket upstream;

    /**
     * Looked up again before each test; tests and restoreSettings change these same two objects,
     * so what is saved below is exactly what gets restored.
     */
    private ExternalProxyConfiguration xconf;
    private DecodeResult http;
    /**
     * Values from before the test, written back by restoreSettings so that one test's upstream
     * host, port or credentials do not carry into the next.
     */
    private boolean oldEnabled;
    private boolean oldBypassLocalhost;
    private List<String> oldBypassDomains;
    private boolean oldActive;
    private String oldHost;
    private int oldPort;
    private boolean oldRequiresAuthentication;
    private String oldUsername;
    private String oldPassword;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    @BeforeEach
    void saveSettings() {
        xconf = ctx.getConfiguration().getExternalProxyConfiguration();
        http = xconf.getConfigurations().get(ProxyServer.SCHEME_HTTP).getMutable();
        oldEnabled = xconf.isEnabled();
        oldBypassLocalhost = xconf.isAlwaysBypassLocalhost();
        // Only the list reference is kept; the bypass test installs a new list rather than
        // changing this one, so setting the reference back restores the old contents.
        oldBypassDomains = xconf.getBypassDomains();
        oldActive = http.isActive();
        oldHost = http.getHost();
        oldPort = http.getPort();
        oldRequiresAuthentication = http.isRequiresAuthentication();
        oldUsername = http.getUsername();
        oldPassword = http.getPassword();
    }

    @AfterEach
    void restoreSettings() throws IOException {
        xconf.setEnabled(oldEnabled);
        xconf.setAlwaysBypassLocalhost(oldBypassLocalhost);
        xconf.setBypassDomains(oldBypassDomains);
        http.setActive(oldActive);
        http.setHost(oldHost);
        http.setPort(oldPort);
        http.setRequiresAuthentication(oldRequiresAuthentication);
        http.setUsername(oldUsername);
        http.setPassword(oldPassword);
        // Applies the restored values to the running proxy, in the same way useUpstream applied
        // the test's values.
        ctx.getProxyManager().applyExternalProxy();
        // Closing the socket makes the upstream thread's accept throw, and its loop then ends
        // because the socket reports closed.
        if (upstream != null) {
            upstream.close();
        }
    }

    /**
     * Starts a small upstream proxy on 127.0.0.1 that answers every request itself. With a realm it asks
     * for Basic proxy credentials first (407) on the same connection; with the realm NTLM it asks for NTLM, answers a
     * Type 1 message with a Type 2 challenge, and takes a Type 3 answer only on the connection it challenged.
     */
    private ServerSocket startUpstream(String realm) throws IOException {
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Connections are served one at a time on this single thread, each to its end before
            // the next accept.
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    OutputStream out = socket.getOutputStream();
                    String line;
                    // Reset for each connection: an NTLM Type 3 answer is accepted only after a
                    // Type 1 was challenged on this same socket, which is how the NTLM test proves
                    // the handshake stayed on one connection.
                    boolean challenged = false;
                    // Several requests may arrive on one connection: a 407 continues this loop for
                    // the retry, while the 200 breaks out and the socket is closed by the
                    // try-with-resources.
                    while ((line = in.readLine()) != null) {
                        String requestLine = line;
                        String authorization = null;
                        // Reads header lines up to the blank line; no request body is read, so any
                        // body would be taken as the next request line.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            // A case-insensitive match on the 20 characters of the header name, so
                            // "proxy-authorization: Basic abc" gives the value "Basic abc" after
                            // substring and trim.
                            if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20)) {
                                authorization = line.substring(20).trim();
                            }
                        }
                        seen.add(authorization == null ? requestLine : requestLine + " [" + authorization + "]");
                        if ("NTLM".equals(realm)) {
                            byte[] token = authorization != null && authorization.startsWith("NTLM ")
                                ? Base64.getDecoder().decode(authorization.substring(5)) : null;
                            String challenge = null;
                            // Byte 8 is the first byte of the message type that follows the 8-byte
                            // NTLM signature; 1 marks a Type 1 message, which is answered with a
                            // Type 2 challenge built from it with a fixed challenge and the domain
                            // CORP.
                            if (token != null && token[8] == 1) {
                                challenged = true;
                                challenge = " " + Base64.getEncoder().encodeToString(
                                    new Type2Message(new Type1Message(token), "8bytes!!".getBytes(StandardCharsets.US_ASCII), "CORP").toByteArray());
                            } else if (token == null || !challenged) {
                                challenge = "";
                            }
                            if (challenge != null) {
                                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM" + challenge
                                    + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                                out.flush();
                                continue;
                            }
                        } else if (realm != null && authorization == null) {
                            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"" + realm
                                + "\"\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            out.flush();
                            continue;
                        }
                        // The 200 says Connection: close and the loop breaks, so each connection
                        // ends after its one successful answer.
                        byte[] body = "answered by upstream".getBytes(StandardCharsets.UTF_8);
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.write(body);
                        out.flush();
                        break;
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return serverSocket;
    }

    /** Points the HTTP external proxy at the port, with localhost not bypassed, and applies it as the settings do. */
    private void useUpstream(int port) {
        http.setHost("127.0.0.1");
        http.setPort(port);
        http.setActive(true);
        xconf.setAlwaysBypassLocalhost(false);
        xconf.setEnabled(true);
        // Applied last, after every value above is set.
        ctx.getProxyManager().applyExternalProxy();
    }

    @Test
    void requestGoesThroughUpstreamProxy() throws Exception {
        upstream = startUpstream(null);
        useUpstream(upstream.getLocalPort());
        // no server listens on this port: only the upstream proxy can answer
        String url = "http://127.0.0.1:" + HeadlessProgram.freePort() + "/via/upstream";
        String[] reply = HeadlessProgram.get(url, HeadlessProgram.httpProxy());
        assertEquals("200", reply[0]);
        assertEquals("answered by upstream", reply[1]);
        // Exactly one entry, in absolute form with scheme, host and port, shows that a single
        // request reached the upstream as a proxy request.
        assertEquals(List.of("GET " + url + " HTTP/1.1"), seen, "upstream got the request in absolute form");
        // Matched by path and COMPLETE status, so a record of a still-running exchange does not
        // satisfy the check.
        Transaction tx = HeadlessProgram.awaitTransaction(t -> "/via/upstream".equals(t.getPath()) && t.getStatus() == ProxyEventStatus.COMPLETE);
        assertNotNull(tx, "transaction recorded");
        assertEquals("answered by upstream", tx.getDecodedResponseBodyAsString());
    }

    @Test
    void upstreamAskingForCredentialsGetsThem() throws Exception {
        // The first entry carries no credentials and got the 407; the second is the retry carrying
        // Basic credentials for the user and the password secret.
        String url = getWithCredentials("upstream", "user", "/via/upstream/auth");
        // user:secret in Base64
        assertEquals(List.of("GET " + url + " HTTP/1.1", "GET " + url + " HTTP/1.1 [Basic dXNlcjpzZWNyZXQ=]"), seen);
    }

    @Test
    void upstreamAskingForNtlmGetsTheHandshakeOnOneConnection() throws Exception {
        getWithCredentials("NTLM", "CORP\\user", "/via/upstream/ntlm");
        // Three entries: the bare request got the NTLM challenge, the Type 1 got the Type 2, and
        // the Type 3 got the 200 that getWithCredentials asserts; a Type 3 on a fresh connection
        // would have got another 407 and added entries.
        assertEquals(3, seen.size(), "no credentials, Type 1, Type 3: " + seen);
        String answer = seen.get(2);
        // Takes the Base64 text between "[NTLM ", 6 characters long, and the closing bracket.
        Type3Message type3 = new Type3Message(Base64.getDecoder().decode(answer.substring(answer.indexOf("[NTLM ") + 6, answer.length() - 1)));
        assertEquals("user", type3.getUser());
        assertEquals("CORP", type3.getDomain());
        assertTrue(type3.getNTResponse().length > 0, "an NT response to the challenge");
    }

    /**
     * Gets the path through an upstream proxy that asks for credentials in the realm, the user's password being
     * "secret"; returns the URL asked for.
     */
    private String getWithCredentials(String realm, String username, String path) throws Exception {
        upstream = startUpstream(realm);
        // Credentials are set before useUpstream so that its apply call includes them.
        http.setRequiresAuthentication(true);
        http.setUsername(username);
        http.setPassword("secret");
        useUpstream(upstream.getLocalPort());
        String url = "http://127.0.0.1:" + HeadlessProgram.freePort() + path;
        String[] reply = HeadlessProgram.get(url, HeadlessProgram.httpProxy());
        assertEquals("200", reply[0]);
        assertEquals("answered by upstream", reply[1]);
        return url;
    }

    @Test
    void bypassedHostThatRefusesIsReportedAsDirectFailure() throws Exception {
        upstream = startUpstream(null);
        xconf.setBypassDomains(new ArrayList<>(List.of("127.0.0.1")));
        useUpstream(upstream.getLocalPort());
        String[] reply = HeadlessProgram.get("http://127.0.0.1:" + HeadlessProgram.freePort() + "/bypassed", HeadlessProgram.httpProxy());
        assertTrue(seen.isEmpty(), "bypassed host not sent upstream: " + seen);
        // A 5xx status with the proxy's Connection Failed page, together with an empty seen, shows
        // the failure came from the direct attempt and not from the upstream.
        assertTrue(reply[0].startsWith("5"), reply[0]);
        assertTrue(reply[1].contains("<title>Connection Failed</title>"), reply[1]);
    }
}
