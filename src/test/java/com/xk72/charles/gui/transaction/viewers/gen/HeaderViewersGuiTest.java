package com.xk72.charles.gui.transaction.viewers.gen;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.TransactionViewerPane;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The viewers of headers and encodings: cookies, query string, authentication and compressed bodies, each shown for a
 * recorded transaction selected in the session window.
 */
class HeaderViewersGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void cookieViewers() throws Exception {
        exchange("/viewers/cookies", Map.of("Cookie", "r2cookie=r2cookievalue"), Map.of("Set-Cookie", "r2set=r2setvalue; Path=/"), "text/plain", "cookies".getBytes(StandardCharsets.UTF_8));
        select("/viewers/cookies");
        assertShows(pick("Request", "Cookies"), "r2cookie", "r2cookievalue");
        assertShows(pick("Response", "Set Cookie"), "r2set", "r2setvalue");
    }

    @Test
    void queryStringViewer() throws Exception {
        exchange("/viewers/query?r2param=r2arg&other=two", Map.of(), Map.of(), "text/plain", "query".getBytes(StandardCharsets.UTF_8));
        select("/viewers/query");
        assertShows(pick("Request", "Query String"), "r2param", "r2arg", "other");
    }

    @Test
    void authenticationViewerDecodesBasic() throws Exception {
        String credentials = Base64.getEncoder().encodeToString("r2user:r2secret".getBytes(StandardCharsets.UTF_8));
        exchange("/viewers/auth", Map.of("Authorization", "Basic " + credentials), Map.of(), "text/plain", "auth".getBytes(StandardCharsets.UTF_8));
        select("/viewers/auth");
        assertShows(pick("Request", "Authentication"), "r2user", "r2secret");
    }

    @Test
    void gzipResponseShownDecoded() throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write("gzipped words shown plain".getBytes(StandardCharsets.UTF_8));
        }
        exchange("/viewers/gzip", Map.of("Accept-Encoding", "gzip"), Map.of("Content-Encoding", "gzip"), "text/plain", gzipped.toByteArray());
        Transaction recorded = select("/viewers/gzip");
        assertShows(pick("Response", "Text"), "gzipped words shown plain");
        if (!recorded.isResponseBodyDecoded()) {
            // the body as it came, gzip's magic bytes first
            assertShows(pick("Response", "Compressed"), "1f 8b");
        }
    }

    // helpers

    /**
     * Sends a GET with the request headers through the program to a server answering with the response headers and
     * body.
     */
    private static void exchange(String pathAndQuery, Map<String, String> requestHeaders, Map<String, String> responseHeaders, String contentType, byte[] body) throws Exception {
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            responseHeaders.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery).openConnection(GuiProgram.proxy());
            connection.setUseCaches(false);
            requestHeaders.forEach(connection::setRequestProperty);
            assertEquals(200, connection.getResponseCode());
            connection.getInputStream().readAllBytes();
        } finally {
            server.stop(0);
        }
    }

    private static Transaction select(String path) throws Exception {
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null && t.getResponseBody() != null);
        assertNotNull(recorded, "recorded " + path);
        assertTrue(GuiProgram.onEdt(() -> GuiProgram.showInSession(recorded)), "selected " + path);
        return recorded;
    }

    private static SessionFrame session() {
        for (SessionFrame session : GuiProgram.find(frame.getContentPane(), SessionFrame.class)) {
            if (session.getSession() == CharlesContext.getInstance().getProxyManager().getSession()) {
                return session;
            }
        }
        throw new AssertionError("no recording session window");
    }

    /**
     * Shows the side (Request or Response) and picks its viewer tab as the user would, giving the tab's component.
     */
    private static Component pick(String side, String tab) throws Exception {
        for (int i = 0; i < 50; i++) {
            Component picked = GuiProgram.onEdt(() -> {
                JTabbedPane top = (JTabbedPane) session().getCurrentViewPanel().getComponent();
                for (int t = 0; t < top.getTabCount(); t++) {
                    if (top.getTitleAt(t).equals(side) || top.getTitleAt(t).equals("Contents")) {
                        top.setSelectedIndex(t);
                    }
                }
                JTabbedPane viewers = viewerTabs(side);
                if (viewers == null || viewers.indexOfTab(tab) < 0) {
                    return null;
                }
                viewers.setSelectedIndex(viewers.indexOfTab(tab));
                return viewers.getSelectedComponent();
            });
            if (picked != null) {
                return picked;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(side + " has no " + tab + " tab: " + tabTitles(side));
    }

    private static JTabbedPane viewerTabs(String side) {
        for (JTabbedPane tabs : GuiProgram.find(session(), JTabbedPane.class)) {
            Object pane = tabs.getClientProperty("myClientProperty");
            if (pane instanceof TransactionViewerPane && side.equals(((TransactionViewerPane) pane).getTitle())) {
                return tabs;
            }
        }
        return null;
    }

    private static String tabTitles(String side) throws Exception {
        return GuiProgram.onEdt(() -> {
            StringBuilder titles = new StringBuilder();
            JTabbedPane tabs = viewerTabs(side);
            for (int t = 0; tabs != null && t < tabs.getTabCount(); t++) {
                titles.append(tabs.getTitleAt(t)).append(' ');
            }
            return titles.toString();
        });
    }

    private static void assertShows(Component shown, String... expected) throws Exception {
        for (String text : expected) {
            for (int i = 0; i < 50 && !textOf(shown).contains(text); i++) {
                Thread.sleep(100);
            }
            assertTrue(textOf(shown).contains(text), "shows " + text + ": " + textOf(shown));
        }
    }

    /**
     * The text the component shows: its text fields, labels, tree nodes and table cells.
     */
    private static String textOf(Component root) throws Exception {
        return GuiProgram.onEdt(() -> {
            StringBuilder text = new StringBuilder();
            java.util.List<JComponent> all = GuiProgram.find((Container) root, JComponent.class);
            if (root instanceof JComponent) {
                all.add(0, (JComponent) root);
            }
            for (JComponent c : all) {
                if (c instanceof JTextComponent) {
                    text.append(((JTextComponent) c).getText()).append('\n');
                } else if (c instanceof JLabel) {
                    text.append(((JLabel) c).getText()).append('\n');
                } else if (c instanceof JTreeTable) {
                    JTreeTable table = (JTreeTable) c;
                    for (int r = 0; r < table.getRowCount(); r++) {
                        for (int col = 0; col < table.getColumnCount(); col++) {
                            text.append(table.getValueAt(r, col)).append(' ');
                        }
                        text.append('\n');
                    }
                    TreeModel model = table.getTree().getModel();
                    appendTree(model, model.getRoot(), text);
                } else if (c instanceof JTree) {
                    TreeModel model = ((JTree) c).getModel();
                    appendTree(model, model.getRoot(), text);
                } else if (c instanceof JTable) {
                    JTable table = (JTable) c;
                    for (int r = 0; r < table.getRowCount(); r++) {
                        for (int col = 0; col < table.getColumnCount(); col++) {
                            text.append(table.getValueAt(r, col)).append(' ');
                        }
                        text.append('\n');
                    }
                }
            }
            return text.toString();
        });
    }

    private static void appendTree(TreeModel model, Object node, StringBuilder text) {
        text.append(node).append('\n');
        for (int i = 0; i < model.getChildCount(node); i++) {
            appendTree(model, model.getChild(node, i), text);
        }
    }
}
