package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ComposeGuiTest {

    private static CharlesFrame frame;
    private static int proxyPort;

    @BeforeAll
    static void start() throws Exception {
        // the shared harness is package-private in com.xk72.charles.gui
        Class<?> program = Class.forName("com.xk72.charles.gui.GuiProgram");
        Method start = program.getDeclaredMethod("start");
        start.setAccessible(true);
        frame = (CharlesFrame) start.invoke(null);
        Method port = program.getDeclaredMethod("proxyPort");
        port.setAccessible(true);
        proxyPort = (Integer) port.invoke(null);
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
            HeadlessProgram.get(base + "/compose/original", new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            Transaction original = await(t -> "/compose/original".equals(t.getPath()));
            assertNotNull(original, "recorded request");

            onEdt(() -> {
                assertTrue(showInSession(original));
                menuItem("Tools", "Compose").doClick();
                return null;
            });
            JTextField url = null;
            for (int i = 0; i < 100 && url == null; i++) {
                Thread.sleep(100);
                url = onEdt(() -> {
                    for (JTextField field : find(frame.getContentPane(), JTextField.class)) {
                        if (field.isShowing() && field.getText().endsWith("/compose/original")) {
                            return field;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(url, "the composed request's URL in the editor");
            JTextField urlField = url;
            onEdt(() -> {
                urlField.setText(base + "/compose/edited");
                for (AbstractButton button : find(frame.getContentPane(), AbstractButton.class)) {
                    if ("Execute".equals(button.getText()) && button.isShowing()) {
                        button.doClick();
                    }
                }
                return null;
            });

            Transaction sent = await(t -> "/compose/edited".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(sent, "the edited request and its response recorded");
            assertTrue(seen.contains("/compose/edited"), "server saw the edited request");
        } finally {
            server.stop(0);
        }
    }

    private static Transaction await(Predicate<Transaction> test) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TransactionCollector collector = new TransactionCollector();
            collector.collect(CharlesContext.getInstance().getProxyManager().getSession());
            for (Transaction transaction : collector.getTransactions()) {
                if (test.test(transaction)) {
                    return transaction;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static JMenuItem menuItem(String menu, String item) {
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu candidate = frame.getJMenuBar().getMenu(m);
            for (int i = 0; menu.equals(candidate.getText()) && i < candidate.getItemCount(); i++) {
                if (candidate.getItem(i) != null && item.equals(candidate.getItem(i).getText())) {
                    return candidate.getItem(i);
                }
            }
        }
        throw new AssertionError(menu + " > " + item);
    }

    /**
     * Brings the recording session's window to the front and selects the transaction in it, as a click in its tree does.
     */
    private static boolean showInSession(Transaction transaction) {
        SessionFrame session = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
        frame.bringToFront(session);
        return session.select(transaction);
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
