package com.xk72.charles.repeat;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.button;
import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static com.xk72.charles.gui.GuiProgram.proxy;
import static com.xk72.charles.gui.GuiProgram.showInSession;
import static org.junit.jupiter.api.Assertions.*;

class RepeatGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void repeatResendsTheSelectedRequest() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        try {
            String path = "/repeat/plain";
            Transaction original = record(server, path);
            onEdt(() -> {
                assertTrue(showInSession(original));
                menuItem("Tools", "Repeat").doClick();
                return null;
            });
            assertTrue(awaitCount(path, 2), "the repeat recorded beside the original");
            assertEquals(2, hits.get(), "server requests");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void repeatAdvancedResendsTheSelectedRequestTheGivenNumberOfTimes() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        try {
            String path = "/repeat/advanced";
            Transaction original = record(server, path);
            onEdt(() -> showInSession(original));
            JMenuItem item = onEdt(() -> menuItem("Tools", "Advanced Repeat\u2026"));
            SwingUtilities.invokeLater(item::doClick);
            JDialog dialog = null;
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(100);
                dialog = onEdt(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing() && "Advanced Repeat".equals(((JDialog) window).getTitle())) {
                            return (JDialog) window;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(dialog, "Advanced Repeat dialog");
            JDialog shown = dialog;
            onEdt(() -> {
                // the first two fields are Iterations and Concurrency
                find(shown.getContentPane(), JTextField.class).get(0).setText("3");
                // keep the results in the current session
                find(shown.getContentPane(), JCheckBox.class).get(0).setSelected(false);
                button(shown.getContentPane(), "OK").doClick();
                return null;
            });
            assertTrue(awaitCount(path, 4), "three repeats recorded beside the original");
            assertEquals(4, hits.get(), "server requests");
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer server(AtomicInteger hits) throws Exception {
        return HeadlessProgram.server(exchange -> {
            hits.incrementAndGet();
            HeadlessProgram.respond(200, "text/plain", "again").handle(exchange);
        });
    }

    private static Transaction record(HttpServer server, String path) throws Exception {
        HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + path, proxy());
        assertTrue(awaitCount(path, 1), "recorded request");
        return transactions(path).get(0);
    }

    private static List<Transaction> transactions(String path) {
        TransactionCollector collector = new TransactionCollector();
        collector.collect(CharlesContext.getInstance().getProxyManager().getSession());
        List<Transaction> found = new ArrayList<>();
        for (Transaction transaction : collector.getTransactions()) {
            if (path.equals(transaction.getPath()) && transaction.getResponseStatus() == 200) {
                found.add(transaction);
            }
        }
        return found;
    }

    private static boolean awaitCount(String path, int count) throws InterruptedException {
        for (int i = 0; i < 100 && transactions(path).size() < count; i++) {
            Thread.sleep(100);
        }
        return transactions(path).size() == count;
    }
}
