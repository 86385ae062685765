/*
 * What the stand-in servers share: an HTTP server on the loopback address that the tests, or each stand-in's main,
 * start and stop, and the way they answer and check their command line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class StubServer {

    protected final HttpServer server;

    /**
     * Binds to the loopback address; port 0 picks a free port.
     */
    protected StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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

    /**
     * Sends the status, the Content-Type and the body; an empty body is sent as none at all (-1), as 0 would mean a
     * chunked one.
     */
    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Prints the usage and exits unless the command line has the given number of arguments.
     */
    protected static void checkArgs(String[] args, int count, String usage) {
        if (args.length != count) {
            System.err.println("usage: " + usage);
            System.exit(1);
        }
    }
}
