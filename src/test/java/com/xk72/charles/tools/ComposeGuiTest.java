package com.xk72.charles.tools;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.proxy;
import static org.junit.jupiter.api.Assertions.*;

class ComposeGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void composeEditsAndSendsARequest() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath());
            HeadlessProgram.respond(200, "text/plain", "composed").handle(exchange);
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HeadlessProgram.get(base + "/compose/original", proxy());
            Transaction original = HeadlessProgram.awaitTransaction(t -> "/compose/original".equals(t.getPath()));
            assertNotNull(original, "recorded request");

            GuiProgram.selectInSession(original);
            onEdt(() -> {
                menuItem("Tools", "Compose").doClick();
                return null;
            });
            JTextField url = GuiProgram.awaitTextField(text -> text.endsWith("/compose/original"));
            assertNotNull(url, "the composed request's URL in the editor");
            JTextField urlField = url;
            onEdt(() -> {
                urlField.setText(base + "/compose/edited");
                GuiProgram.clickShowing("Execute");
                return null;
            });

            Transaction sent = HeadlessProgram.awaitTransaction(t -> "/compose/edited".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(sent, "the edited request and its response recorded");
            assertTrue(seen.contains("/compose/edited"), "server saw the edited request");
        } finally {
            server.stop(0);
        }
    }
}
