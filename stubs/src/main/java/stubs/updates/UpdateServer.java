/*
 * Stand-in for the update server that Help > Check for Updates asks, which can't be reached here. It answers every
 * GET with the latest version it was started with, as the first line of a text/plain body.
 *
 *   java -cp stubs/target/classes stubs.updates.UpdateServer PORT LATEST_VERSION
 *
 * then start the program with -Dcharles.update.url=http://127.0.0.1:PORT/latest
 */
package stubs.updates;

import stubs.StubServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class UpdateServer extends StubServer {

    public UpdateServer(int port, String latestVersion) throws IOException {
        super(port);
        byte[] body = (latestVersion + "\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> send(exchange, 200, "text/plain; charset=utf-8", body));
    }

    public static void main(String[] args) throws IOException {
        checkArgs(args, 2, "UpdateServer PORT LATEST_VERSION");
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + server.getPort() + "/latest answering " + args[1]);
    }
}
