package com.xk72.charles.tools.rewrite;

import com.proxy.charles.HeadlessProgram;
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
        List<RewriteSet> before = configuration.getSets();
        try {
            RewriteSet set = new RewriteSet().name("test").active(true);
            set.getHosts().addMatch(new DefaultLocationMatch(new Location(null, "127.0.0.1", server.getAddress().getPort())));
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_HEADER_MODIFY).matchRequest(true)
                .matchHeader("X-Client").matchValue("plain").newValue("rewritten").replaceType(RewriteRule.REPLACE_FIRST));
            // a regular expression with a group, and a longer body than the server sent
            set.addRule(new RewriteRule().active(true).ruleType(RewriteRule.TYPE_BODY).matchResponse(true)
                .matchValue("hello (\\w+)").matchValueRegex(true).newValue("$1 world, longer than before").replaceType(RewriteRule.REPLACE_ALL));
            List<RewriteSet> sets = new ArrayList<>();
            sets.add(set);
            configuration.setSets(sets);
            configuration.setToolEnabled(true);
            tool.update();

            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/rewrite")
                .openConnection(HeadlessProgram.httpProxy());
            connection.setRequestProperty("X-Client", "plain");
            assertEquals(200, connection.getResponseCode());
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("rewritten world, longer than before", body);
            connection.disconnect();
        } finally {
            configuration.setToolEnabled(false);
            configuration.setSets(before);
            tool.update();
            server.stop(0);
        }
    }
}
