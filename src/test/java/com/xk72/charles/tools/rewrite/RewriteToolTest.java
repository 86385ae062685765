package com.xk72.charles.tools.rewrite;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Rewrite tool in the running headless program, set up as its settings panel would: a set for the
 * test server's location with a request header rule and a response body rule.
 */
class RewriteToolTest {

    @BeforeAll
    static void start() throws Exception {
        HeadlessProgram.start();
    }

    @Test
    void headerAndBodyRulesRewriteTheExchange() throws Exception {
        // answers with the X-Client header it was sent
        HttpServer server = HeadlessProgram.server(exchange -> {
            byte[] body = ("hello " + exchange.getRequestHeaders().getFirst("X-Client")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        RewriteTool tool = HeadlessProgram.start().getTool(RewriteTool.class);
        RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();
        // setSets is only given new lists below, so this list is put back as it was.
        List<RewriteSet> before = configuration.getSets();
        try {
            RewriteSet set = new RewriteSet().name("test").active(true);
            // The set applies only to the test server's host and port.
            set.getHosts().addMatch(new DefaultLocationMatch(new Location(null, "127.0.0.1", server.getAddress().getPort())));
            // The request's X-Client value "plain" becomes "rewritten", so the server answers
            // "hello rewritten".
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_HEADER_MODIFY).matchRequest(true)
                .matchHeader("X-Client").matchValue("plain").newValue("rewritten").replaceType(RewriteRule.REPLACE_FIRST));
            // a regular expression with a group, and a longer body than the server sent
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_BODY).matchResponse(true)
                .matchValue("hello (\\w+)").matchValueRegex(true).newValue("$1 world, longer than before").replaceType(RewriteRule.REPLACE_ALL));
            List<RewriteSet> sets = new ArrayList<>();
            sets.add(set);
            configuration.setSets(sets);
            // The tool is switched on before update, so update applies the sets and the enabled
            // state together.
            configuration.setToolEnabled(true);
            tool.update();

            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/rewrite")
                .openConnection(HeadlessProgram.httpProxy());
            connection.setRequestProperty("X-Client", "plain");
            assertEquals(200, connection.getResponseCode());
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // "hello rewritten" matches with group 1 "rewritten", giving 35 characters in place of
            // the 15 the server sent.
            assertEquals("rewritten world, longer than before", body);
            connection.disconnect();
        } finally {
            configuration.setToolEnabled(false);
            configuration.setSets(before);
            tool.update();
            server.stop(0);
        }
    }

    /**
     * The URL rules (host, path, whole URL, query parameters added, modified and removed) send the request
     * elsewhere, and the status rule changes the response's status.
     */
    @Test
    void urlQueryAndStatusRulesRewriteTheExchange() throws Exception {
        HttpServer a = HeadlessProgram.server(echo("a"));
        HttpServer b = HeadlessProgram.server(echo("b"));
        int portA = a.getAddress().getPort();
        int portB = b.getAddress().getPort();
        String base = "http://127.0.0.1:" + portA;
        RewriteTool tool = HeadlessProgram.start().getTool(RewriteTool.class);
        RewriteConfiguration configuration = (RewriteConfiguration) tool.getConfiguration();
        List<RewriteSet> before = configuration.getSets();
        try {
            // Switched on once. For each case, rules() replaces the sets and calls update.
            configuration.setToolEnabled(true);
            // The host is replaced with the host and port of b, so b answers and sees Host
            // localhost:portB.
            rules(tool, portA, new RewriteRule().ruleType(RewriteRule.TYPE_URL_HOST).matchValue("127.0.0.1").newValue("localhost:" + portB));
            assertEquals("200 b /host localhost:" + portB, get(base + "/host"));

            rules(tool, portA, new RewriteRule().ruleType(RewriteRule.TYPE_URL_PATH).matchValue("/old/").newValue("/new/"));
            // Only the path changes; the query k=v stays.
            assertEquals("200 a /new/page?k=v 127.0.0.1:" + portA, get(base + "/old/page?k=v"));

            rules(tool, portA, new RewriteRule().ruleType(RewriteRule.TYPE_URL).matchValue(base + "/url")
                .newValue("http://127.0.0.1:" + portB + "/moved?from=url"));
            // The whole URL matched even with a query attached, and the request took the new URL's
            // query in place of dropped=1.
            assertEquals("200 b /moved?from=url 127.0.0.1:" + portB, get(base + "/url?dropped=1"));

            rules(tool, portA,
                new RewriteRule().ruleType(RewriteRule.TYPE_URL_QUERY_ADD).newHeader("added").newValue("a b"),
                new RewriteRule().ruleType(RewriteRule.TYPE_URL_QUERY_MODIFY).matchHeader("keep").newValue("changed"),
                new RewriteRule().ruleType(RewriteRule.TYPE_URL_QUERY_REMOVE).matchHeader("drop"));
            // keep is changed in place and drop is removed. added is appended last, with its space
            // encoded as "+".
            assertEquals("200 a /query?keep=changed&added=a+b 127.0.0.1:" + portA, get(base + "/query?keep=old&drop=me"));
            // every matching parameter is removed, and no other
            rules(tool, portA, new RewriteRule().ruleType(RewriteRule.TYPE_URL_QUERY_REMOVE).matchHeader("drop"));
            assertEquals("200 a /query?keep=x 127.0.0.1:" + portA, get(base + "/query?drop=1&drop=2&keep=x"));

            rules(tool, portA, new RewriteRule().ruleType(RewriteRule.TYPE_RESPONSE_STATUS).matchValue("200 OK").newValue("203 Rewritten")
                .matchWholeValue(true));
            // The whole status line is matched, and get reports only the new code, 203.
            assertEquals("203 a /status 127.0.0.1:" + portA, get(base + "/status"));
        } finally {
            configuration.setToolEnabled(false);
            configuration.setSets(before);
            tool.update();
            a.stop(0);
            b.stop(0);
        }
    }

    /** Answers with its name, the path and query it was asked for and the Host header it was sent. */
    private static HttpHandler echo(String name) {
        // getRequestURI gives the path together with its query.
        return exchange -> HeadlessProgram.respond(200, "text/plain",
            name + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Host")).handle(exchange);
    }

    /** Makes the rules, active and replacing the first match, the one set for the port's location. */
    private static void rules(RewriteTool tool, int port, RewriteRule... rules) {
        RewriteSet set = new RewriteSet().name("test").active(true);
        set.getHosts().addMatch(new DefaultLocationMatch(new Location(null, "127.0.0.1", port)));
        for (RewriteRule rule : rules) {
            set.addRule(rule.active(true).replaceType(RewriteRule.REPLACE_FIRST));
        }
        List<RewriteSet> sets = new ArrayList<>();
        sets.add(set);
        ((RewriteConfiguration) tool.getConfiguration()).setSets(sets);
        tool.update();
    }

    /** A GET through the proxy; gives the status code and the body. */
    private static String get(String url) throws Exception {
        String[] reply = HeadlessProgram.get(url, HeadlessProgram.httpProxy());
        // The status and the body are joined by a single space.
        return reply[0] + " " + reply[1];
    }
}
