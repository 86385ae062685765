package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.amf.AmfBody;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.AmfWriter;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.TransactionViewerPane;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The viewer families ViewerTabsGuiTest leaves out: each shows a recorded transaction of its content type in the
 * session window.
 */
class ViewerFamiliesGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void amfViewers() throws Exception {
        AmfMessage request = new AmfMessage();
        request.addBody(new AmfBody("r2Service.echo", "/1", "amfArgument"));
        AmfMessage response = new AmfMessage();
        response.addBody(new AmfBody("/1/onResult", "null", "amfResult"));
        exchange("/viewers/amf", "application/x-amf", new AmfWriter().serialize(request), "application/x-amf", new AmfWriter().serialize(response));
        assertShows(show("/viewers/amf", "Request", "AMF"), "r2Service.echo", "amfArgument");
        assertShows(show("/viewers/amf", "Response", "AMF RPC"), "r2Service.echo", "amfResult");
    }

    @Test
    void protobufRawView() throws Exception {
        // field 1: the string "protoText"; field 2: the varint 150
        byte[] message = {0x0a, 9, 'p', 'r', 'o', 't', 'o', 'T', 'e', 'x', 't', 0x10, (byte) 0x96, 0x01};
        exchange("/viewers/protobuf", null, null, "application/x-protobuf", message);
        assertShows(show("/viewers/protobuf", "Response", "Protobuf"), "protoText", "150");
        assertShows(pick("Response", "Protobuf Text"), "protoText", "150");
    }

    @Test
    void jsonRpcViewer() throws Exception {
        exchange("/viewers/jsonrpc", "application/json", "{\"jsonrpc\":\"2.0\",\"method\":\"rpcMethodName\",\"params\":[\"rpcParam\"],\"id\":1}".getBytes(StandardCharsets.UTF_8),
            "application/json", "{\"jsonrpc\":\"2.0\",\"result\":\"rpcResult\",\"id\":1}".getBytes(StandardCharsets.UTF_8));
        assertShows(show("/viewers/jsonrpc", "Request", "JSON-RPC"), "rpcMethodName", "rpcResult");
    }

    @Test
    void htmlViewer() throws Exception {
        exchange("/viewers/html", null, null, "text/html", "<html><body><p>htmlWords</p></body></html>".getBytes(StandardCharsets.UTF_8));
        assertShows(show("/viewers/html", "Response", "HTML"), "htmlWords");
    }

    @Test
    void hexAndRawViewers() throws Exception {
        exchange("/viewers/hex", null, null, "text/html", "<p>hexbytes</p>".getBytes(StandardCharsets.US_ASCII));
        show("/viewers/hex", "Response", null);
        try {
            // "hexb" as hex
            assertShows(pick("Response", "Hex"), "68 65 78 62");
            assertShows(pick("Response", "Raw"), "HTTP/1.1 200", "<p>hexbytes</p>");
        } finally {
            // the pick stays for the next transactions: back to a tab only HTML shows
            pick("Response", "HTML");
        }
    }

    @Test
    void overviewSummaryAndNotesTabs() throws Exception {
        exchange("/viewers/overview", null, null, "text/plain", "overview body".getBytes(StandardCharsets.UTF_8));
        Transaction recorded = show("/viewers/overview", "Response", null);
        assertShows(topTab("Overview"), "/viewers/overview");
        assertShows(topTab("Summary"), "/viewers/overview");
        Component notes = topTab("Notes");
        JTextComponent text = GuiProgram.onEdt(() -> GuiProgram.find((Container) notes, JTextComponent.class).get(0));
        GuiProgram.onEdt(() -> {
            text.setText("a note typed in");
            return null;
        });
        assertEquals("a note typed in", recorded.getNotes());
    }

    @Test
    void webSocketMessagesTab() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> echo(server), "websocket echo");
            echo.setDaemon(true);
            echo.start();
            int port = server.getLocalPort();
            try (Socket socket = new Socket("127.0.0.1", GuiProgram.proxyPort())) {
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out.write(("GET http://127.0.0.1:" + port + "/viewers/websocket HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                assertTrue(readHead(in).startsWith("HTTP/1.1 101"));
                writeFrame(out, 1, "socket words".getBytes(StandardCharsets.UTF_8), true);
                assertEquals("socket words", new String(readFrame(in), StandardCharsets.UTF_8));
                writeFrame(out, 8, new byte[]{0x03, (byte) 0xe8}, true);
                readFrame(in);
            }
        }
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/viewers/websocket".equals(t.getPath()) && t.getWebSocketMessages().size() >= 3);
        assertNotNull(recorded, "websocket recorded with its messages");
        select(recorded);
        Component messages = topTab("WebSocket");
        assertTrue(await(() -> {
            XHTMLPanel panel = GuiProgram.find((Container) messages, XHTMLPanel.class).get(0);
            return panel.getDocument() != null && panel.getDocument().getDocumentElement().getTextContent().contains("socket words");
        }), "the messages tab shows the message");
        paint(messages);
    }

    // helpers

    /**
     * Sends a request with the body (a GET when null) through the program to a server answering with the response
     * body.
     */
    static void exchange(String path, String requestType, byte[] requestBody, String responseType, byte[] responseBody) throws Exception {
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", responseType);
            exchange.sendResponseHeaders(200, responseBody.length);
            exchange.getResponseBody().write(responseBody);
            exchange.close();
        });
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection(GuiProgram.proxy());
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", requestType);
                connection.getOutputStream().write(requestBody);
            }
            assertEquals(200, connection.getResponseCode());
            connection.getInputStream().readAllBytes();
        } finally {
            server.stop(0);
        }
    }

    static SessionFrame session() {
        return frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
    }

    static void select(Transaction transaction) throws Exception {
        assertTrue(await(() -> {
            frame.bringToFront(session());
            return session().select(transaction);
        }), "selected " + transaction.getPath());
    }

    /**
     * Selects the recorded transaction and the side's tab, waits until the side's viewers include the expected one
     * (any, when null) and shows its tab. The pane selects the viewer of the content type itself unless the user
     * picked another tab that applies here too (an earlier test's pick stays): then it is picked as the user would.
     */
    static Transaction show(String path, String side, String expectedTab) throws Exception {
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded " + path);
        select(recorded);
        boolean shown = await(() -> {
            JTabbedPane tabs = (JTabbedPane) session().getCurrentViewPanel().getComponent();
            for (int t = 0; t < tabs.getTabCount(); t++) {
                if (tabs.getTitleAt(t).equals(side) || tabs.getTitleAt(t).equals("Contents")) {
                    tabs.setSelectedIndex(t);
                }
            }
            JTabbedPane viewers = viewerTabs(side);
            return viewers != null && viewers.getSelectedIndex() >= 0 && (expectedTab == null || viewers.indexOfTab(expectedTab) >= 0);
        });
        assertTrue(shown, side + " has the " + expectedTab + " tab; it has " + GuiProgram.onEdt(() -> titles(viewerTabs(side))));
        if (expectedTab != null) {
            pick(side, expectedTab);
        }
        return recorded;
    }

    /**
     * The component of the side's viewer tab shown; after show.
     */
    private static Component shown(String side) throws Exception {
        return GuiProgram.onEdt(() -> viewerTabs(side).getSelectedComponent());
    }

    private static void assertShows(Transaction shown, String... expected) throws Exception {
        String side = GuiProgram.onEdt(() -> {
            JTabbedPane tabs = (JTabbedPane) session().getCurrentViewPanel().getComponent();
            return tabs.getTitleAt(tabs.getSelectedIndex());
        });
        assertShows(shown(side), expected);
    }

    /**
     * Picks the side's viewer tab as the user would and gives its component.
     */
    private static Component pick(String side, String tab) throws Exception {
        return GuiProgram.onEdt(() -> {
            JTabbedPane tabs = viewerTabs(side);
            assertTrue(tabs.indexOfTab(tab) >= 0, "a " + tab + " tab among " + titles(tabs));
            tabs.setSelectedIndex(tabs.indexOfTab(tab));
            return tabs.getSelectedComponent();
        });
    }

    /**
     * Picks the transaction's top tab (Overview, Summary, Notes ...) and gives its component.
     */
    static Component topTab(String title) throws Exception {
        return GuiProgram.onEdt(() -> {
            JTabbedPane tabs = (JTabbedPane) session().getCurrentViewPanel().getComponent();
            assertTrue(tabs.indexOfTab(title) >= 0, "a " + title + " tab among " + titles(tabs));
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return tabs.getSelectedComponent();
        });
    }

    private static JTabbedPane viewerTabs(String side) {
        for (JTabbedPane tabs : GuiProgram.find(session(), JTabbedPane.class)) {
            Object pane = tabs.getClientProperty("myClientProperty");
            if (pane instanceof TransactionViewerPane && side.equals(((TransactionViewerPane) pane).getTitle()) && tabs.isShowing()) {
                return tabs;
            }
        }
        return null;
    }

    private static String titles(JTabbedPane tabs) {
        StringBuilder titles = new StringBuilder();
        for (int t = 0; tabs != null && t < tabs.getTabCount(); t++) {
            titles.append(tabs.getTitleAt(t)).append(' ');
        }
        return titles.toString();
    }

    static boolean await(Callable<Boolean> test) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (GuiProgram.onEdt(test::call)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Waits for the viewer to show each text (viewers fill their component after the tab is shown), then paints it.
     */
    static void assertShows(Component shown, String... expected) throws Exception {
        for (String text : expected) {
            for (int i = 0; i < 50 && !textOf(shown).contains(text); i++) {
                Thread.sleep(100);
            }
            assertTrue(textOf(shown).contains(text), "shows " + text + ": " + textOf(shown));
        }
        paint(shown);
    }

    /**
     * Paints the component as the screen would, so a fault in its painting fails the test.
     */
    static void paint(Component shown) throws Exception {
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
     * The text the component shows: its text fields, labels, tree nodes and table cells (with every tree table row
     * opened).
     */
    static String textOf(Component root) throws Exception {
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
                } else if (c instanceof JTree) {
                    TreeModel model = ((JTree) c).getModel();
                    appendTree(model, model.getRoot(), text);
                }
                if (c instanceof JTreeTable) {
                    // the user opens every row, so the table shows the values of the nested ones
                    JTree tree = ((JTreeTable) c).getTree();
                    for (int r = 0; r < tree.getRowCount(); r++) {
                        tree.expandRow(r);
                    }
                    appendTree(tree.getModel(), tree.getModel().getRoot(), text);
                }
                if (c instanceof JTable) {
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

    // a WebSocket echo server

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * Accepts one WebSocket handshake and echoes each data frame until a close, which it answers.
     */
    private static void echo(ServerSocket server) {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String head = readHead(in);
            String key = head.lines().filter(l -> l.toLowerCase().startsWith("sec-websocket-key:")).findFirst().orElseThrow().substring(18).trim();
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                int[] opcode = new int[1];
                byte[] payload = readFrame(in, opcode);
                writeFrame(out, opcode[0], payload, false);
                if (opcode[0] == 8) {
                    return;
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed in headers: " + head);
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload, boolean mask) throws IOException {
        out.write(0x80 | opcode);
        out.write((mask ? 0x80 : 0) | payload.length);
        byte[] key = {0x11, 0x22, 0x33, 0x44};
        if (mask) {
            out.write(key);
        }
        for (int i = 0; i < payload.length; i++) {
            out.write(mask ? payload[i] ^ key[i % 4] : payload[i]);
        }
        out.flush();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        return readFrame(in, new int[1]);
    }

    /**
     * Reads one frame of under 126 bytes and gives its payload, unmasked.
     */
    private static byte[] readFrame(DataInputStream in, int[] opcode) throws IOException {
        opcode[0] = in.readUnsignedByte() & 0x0f;
        int second = in.readUnsignedByte();
        byte[] key = new byte[4];
        if ((second & 0x80) != 0) {
            in.readFully(key);
        }
        byte[] payload = new byte[second & 0x7f];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= key[i % 4];
        }
        return payload;
    }
}
