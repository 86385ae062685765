/*
 * Exercises Repeat and Advanced Repeat through the GUI against local servers that count their
 * hits. Each test records a request through the proxy with record, selects it, starts a repeat
 * from a menu, a context menu or the Advanced Repeat dialog, then polls with awaitCount. Matches
 * are transactions with the given path and status 200, so counts include the original. One case
 * checks that the repeat worker thread ends when the server is gone. Another checks that
 * concurrent repeats land in a new session window, which close shuts afterwards. A third checks
 * that an HTTP/2 request under SSL proxying is repeated over HTTP/2.
 */
package com.xk72.charles.repeat;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.proxy.http2.Http2ProxyingTest;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.proxy.ssl.SslProxyingTest;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.settings.SettingsAppliedGuiTest;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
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

    /**
     * Main window returned by GuiProgram.start, searched for session frames.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void repeatAdvancedResendsTheSelectedRequestTheGivenNumberOfTimes() throws Exception {
        // Counts every request that reaches the server, the original one included.
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        try {
            String path = "/repeat/advanced";
            Transaction original = record(server, path);
            onEdt(() -> showInSession(original));
            JDialog shown = SettingsAppliedGuiTest.open("Tools", "Advanced Repeat\u2026");
            onEdt(() -> {
                // the first two fields are Iterations and Concurrency
                find(shown.getContentPane(), JTextField.class).get(0).setText("3");
                // keep the results in the current session
                find(shown.getContentPane(), JCheckBox.class).get(0).setSelected(false);
                // OK starts the repeats.
                button(shown.getContentPane(), "OK").doClick();
                return null;
            });
            // The original plus 3 repeats gives 4; awaitCount succeeds only on exactly 4.
            assertTrue(awaitCount(path, 4), "three repeats recorded beside the original");
            assertEquals(4, hits.get(), "server requests");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Repeats of a request whose server has gone each fail and are dropped; the repeat ends, as no failed connection
     * keeps its place in the connection pool for the next repeat to wait on.
     */
    @Test
    void repeatAdvancedEndsWhenTheServerIsGone() throws Exception {
        // Hits are not counted here.
        HttpServer server = server(new AtomicInteger());
        Transaction original = record(server, "/repeat/gone");
        // Stopped after recording, so every repeat's connection fails.
        server.stop(0);
        onEdt(() -> showInSession(original));
        JDialog shown = SettingsAppliedGuiTest.open("Tools", "Advanced Repeat\u2026");
        onEdt(() -> {
            find(shown.getContentPane(), JTextField.class).get(0).setText("5");
            find(shown.getContentPane(), JCheckBox.class).get(0).setSelected(false);
            button(shown.getContentPane(), "OK").doClick();
            return null;
        });
        // The repeat has ended once no live thread has a RepeatWorker frame on its stack;
        // GuiProgram.await polls this condition.
        assertTrue(GuiProgram.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
            .noneMatch(element -> element.getClassName().equals(RepeatWorker.class.getName()))), "the repeat ended");
    }

    @Test
    void repeatResendsEverySelectedRequest() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        try {
            Transaction first = record(server, "/repeat/several/a");
            Transaction second = record(server, "/repeat/several/b");
            onEdt(() -> {
                // The recording session's frame is brought to the front, so the selection and the
                // Repeat item act on it.
                SessionFrame session = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
                frame.bringToFront(session);
                // select has to report true for both transactions to be selected.
                assertTrue(session.select(new ModelNode[]{first, second}));
                menuItem("Tools", "Repeat").doClick();
                return null;
            });
            // Each path holds its original and one repeat, and the server sees 2 + 2 = 4 hits.
            assertTrue(awaitCount("/repeat/several/a", 2), "the first request repeated");
            assertTrue(awaitCount("/repeat/several/b", 2), "the second request repeated");
            assertEquals(4, hits.get(), "server requests");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void repeatFromTheSequenceViewResendsInBothLayouts() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        // The current layout is saved and restored in finally.
        int layout = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getSessionNavSequenceLayout();
        try {
            // layout 0 is the tree list, 1 the table
            for (int l = 0; l < 2; l++) {
                // A separate path per layout keeps the counts of the two rounds apart.
                String path = "/repeat/sequence/" + l;
                Transaction original = record(server, path);
                GuiProgram.showNavigator(l, "Sequence");
                // the tree list selects later on the event thread, which contextItem does not wait for
                GuiProgram.selectInSession(original);
                JMenuItem repeat = GuiProgram.contextItem("Repeat", original);
                assertNotNull(repeat, "Repeat in the sequence popup, layout " + l);
                onEdt(() -> {
                    repeat.doClick();
                    return null;
                });
                // The original and its repeat make 2 at this path.
                assertTrue(awaitCount(path, 2), "the repeat recorded, layout " + l);
                // Index 1 is taken as the repeat, and it must reach COMPLETE status.
                assertTrue(GuiProgram.await(() -> transactions(path).get(1).getStatus() == ProxyEventStatus.COMPLETE), "the repeat completes, layout " + l);
            }
            // Two layouts, each with an original and a repeat, give 4 hits.
            assertEquals(4, hits.get(), "server requests");
        } finally {
            // Puts back the saved layout with the Structure navigator shown.
            GuiProgram.showNavigator(layout, "Structure");
            server.stop(0);
        }
    }

    @Test
    void repeatAdvancedShowsConcurrentRepeatsInANewSession() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server(hits);
        SessionFrame results = null;
        try {
            String path = "/repeat/new-session";
            Transaction original = record(server, path);
            onEdt(() -> showInSession(original));
            JDialog shown = SettingsAppliedGuiTest.open("Tools", "Advanced Repeat\u2026");
            onEdt(() -> {
                List<JTextField> fields = find(shown.getContentPane(), JTextField.class);
                // 4 iterations with concurrency 2; the checked box sends the repeats to a new
                // session.
                fields.get(0).setText("4");
                fields.get(1).setText("2");
                find(shown.getContentPane(), JCheckBox.class).get(0).setSelected(true);
                button(shown.getContentPane(), "OK").doClick();
                return null;
            });
            // Polls up to about 10 seconds until some session other than the recording one holds 4
            // matches.
            for (int i = 0; i < 100 && (results == null || transactions(results.getSession(), path).size() < 4); i++) {
                Thread.sleep(100);
                results = onEdt(() -> {
                    for (SessionFrame session : find(frame.getContentPane(), SessionFrame.class)) {
                        // The results window is any session frame whose session is not the
                        // recording session and already holds a match for the path.
                        if (session.getSession() != CharlesContext.getInstance().getProxyManager().getSession() && transactions(session.getSession(), path).size() > 0) {
                            return session;
                        }
                    }
                    return null;
                });
            }
            assertNotNull(results, "a new session window");
            assertEquals(4, transactions(results.getSession(), path).size(), "the repeats in the new session");
            // 1 original plus 4 repeats gives 5 hits.
            assertEquals(5, hits.get(), "server requests");
            // The repeats must not appear in the recording session.
            assertEquals(1, transactions(path).size(), "the recording session holds only the original");
        } finally {
            server.stop(0);
            if (results != null) {
                // Closed only if a results window was found.
                close(results);
            }
        }
    }

    @Test
    void repeatResendsAnHttp2Request() throws Exception {
        // try-with-resources closes the HTTP/2 server, which answers "h2 again".
        try (Http2ProxyingTest.H2Server server = new Http2ProxyingTest.H2Server("h2 again")) {
            int port = server.port();
            String path = "/repeat/h2";
            // The client, the request and the checks run inside the block that withSslProxying
            // runs with SSL proxying set for this host and port.
            SslProxyingTest.withSslProxying(new Location(null, "127.0.0.1", port), true, () -> {
                // An HTTP/2 client that reaches the server through the program's proxy port, using
                // SslProxyingTest's SSL context.
                HttpClient client = HttpClient.newBuilder()
                        .version(HttpClient.Version.HTTP_2)
                        .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", GuiProgram.proxyPort())))
                        .sslContext(SslProxyingTest.clientContext())
                        .build();
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path))
                        .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
                // The client has to have negotiated HTTP/2.
                assertEquals(HttpClient.Version.HTTP_2, response.version());
                assertTrue(awaitCount(path, 1), "recorded h2 request");
                Transaction original = transactions(path).get(0);
                // The recorded original has to show h2 as its ALPN protocol.
                assertEquals("h2", original.getAlpnProtocol());
                onEdt(() -> {
                    assertTrue(showInSession(original));
                    menuItem("Tools", "Repeat").doClick();
                    return null;
                });
                assertTrue(awaitCount(path, 2), "the h2 repeat recorded beside the original");
                Transaction repeat = transactions(path).get(1);
                // The repeat's decoded body must be the server's reply, which shows it reached the
                // server.
                assertEquals("h2 again", repeat.getDecodedResponseBodyAsString());
                assertEquals("h2", repeat.getAlpnProtocol(), "repeated over h2");
            });
        }
    }

    /**
     * Closes the session window through File > Close Session without saving, and brings the recording session back
     * to the front.
     */
    private static void close(SessionFrame session) throws Exception {
        // Brought to front so File > Close Session acts on this window.
        onEdt(() -> {
            frame.bringToFront(session);
            return null;
        });
        JMenuItem item = onEdt(() -> menuItem("File", "Close Session"));
        // Clicked later rather than inside onEdt, because a modal save prompt opened by the click
        // would keep the event-thread call from returning.
        SwingUtilities.invokeLater(item::doClick);
        // Up to 100 rounds of 100 ms while the frame is still present; each round clicks "Don't
        // Save" in any dialog that is showing.
        for (int i = 0; i < 100 && onEdt(() -> find(frame.getContentPane(), SessionFrame.class).contains(session)); i++) {
            Thread.sleep(100);
            onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        for (AbstractButton button : find(((JDialog) window).getContentPane(), AbstractButton.class)) {
                            if ("Don't Save".equals(button.getText())) {
                                button.doClick();
                            }
                        }
                    }
                }
                return null;
            });
        }
        assertFalse(onEdt(() -> find(frame.getContentPane(), SessionFrame.class).contains(session)), "session window closed");
        // Brings the recording session back to the front.
        GuiProgram.showRecordingSession();
    }

    /**
     * Each request increments hits, then gets 200, text/plain, "again".
     */
    private static HttpServer server(AtomicInteger hits) throws Exception {
        return HeadlessProgram.server(exchange -> {
            hits.incrementAndGet();
            HeadlessProgram.respond(200, "text/plain", "again").handle(exchange);
        });
    }

    /**
     * Sends a GET through the proxy and returns the single match. awaitCount needs exactly one, so
     * the path must not have been recorded before.
     */
    private static Transaction record(HttpServer server, String path) throws Exception {
        HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + path, proxy());
        assertTrue(awaitCount(path, 1), "recorded request");
        return transactions(path).get(0);
    }

    private static List<Transaction> transactions(String path) {
        return transactions(CharlesContext.getInstance().getProxyManager().getSession(), path);
    }

    /**
     * Keeps transactions whose path equals the given one and whose status is 200, in the order
     * HeadlessProgram.transactions gives them.
     */
    private static List<Transaction> transactions(Session session, String path) {
        List<Transaction> found = new ArrayList<>();
        for (Transaction transaction : HeadlessProgram.transactions(session)) {
            if (path.equals(transaction.getPath()) && transaction.getResponseStatus() == 200) {
                found.add(transaction);
            }
        }
        return found;
    }

    /**
     * Polls up to 100 times at 100 ms while there are fewer than count. The result is true only
     * for exactly count, so 5 found when 4 are wanted gives false.
     */
    private static boolean awaitCount(String path, int count) throws InterruptedException {
        for (int i = 0; i < 100 && transactions(path).size() < count; i++) {
            Thread.sleep(100);
        }
        return transactions(path).size() == count;
    }
}
