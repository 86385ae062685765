package com.xk72.charles.tools;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

class ComposeNewGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void composeNewFillsAndSendsABlankRequest() throws Exception {
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath() + " Host: " + exchange.getRequestHeaders().getFirst("Host"));
            HeadlessProgram.respond(200, "text/plain", "composed new").handle(exchange);
        });
        try {
            // composes in the session window in front
            GuiProgram.showRecordingSession();
            onEdt(() -> {
                menuItem("Tools", text -> text.startsWith("Compose New"), "Compose New").doClick();
                return null;
            });
            // the blank request's editor, its URL field
            JTextField url = GuiProgram.awaitTextField(text -> text.equals("http://localhost/"));
            assertNotNull(url, "a blank request's URL in the editor");
            JTextField urlField = url;
            String host = "127.0.0.1:" + server.getAddress().getPort();
            String target = "http://" + host + "/compose/new";
            onEdt(() -> {
                urlField.setText(target);
                GuiProgram.clickShowing("Execute");
                return null;
            });

            Transaction sent = HeadlessProgram.awaitTransaction(t -> "/compose/new".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(sent, "the composed request and its response recorded");
            assertTrue(seen.contains("/compose/new Host: " + host), "server saw the composed request with its host: " + seen);
        } finally {
            server.stop(0);
        }
    }
}
