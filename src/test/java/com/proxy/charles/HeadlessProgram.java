package com.proxy.charles;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts the headless program once per test JVM, as the README does: {@code Main -headless -config FILE}, with
 * the ports set in that file and the data directory in a temporary folder. Tests drive it over its ports.
 */
public final class HeadlessProgram {

    private static CharlesContext context;
    private static Path dir;
    private static int proxyPort;
    private static int socksPort;

    private HeadlessProgram() {
    }

    /**
     * Starts the program at most once per JVM. Later calls, from any test class, get the same
     * context.
     */
    public static synchronized CharlesContext start() throws IOException {
        // In that case dir stays null and both ports stay 0.
        if (context == null && CharlesContext.getInstance() != null) {
            // the GUI tests' program already runs in this JVM
            context = CharlesContext.getInstance();
        }
        if (context == null) {
            dir = Files.createTempDirectory("headless");
            // The socket is closed on return from freePort, so each port is only known to have
            // been free a moment ago.
            proxyPort = freePort();
            socksPort = freePort();
            Path config = dir.resolve("charles.config");
            // Tests read these values back to show that this file was the one used.
            Files.writeString(config, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<com.xk72.charles.config.CharlesConfiguration>\n"
                + "<startupConfiguration><checkUpdates>false</checkUpdates></startupConfiguration>\n"
                + "<proxyConfiguration><port>" + proxyPort + "</port><socksPort>" + socksPort + "</socksPort>"
                + "<enableSOCKSProxy>true</enableSOCKSProxy></proxyConfiguration>\n"
                + "</com.xk72.charles.config.CharlesConfiguration>\n");
            // Set before main runs, so the program's data goes under the temporary folder.
            System.setProperty("charles.data", dir.resolve("data").toString());
            com.xk72.charles.gui.Main.main(new String[]{"-headless", "-config", config.toString()});
            context = CharlesContext.getInstance();
        }
        return context;
    }

    public static Path dir() {
        return dir;
    }

    public static int proxyPort() {
        return proxyPort;
    }

    public static int socksPort() {
        return socksPort;
    }

    public static Proxy httpProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed on return, so nothing listens
     * there afterwards.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * An HTTP server on 127.0.0.1 whose every path is answered by the handler.
     */
    public static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 picks a free port, which server.getAddress() reports. The backlog 0 leaves the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static HttpHandler respond(int status, String contentType, String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Drains the request body before answering.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // An empty body gives length 0, which makes the server use chunked encoding; -1 would
            // mean no body at all.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    /**
     * Sends a GET through the given proxy and gives the status line's code and the body.
     */
    public static String[] get(String url, Proxy proxy) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setUseCaches(false);
        int status = connection.getResponseCode();
        // Statuses of 400 and up carry their body on the error stream. That stream may be null,
        // which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return new String[]{String.valueOf(status), body};
    }

    /** Writes the text to the proxy port and reads the answer until the connection closes. */
    public static String raw(String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Reads up to the blank line that ends a head, or to the end of the stream. */
    public static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time, so no byte past the blank line is taken from the stream.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            head.append((char) c);
        }
        return head.toString();
    }

    public static List<Transaction> transactions() {
        // the running program's, also when the GUI test harness started it
        return transactions(CharlesContext.getInstance().getProxyManager().getSession());
    }

    public static List<Transaction> transactions(Session session) {
        TransactionCollector collector = new TransactionCollector();
        collector.collect(session);
        return collector.getTransactions();
    }

    /**
     * Waits up to ten seconds for a recorded transaction that the test accepts.
     */
    public static Transaction awaitTransaction(Predicate<Transaction> test) throws InterruptedException {
        // 100 rounds of 100 ms make the ten seconds. Returns null if nothing matched by then.
        for (int i = 0; i < 100; i++) {
            for (Transaction transaction : transactions()) {
                if (test.test(transaction)) {
                    return transaction;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
