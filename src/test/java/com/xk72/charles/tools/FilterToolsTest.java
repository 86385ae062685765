/*
 * Drives each filter tool by filling its configuration, enabling it and calling update(), then
 * sends requests through HeadlessProgram.httpProxy() and restores the old settings with a second
 * update() in finally. A fresh echo server runs for each test; its handler stores the last request
 * headers in the shared received field and answers with its name and request URI plus fixed cache
 * and cookie headers. Assertions can therefore see both what the proxy sent upstream and what it
 * passed back to the client. The get and post helpers use HttpURLConnection directly, and Reply
 * adds case-insensitive header lookup.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration;
import com.xk72.charles.tools.DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filter tools driven through the running headless program: each is set up as its settings panel
 * would (configuration filled in, tool enabled, update()) and requests go through the proxy to a
 * local server.
 */
class FilterToolsTest {

    /**
     * Set once for the class and shared by all tests to look up tools.
     */
    private static CharlesContext ctx;

    /** The request headers the echo server last received. */
    private volatile Headers received;
    private HttpServer server;
    private String base;

    @BeforeAll
    static void start() throws Exception {
        ctx = HeadlessProgram.start();
    }

    @BeforeEach
    void startServer() throws IOException {
        // Named "origin", so unmapped answers read like "origin /other".
        server = HeadlessProgram.server(echo("origin"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** Answers with the name, the path and the query it was asked for, and with caching and cookie headers. */
    private HttpHandler echo(String name) {
        return exchange -> {
            // Overwritten by each request, so it only ever holds the latest request's headers; it
            // is written before the response is sent, so the test sees it once its request
            // returns.
            received = exchange.getRequestHeaders();
            // The request body is read in full before answering.
            exchange.getRequestBody().readAllBytes();
            // getRequestURI keeps the query, so "/old/page?a=1" answered by "dest" gives "dest
            // /old/page?a=1".
            byte[] body = (name + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            Headers h = exchange.getResponseHeaders();
            h.set("Content-Type", "text/plain");
            h.set("ETag", "\"v1\"");
            h.set("Last-Modified", "Wed, 01 Jan 2025 00:00:00 GMT");
            // A far-future Expires that the No Caching test expects to come back as "0".
            h.set("Expires", "Thu, 01 Jan 2037 00:00:00 GMT");
            h.set("Set-Cookie", "session=abc");
            // The length is the byte count of the UTF-8 body, not the string's length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    /** A GET through the proxy with extra request headers; gives the connection after the body is read. */
    private static Reply get(String url, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(HeadlessProgram.httpProxy());
        // Turned off so the JDK's own response cache cannot answer in place of the proxy.
        connection.setUseCaches(false);
        // Headers come as name/value pairs, e.g. ("Cookie", "user=me"); an odd count runs past the
        // array on headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        int status = connection.getResponseCode();
        // For a status of 400 or more HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it can be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Headers are read before disconnect and kept in the Reply.
        Reply reply = new Reply(status, connection.getHeaderFields(), body);
        connection.disconnect();
        return reply;
    }

    /** A POST through the proxy; gives the answer's body. */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(HeadlessProgram.httpProxy());
        // Needed before getOutputStream, which turns the request into a POST with this body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return answer;
    }

    private record Reply(int status, Map<String, List<String>> headers, String body) {
        /**
         * Searches without regard to case, since the keys keep the server's spelling; several
         * values are joined with ", ", and a missing header gives null. The status line's null key
         * never matches.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return String.join(", ", e.getValue());
                }
            }
            return null;
        }
    }

    /**
     * One DefaultLocationMatch per location; with no arguments the configuration has no matches.
     */
    private static LocationPatternConfiguration locations(Location... locations) {
        LocationPatternConfiguration configuration = new LocationPatternConfiguration();
        for (Location location : locations) {
            configuration.addMatch(new DefaultLocationMatch(location));
        }
        return configuration;
    }

    private Location serverLocation() {
        // Host and port of this test's echo server, with no path, so every path on it matches.
        return new Location(null, "127.0.0.1", server.getAddress().getPort());
    }

    @Test
    void mapRemoteSendsTheRequestToTheDestination() throws Exception {
        HttpServer dest = HeadlessProgram.server(echo("dest"));
        MapTool tool = ctx.getTool(MapTool.class);
        MapTool$MapConfiguration configuration = (MapTool$MapConfiguration) tool.getConfiguration();
        // Restored in finally along with the enabled flag.
        List<MapTool$MapConfiguration$MapMapping> before = configuration.getMappings();
        try {
            List<MapTool$MapConfiguration$MapMapping> mappings = new ArrayList<>();
            mappings.add(new MapTool$MapConfiguration$MapMapping(new Location("http", "127.0.0.1", server.getAddress().getPort(), "/old/*", null),
                Location.parseURL("http://127.0.0.1:" + dest.getAddress().getPort() + "/new/")));
            mappings.add(new MapTool$MapConfiguration$MapMapping(new Location("http", "127.0.0.1", server.getAddress().getPort(), "/drop/*", null),
                Location.parseURL("http://127.0.0.1:" + dest.getAddress().getPort() + "/new/?-")));
            configuration.setMappings(mappings);
            configuration.setToolEnabled(true);
            // The new mappings and enabled flag only act on traffic after update().
            tool.update();

            Reply reply = get(base + "/old/page?a=1");
            assertEquals(200, reply.status());
            assertEquals("dest /new/page?a=1", reply.body());
            // The upstream Host header is rewritten to the destination's host and port.
            assertEquals("127.0.0.1:" + dest.getAddress().getPort(), received.getFirst("Host"), "Host header follows the mapping");
            // a path outside the source pattern is not mapped
            assertEquals("origin /other", get(base + "/other").body());
            // a destination query of "-" removes the request's query
            assertEquals("dest /new/x", get(base + "/drop/x?a=1").body());
        } finally {
            configuration.setToolEnabled(false);
            configuration.setMappings(before);
            tool.update();
            dest.stop(0);
        }
    }

    @Test
    void mapLocalServesTheFile() throws Exception {
        // Created under HeadlessProgram.dir() and served back by path.
        Path file = Files.createTempFile(HeadlessProgram.dir(), "local", ".txt");
        Files.writeString(file, "served from a local file");
        withMapLocal("/local.txt", file.toString(), () -> {
            Reply reply = get(base + "/local.txt");
            assertEquals(200, reply.status());
            assertEquals("served from a local file", reply.body());
            // The answer names the local file it came from in this header.
            assertEquals(file.toString(), reply.header("X-Charles-Map-Local"));
            // the local server reads the whole request, body included, before it answers and closes
            assertEquals("served from a local file", post(base + "/local.txt", "x".repeat(200000)));
        });
    }

    /**
     * A directory mapping serves the files below it, and a request that climbs out of it with ".." is
     * passed on to the server instead.
     */
    @Test
    void mapLocalDirectoryStaysInsideTheDirectory() throws Exception {
        // Layout root/www/index.html inside the mapped folder and root/secret.txt beside it, so
        // "/site/../secret.txt" would reach root/secret.txt if followed.
        Path root = Files.createTempDirectory(HeadlessProgram.dir(), "site");
        Path site = Files.createDirectory(root.resolve("www"));
        Files.writeString(site.resolve("index.html"), "inside");
        Files.writeString(root.resolve("secret.txt"), "outside");
        withMapLocal("/site/*", site.toString(), () -> {
            assertEquals("inside", get(base + "/site/index.html").body());
            // sent raw, since URL clients remove the dot segments themselves
            String answer = HeadlessProgram.raw("GET " + base + "/site/../secret.txt HTTP/1.1\r\nHost: 127.0.0.1:" + server.getAddress().getPort()
                + "\r\nConnection: close\r\n\r\n");
            assertFalse(answer.contains("outside"), answer);
            // The origin's echo shows the request was passed on with its dot segments unchanged.
            assertTrue(answer.contains("origin /site/../secret.txt"), answer);
        });
    }

    /**
     * Like Runnable, but the body may throw checked exceptions such as IOException.
     */
    private interface Check {
        void run() throws Exception;
    }

    /**
     * Runs the check with Map Local on and one mapping of the server's path to the local file or directory, then
     * puts the tool back.
     */
    private void withMapLocal(String path, String local, Check check) throws Exception {
        MapLocalTool tool = ctx.getTool(MapLocalTool.class);
        MapLocalTool$MapLocalConfiguration configuration = (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
        List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> before = configuration.getMappings();
        try {
            List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<>();
            mappings.add(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(new Location("http", "127.0.0.1", server.getAddress().getPort(), path, null),
                local, true));
            configuration.setMappings(mappings);
            configuration.setToolEnabled(true);
            tool.update();
            // Runs only after update(), so the mapping is live during the check.
            check.run();
        } finally {
            configuration.setToolEnabled(false);
            configuration.setMappings(before);
            tool.update();
        }
    }

    @Test
    void noCachingRemovesTheCacheHeaders() throws Exception {
        NoCachingTool tool = ctx.getTool(NoCachingTool.class);
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration) tool.getConfiguration();
        boolean beforeSelected = configuration.isUseSelectedLocations();
        LocationPatternConfiguration beforeLocations = configuration.getLocations();
        try {
            // Limits the tool to the listed locations, here only the echo server.
            configuration.setUseSelectedLocations(true);
            configuration.setLocations(locations(serverLocation()));
            configuration.setToolEnabled(true);
            tool.update();

            // The echo server never answers 304, so the checks rest on headers, not on the status.
            Reply reply = get(base + "/cached", "If-None-Match", "\"v1\"", "If-Modified-Since", "Wed, 01 Jan 2025 00:00:00 GMT");
            assertEquals(200, reply.status());
            assertNull(received.getFirst("If-None-Match"));
            assertNull(received.getFirst("If-Modified-Since"));
            assertEquals("no-cache", received.getFirst("Pragma"));
            // On the way back, validators are removed, Expires becomes "0" and Cache-Control
            // "no-cache".
            assertNull(reply.header("ETag"));
            assertNull(reply.header("Last-Modified"));
            assertEquals("0", reply.header("Expires"));
            assertEquals("no-cache", reply.header("Cache-Control"));
        } finally {
            configuration.setToolEnabled(false);
            configuration.setUseSelectedLocations(beforeSelected);
            configuration.setLocations(beforeLocations);
            tool.update();
        }
    }

    /** Limited to selected locations, the tool leaves other hosts alone. */
    @Test
    void blockCookiesOnlyOnSelectedLocations() throws Exception {
        // Not in the tool's locations, so its traffic must pass untouched.
        HttpServer other = HeadlessProgram.server(echo("other"));
        BlockCookiesTool tool = ctx.getTool(BlockCookiesTool.class);
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration) tool.getConfiguration();
        boolean beforeSelected = configuration.isUseSelectedLocations();
        LocationPatternConfiguration beforeLocations = configuration.getLocations();
        try {
            configuration.setUseSelectedLocations(true);
            configuration.setLocations(locations(serverLocation()));
            configuration.setToolEnabled(true);
            tool.update();

            Reply reply = get(base + "/cookies", "Cookie", "user=me");
            assertEquals(200, reply.status());
            assertNull(received.getFirst("Cookie"));
            assertNull(reply.header("Set-Cookie"));

            // received now holds the other server's headers, since each echo request overwrites
            // it.
            reply = get("http://127.0.0.1:" + other.getAddress().getPort() + "/cookies", "Cookie", "user=me");
            assertEquals("user=me", received.getFirst("Cookie"));
            assertEquals("session=abc", reply.header("Set-Cookie"));
        } finally {
            configuration.setToolEnabled(false);
            configuration.setUseSelectedLocations(beforeSelected);
            configuration.setLocations(beforeLocations);
            tool.update();
            other.stop(0);
        }
    }

    @Test
    void allowListRejectsOtherLocations() throws Exception {
        HttpServer other = HeadlessProgram.server(echo("other"));
        WhitelistTool tool = ctx.getTool(WhitelistTool.class);
        WhitelistConfiguration configuration = (WhitelistConfiguration) tool.getConfiguration();
        int beforeAction = configuration.getAction();
        LocationPatternConfiguration beforeLocations = configuration.getLocations();
        try {
            // The asserts below show action 1 giving a 403 for locations outside the list.
            configuration.setAction(1);
            configuration.setLocations(locations(serverLocation()));
            configuration.setToolEnabled(true);
            tool.update();

            assertEquals("origin /allowed", get(base + "/allowed").body());
            assertEquals(403, get("http://127.0.0.1:" + other.getAddress().getPort() + "/rejected").status());
        } finally {
            configuration.setToolEnabled(false);
            configuration.setAction(beforeAction);
            configuration.setLocations(beforeLocations);
            tool.update();
            other.stop(0);
        }
    }

    /** The block list answers 403 or drops the connection, as its action says. */
    @Test
    void blockListRejectsSelectedLocations() throws Exception {
        BlacklistTool tool = ctx.getTool(BlacklistTool.class);
        WhitelistConfiguration configuration = (WhitelistConfiguration) tool.getConfiguration();
        int beforeAction = configuration.getAction();
        LocationPatternConfiguration beforeLocations = configuration.getLocations();
        try {
            configuration.setAction(1);
            configuration.setLocations(locations(new Location(null, "127.0.0.1", server.getAddress().getPort(), "/blocked/*", null)));
            configuration.setToolEnabled(true);
            tool.update();

            assertEquals(403, get(base + "/blocked/page").status());
            assertEquals("origin /open", get(base + "/open").body());

            // Changing the action needs only update(); the locations stay in place.
            configuration.setAction(0);
            tool.update();
            // Sent raw so a dropped connection shows up as an empty answer rather than a client
            // exception.
            String answer = HeadlessProgram.raw("GET " + base + "/blocked/page HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
            assertEquals("", answer, "connection dropped without an answer");
        } finally {
            configuration.setToolEnabled(false);
            configuration.setAction(beforeAction);
            configuration.setLocations(beforeLocations);
            tool.update();
        }
    }

    @Test
    void dnsSpoofingResolvesAMadeUpName() throws Exception {
        DNSSpoofingTool tool = ctx.getTool(DNSSpoofingTool.class);
        DNSSpoofingConfiguration configuration = (DNSSpoofingConfiguration) tool.getConfiguration();
        List<DNSSpoof> before = configuration.getSpoofs();
        try {
            // Maps the made-up name to 127.0.0.1.
            DNSSpoof spoof = new DNSSpoof();
            spoof.setName("spoofed.invalid");
            spoof.setAddress("127.0.0.1");
            List<DNSSpoof> spoofs = new ArrayList<>();
            spoofs.add(spoof);
            configuration.setSpoofs(spoofs);
            configuration.setToolEnabled(true);
            tool.update();

            Reply reply = get("http://spoofed.invalid:" + server.getAddress().getPort() + "/spoofed");
            assertEquals(200, reply.status());
            assertEquals("origin /spoofed", reply.body());
            // Only the address is spoofed; the Host header keeps the made-up name and port.
            assertEquals("spoofed.invalid:" + server.getAddress().getPort(), received.getFirst("Host"));
        } finally {
            configuration.setToolEnabled(false);
            configuration.setSpoofs(before);
            tool.update();
        }
    }
}
