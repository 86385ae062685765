package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.net.Location;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BreakpointsHeadlessTest {

    /**
     * Headless, nobody can decide a hit: each request at a breakpoint goes on to the server unchanged and the
     * headless message is logged.
     */
    @Test
    void headlessBreakpointLetsRequestsThrough() throws Exception {
        CharlesContext ctx = HeadlessProgram.start();
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath());
            HeadlessProgram.respond(200, "text/plain", "original response").handle(exchange);
        });
        BreakpointsTool tool = ctx.getTool(BreakpointsTool.class);
        BreakpointsTool$BreakpointsConfiguration configuration = (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
        // Both flags are true, and the wildcard path covers both /bp/first and /bp/second.
        BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint = new BreakpointsTool$BreakpointsConfiguration$Breakpoint(
            new Location("http", "127.0.0.1", server.getAddress().getPort(), "/bp/*", null), null, true, true);
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush, so the logged text is already in the buffer when it is read after the
        // requests.
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            configuration.getBreakpoints().add(breakpoint);
            configuration.setToolEnabled(true);
            // Called after changing the configuration so the running tool picks up the breakpoint
            // and the enabled flag.
            tool.update();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertArrayEquals(new String[]{"200", "original response"}, HeadlessProgram.get(base + "/bp/first", HeadlessProgram.httpProxy()));
            assertArrayEquals(new String[]{"200", "original response"}, HeadlessProgram.get(base + "/bp/second", HeadlessProgram.httpProxy()));
        } finally {
            System.setErr(err);
            configuration.setToolEnabled(false);
            configuration.getBreakpoints().remove(breakpoint);
            tool.update();
            server.stop(0);
        }
        // Checked after cleanup: each request reached the server once, in sending order, so
        // neither was held.
        assertEquals(List.of("/bp/first", "/bp/second"), new ArrayList<>(seen));
        assertTrue(logged.toString(StandardCharsets.UTF_8).contains("Breakpoint cannot fire in headless mode: Request: "), logged.toString(StandardCharsets.UTF_8));
    }
}
