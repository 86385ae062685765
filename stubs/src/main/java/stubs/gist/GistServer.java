/*
 * Stand-in for the Gist service that Publish Gist posts to, which can't be reached here. It takes what the program's
 * GitHub client sends and answers as the service does:
 *
 *   POST /api/v3/gists    the gist as JSON, with an Authorization token   -> 201, the gist with its id, url and html_url
 *   GET  /gists/ID        (the html_url) or /api/v3/gists/ID (the url)    -> 200, the stored gist as JSON
 *
 * A post without an Authorization header is refused with 401, as the service refuses it.
 *
 *   java -cp stubs/target/classes stubs.gist.GistServer PORT
 *
 * then start the program with -Dcharles.gist.url=http://127.0.0.1:PORT
 */
package stubs.gist;

import com.sun.net.httpserver.HttpExchange;

import stubs.StubServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GistServer extends StubServer {

    private final Map<String, String> gists = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public GistServer(int port) throws IOException {
        super(port);
        server.createContext("/api/v3/gists", this::handle);
        server.createContext("/gists/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String stored = gists.get(path.substring(path.lastIndexOf('/') + 1));
        byte[] request = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/v3/gists")) {
            // Any Authorization value passes in this stub. The Gist service refuses a bad token
            // with 401.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                answer(exchange, 401, "{\"message\":\"Requires authentication\"}");
                return;
            }
            // Ids here count up from 1. The Gist service gives hex ids.
            String id = String.valueOf(lastId.incrementAndGet());
            String base = "http://127.0.0.1:" + getPort();
            // the posted gist with the fields the service adds, last so that they replace the nulls the client posts
            String posted = new String(request, StandardCharsets.UTF_8).trim();
            String start = posted.endsWith("}") ? posted.substring(0, posted.length() - 1).trim() : "{";
            String gist = start + (start.equals("{") ? "" : ",") + "\"id\":\"" + id + "\",\"url\":\"" + base + "/api/v3/gists/" + id
                + "\",\"html_url\":\"" + base + "/gists/" + id + "\"}";
            gists.put(id, gist);
            answer(exchange, 201, gist);
        } else if ("GET".equals(exchange.getRequestMethod()) && stored != null) {
            answer(exchange, 200, stored);
        } else {
            answer(exchange, 404, "{\"message\":\"Not Found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        checkArgs(args, 1, "GistServer PORT");
        GistServer server = new GistServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Gist stand-in on http://127.0.0.1:" + server.getPort() + "/ (api/v3/gists)");
    }
}
