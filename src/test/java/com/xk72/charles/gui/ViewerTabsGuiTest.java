package com.xk72.charles.gui;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.TransactionViewerPane;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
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
 * Each viewer family shows a recorded transaction of its content type: the transaction is selected in the session
 * window and the tab the viewer pane selects is read.
 */
class ViewerTabsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void textAndHeadersViewers() throws Exception {
        // text/plain has no viewer of its own type: the pane shows the tab the user picked last, else the first; the
        // user picks Headers, then Text
        showResponse("/viewers/text", "text/plain", "plain words shown".getBytes(StandardCharsets.UTF_8), null);
        assertShows(pick("Response", "Headers"), "text/plain");
        assertShows(pick("Response", "Text"), "plain words shown");
    }

    @Test
    void chartTabDrawsTheTransaction() throws Exception {
        showResponse("/viewers/chart", "text/plain", "charted".getBytes(StandardCharsets.UTF_8), null);
        Component chart = GuiProgram.onEdt(() -> {
            JTabbedPane tabs = (JTabbedPane) SessionWindowGuiTest.session().getCurrentViewPanel().getComponent();
            tabs.setSelectedIndex(tabs.indexOfTab("Chart"));
            return tabs.getSelectedComponent();
        });
        paint(chart);
    }

    @Test
    void jsonViewer() throws Exception {
        Component shown = showResponse("/viewers/json", "application/json", "{\"jsonKey\":\"jsonValue\"}".getBytes(StandardCharsets.UTF_8), "JSON");
        assertShows(shown, "jsonKey");
    }

    @Test
    void xmlViewer() throws Exception {
        Component shown = showResponse("/viewers/xml", "text/xml", "<root><xmlChild>xmlText</xmlChild></root>".getBytes(StandardCharsets.UTF_8), "XML Text");
        assertShows(shown, "xmlChild");
    }

    @Test
    void imageViewer() throws Exception {
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Component shown = showResponse("/viewers/image", "image/png", png.toByteArray(), "Image");
        // the viewer fills its tab after the tab is shown
        for (int i = 0; i < 50 && GuiProgram.onEdt(() -> !(shown instanceof ImagePanel) && GuiProgram.find((Container) shown, ImagePanel.class).isEmpty()); i++) {
            Thread.sleep(100);
        }
        ImagePanel panel = GuiProgram.onEdt(() -> shown instanceof ImagePanel ? (ImagePanel) shown : GuiProgram.find((Container) shown, ImagePanel.class).get(0));
        assertEquals(7, panel.getPreferredSize().width - panel.getInsets().left - panel.getInsets().right);
        paint(shown);
    }

    @Test
    void formViewer() throws Exception {
        post("/viewers/form", "application/x-www-form-urlencoded", "formField=formValue");
        assertShows(show("/viewers/form", "Request", "Form"), "formValue");
    }

    @Test
    void multipartViewer() throws Exception {
        post("/viewers/multipart", "multipart/form-data; boundary=r2bound",
            "--r2bound\r\nContent-Disposition: form-data; name=\"partName\"\r\n\r\npartValue\r\n--r2bound--\r\n");
        assertShows(show("/viewers/multipart", "Request", "Multipart"), "partName");
    }

    private static void post(String path, String contentType, String body) throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "posted"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(GuiProgram.proxy());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, connection.getResponseCode());
            connection.getInputStream().readAllBytes();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Records a response of the type, selects its transaction in the session window and gives the component of the
     * response tab shown, after checking that tab's title.
     */
    private static Component showResponse(String path, String contentType, byte[] body, String expectedTab) throws Exception {
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            SessionWindowGuiTest.record(server, path);
            return show(path, "Response", expectedTab);
        } finally {
            server.stop(0);
        }
    }

    private static Component show(String path, String side, String expectedTab) throws Exception {
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded " + path);
        assertTrue(GuiProgram.onEdt(() -> SessionWindowGuiTest.session().select(recorded)), "selected " + path);
        assertTrue(SessionWindowGuiTest.await(() -> {
            JTabbedPane tabs = (JTabbedPane) SessionWindowGuiTest.session().getCurrentViewPanel().getComponent();
            for (int t = 0; t < tabs.getTabCount(); t++) {
                if (tabs.getTitleAt(t).equals(side) || tabs.getTitleAt(t).equals("Contents")) {
                    tabs.setSelectedIndex(t);
                }
            }
            JTabbedPane viewers = viewerTabs(side);
            return viewers != null && viewers.getSelectedIndex() >= 0 && (expectedTab == null || expectedTab.equals(viewers.getTitleAt(viewers.getSelectedIndex())));
        }), side + " shows the " + expectedTab + " tab, has " + tabTitles(side) + " shows " + GuiProgram.onEdt(() -> viewerTabs(side).getTitleAt(viewerTabs(side).getSelectedIndex())));
        return GuiProgram.onEdt(() -> viewerTabs(side).getSelectedComponent());
    }

    /**
     * Picks the viewer's tab as the user would and gives its component.
     */
    private static Component pick(String side, String tab) throws Exception {
        return GuiProgram.onEdt(() -> {
            JTabbedPane tabs = viewerTabs(side);
            tabs.setSelectedIndex(tabs.indexOfTab(tab));
            return tabs.getSelectedComponent();
        });
    }

    private static JTabbedPane viewerTabs(String side) {
        for (JTabbedPane tabs : GuiProgram.find(SessionWindowGuiTest.session(), JTabbedPane.class)) {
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

    /**
     * Waits for the viewer to show the text (viewers fill their component after the tab is shown).
     */
    private static void assertShows(Component shown, String expected) throws Exception {
        for (int i = 0; i < 50 && !textOf(shown).contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(textOf(shown).contains(expected), "shows " + expected + ": " + textOf(shown));
        paint(shown);
    }

    /**
     * Paints the viewer as the screen would, so a fault in its painting fails the test.
     */
    private static void paint(Component shown) throws Exception {
        GuiProgram.onEdt(() -> {
            BufferedImage image = new BufferedImage(Math.max(shown.getWidth(), 1), Math.max(shown.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            try {
                shown.paint(g);
            } finally {
                g.dispose();
            }
            return null;
        });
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
                    TreeModel model = ((JTreeTable) c).getTree().getModel();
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
