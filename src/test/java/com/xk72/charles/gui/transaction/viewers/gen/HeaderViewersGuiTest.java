/*
 * Each test sends a GET through the proxy to a single-use local server that answers with chosen
 * headers and body, then waits for the recorded transaction. It shows the transaction in the
 * session window, picks the Request or Response viewer tab by title and checks the text shown. The
 * two header maps let one helper cover cookies, the query string, authentication and gzip.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.assertShows;
import static com.xk72.charles.gui.GuiProgram.pick;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The viewers of headers and encodings: cookies, query string, authentication and compressed bodies, each shown for a
 * recorded transaction selected in the session window.
 */
class HeaderViewersGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void cookieViewers() throws Exception {
        // The cookie goes out as a request header and the server sets another, one for each side's
        // cookie viewer.
        exchange("/viewers/cookies", Map.of("Cookie", "r2cookie=r2cookievalue"), Map.of("Set-Cookie", "r2set=r2setvalue; Path=/"), "text/plain", "cookies".getBytes(StandardCharsets.UTF_8));
        select("/viewers/cookies");
        assertShows(pick("Request", "Cookies"), "r2cookie", "r2cookievalue");
        assertShows(pick("Response", "Set Cookie"), "r2set", "r2setvalue");
    }

    @Test
    void queryStringViewer() throws Exception {
        exchange("/viewers/query?r2param=r2arg&other=two", Map.of(), Map.of(), "text/plain", "query".getBytes(StandardCharsets.UTF_8));
        // The recorded path leaves out the query string, so select matches on the bare path.
        select("/viewers/query");
        assertShows(pick("Request", "Query String"), "r2param", "r2arg", "other");
    }

    @Test
    void authenticationViewerDecodesBasic() throws Exception {
        // Basic credentials are user:password in Base64, and the viewer is expected to decode them
        // back into both parts.
        String credentials = Base64.getEncoder().encodeToString("r2user:r2secret".getBytes(StandardCharsets.UTF_8));
        exchange("/viewers/auth", Map.of("Authorization", "Basic " + credentials), Map.of(), "text/plain", "auth".getBytes(StandardCharsets.UTF_8));
        select("/viewers/auth");
        assertShows(pick("Request", "Authentication"), "r2user", "r2secret");
    }

    @Test
    void gzipResponseShownDecoded() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so toByteArray must come after the try
        // block.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write("gzipped words shown plain".getBytes(StandardCharsets.UTF_8));
        }
        exchange("/viewers/gzip", Map.of("Accept-Encoding", "gzip"), Map.of("Content-Encoding", "gzip"), "text/plain", gzipped.toByteArray());
        Transaction recorded = select("/viewers/gzip");
        assertShows(pick("Response", "Text"), "gzipped words shown plain");
        // When the program stored the body already decoded there are no compressed bytes to show,
        // so the Compressed tab is checked only otherwise.
        if (!recorded.isResponseBodyDecoded()) {
            // the body as it came, gzip's magic bytes first
            assertShows(pick("Response", "Compressed"), "1f 8b");
        }
    }

    // helpers

    /**
     * Sends a GET with the request headers through the program to a server answering with the response headers and
     * body.
     */
    private static void exchange(String pathAndQuery, Map<String, String> requestHeaders, Map<String, String> responseHeaders, String contentType, byte[] body) throws Exception {
        HttpServer server = HeadlessProgram.server(exchange -> {
            // Content-Type is set first, so a same-named entry in the map would replace it.
            exchange.getResponseHeaders().set("Content-Type", contentType);
            responseHeaders.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            // The length is the body as given, which in the gzip test is the compressed bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery).openConnection(GuiProgram.proxy());
            // Caching is off, so every exchange goes through the proxy.
            connection.setUseCaches(false);
            // Each map entry becomes a request header; an empty map sends none.
            requestHeaders.forEach(connection::setRequestProperty);
            assertEquals(200, connection.getResponseCode());
            connection.getInputStream().readAllBytes();
        } finally {
            server.stop(0);
        }
    }

    private static Transaction select(String path) throws Exception {
        // Waits for both the response header and the body, so viewers that read the body have it.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null && t.getResponseBody() != null);
        assertNotNull(recorded, "recorded " + path);
        // The transaction is shown on the Swing thread, and a failure names the path.
        assertTrue(GuiProgram.onEdt(() -> GuiProgram.showInSession(recorded)), "selected " + path);
        return recorded;
    }
}
