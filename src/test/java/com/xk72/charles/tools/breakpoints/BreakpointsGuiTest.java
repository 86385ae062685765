package com.xk72.charles.tools.breakpoints;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.proxy;
import static org.junit.jupiter.api.Assertions.*;

class BreakpointsGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void breakpointPausesTheRequestAndExecuteSendsTheEdit() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath());
            HeadlessProgram.respond(200, "text/plain", "went on").handle(exchange);
        });
        BreakpointsTool tool = CharlesContext.getInstance().getTool(BreakpointsTool.class);
        BreakpointsTool$BreakpointsConfiguration configuration = (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
        BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint = new BreakpointsTool$BreakpointsConfiguration$Breakpoint(
            new Location("http", "127.0.0.1", server.getAddress().getPort(), "/bp/*", null), null, true, false);
        try {
            configuration.getBreakpoints().add(breakpoint);
            onEdt(() -> {
                menuItem("Proxy", "Enable Breakpoints").doClick();
                return null;
            });
            assertTrue(tool.isActive(), "breakpoints on");

            String base = "http://127.0.0.1:" + server.getAddress().getPort();
                        CompletableFuture<String[]> answer = CompletableFuture.supplyAsync(() -> {
                try {
                    return HeadlessProgram.get(base + "/bp/original", proxy());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            JTextField url = null;
            for (int i = 0; i < 100 && url == null; i++) {
                Thread.sleep(100);
                url = onEdt(() -> {
                    for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                        for (JTextField field : find(breakpoints, JTextField.class)) {
                            if (field.isShowing() && field.getText().endsWith("/bp/original")) {
                                return field;
                            }
                        }
                    }
                    return null;
                });
            }
            assertNotNull(url, "the paused request's URL in the Breakpoints window");
            assertTrue(seen.isEmpty(), "the request waits at the breakpoint");
            JTextField urlField = url;
            onEdt(() -> {
                urlField.setText(base + "/bp/edited");
                for (BreakpointsFrame breakpoints : find(frame.getContentPane(), BreakpointsFrame.class)) {
                    for (AbstractButton button : find(breakpoints, AbstractButton.class)) {
                        if ("Execute".equals(button.getText()) && button.isShowing()) {
                            button.doClick();
                        }
                    }
                }
                return null;
            });

            String[] response = answer.get(10, TimeUnit.SECONDS);
            assertEquals("200", response[0]);
            assertEquals(List.of("/bp/edited"), new ArrayList<>(seen), "the server saw the edited request");
        } finally {
            onEdt(() -> {
                if (tool.isActive()) {
                    menuItem("Proxy", "Disable Breakpoints").doClick();
                }
                return null;
            });
            configuration.getBreakpoints().remove(breakpoint);
            tool.update();
            CharlesContext.getInstance().saveConfig();
            server.stop(0);
        }
    }
}
