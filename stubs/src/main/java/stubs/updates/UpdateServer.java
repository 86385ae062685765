/*
 * Stand-in for the update server that Help > Check for Updates asks, which can't be reached here. It answers every
 * GET with the latest version it was started with, as the first line of a text/plain body.
 *
 *   java -cp stubs/target/classes stubs.updates.UpdateServer PORT LATEST_VERSION
 *
 * then start the program with -Dcharles.update.url=http://127.0.0.1:PORT/latest
 */
package stubs.updates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateServer {

    private final HttpServer server;

    /**
     * Binds to the loopback address; port 0 picks a free port.
     */
    public UpdateServer(int port, String latestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] body = (latestVersion + "\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: UpdateServer PORT LATEST_VERSION");
            System.exit(1);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + server.getPort() + "/latest answering " + args[1]);
    }
}
