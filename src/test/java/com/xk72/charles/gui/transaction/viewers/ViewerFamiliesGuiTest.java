/*
 * Each test sends one exchange through the proxy with exchange, waits for the transaction with
 * show, and inspects the viewer tab chosen with pick or topTab on the Swing thread. A picked
 * viewer tab stays picked in the GUI between tests, so a test that picks a generic tab puts a
 * content-specific one back afterwards. exchange and show are package-visible because other viewer
 * tests in this package call them. The WebSocket test instead talks to the proxy over a raw
 * socket, using the framing helpers of the WebSocket recording test.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.amf.AmfBody;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.AmfWriter;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.paint;
import static com.xk72.charles.gui.GuiProgram.session;
import static com.xk72.charles.gui.GuiProgram.viewerTabs;
import static com.xk72.proxy.websocket.WebSocketRecordingTest.echoServer;
import static com.xk72.proxy.websocket.WebSocketRecordingTest.handshake;
import static com.xk72.proxy.websocket.WebSocketRecordingTest.readFrame;
import static com.xk72.proxy.websocket.WebSocketRecordingTest.writeFrame;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The viewer families ViewerTabsGuiTest leaves out: each shows a recorded transaction of its content type in the
 * session window.
 */
class ViewerFamiliesGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void amfViewers() throws Exception {
        AmfMessage request = new AmfMessage();
        // The request's response URI "/1" and the response target "/1/onResult" pair the result
        // with the call. That is why the AMF RPC tab on the Response side is expected to show the
        // request's target next to the result.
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
        // The same message must also show in text form under a second tab.
        GuiProgram.assertShows(pick("Response", "Protobuf Text"), "protoText", "150");
    }

    @Test
    void jsonRpcViewer() throws Exception {
        // Both messages carry id 1. The JSON-RPC tab on the Request side is expected to show the
        // method and the response's result together.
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
        // US-ASCII stores one byte per character, so the hex dump lines up with the letters.
        exchange("/viewers/hex", null, null, "text/html", "<p>hexbytes</p>".getBytes(StandardCharsets.US_ASCII));
        // Null accepts whatever viewer tab the pane selects; the tabs are picked explicitly below.
        show("/viewers/hex", "Response", null);
        try {
            // "hexb" as hex
            GuiProgram.assertShows(pick("Response", "Hex"), "68 65 78 62");
            // Raw shows the whole response as it came, status line included, not only the body.
            GuiProgram.assertShows(pick("Response", "Raw"), "HTTP/1.1 200", "<p>hexbytes</p>");
        } finally {
            // the pick stays for the next transactions: back to a tab only HTML shows
            pick("Response", "HTML");
        }
    }

    @Test
    void overviewSummaryAndNotesTabs() throws Exception {
        exchange("/viewers/overview", null, null, "text/plain", "overview body".getBytes(StandardCharsets.UTF_8));
        Transaction recorded = show("/viewers/overview", "Response", null);
        GuiProgram.assertShows(topTab("Overview"), "/viewers/overview");
        GuiProgram.assertShows(topTab("Summary"), "/viewers/overview");
        Component notes = topTab("Notes");
        // The first text component in the Notes tab is taken as the note editor.
        JTextComponent text = GuiProgram.onEdt(() -> GuiProgram.find((Container) notes, JTextComponent.class).get(0));
        GuiProgram.onEdt(() -> {
            // The text is typed on the Swing thread. The note is then checked on the transaction
            // with no wait, so the tab must store it as the text changes.
            text.setText("a note typed in");
            return null;
        });
        assertEquals("a note typed in", recorded.getNotes());
    }

    @Test
    void webSocketMessagesTab() throws Exception {
        try (ServerSocket server = echoServer()) {
            int port = server.getLocalPort();
            // The socket goes straight to the proxy port and the handshake names the echo server's
            // port, so the upgrade passes through the program and is recorded.
            try (Socket socket = new Socket("127.0.0.1", GuiProgram.proxyPort())) {
                // Ten seconds, so a frame that never comes fails the read instead of hanging the
                // test.
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertTrue(handshake(out, in, port, "/viewers/websocket").startsWith("HTTP/1.1 101"));
                // Opcode 1 is a text frame, sent as final; the echo server sends it back
                // unchanged.
                writeFrame(out, 1, "socket words".getBytes(StandardCharsets.UTF_8), true);
                assertEquals("socket words", new String(readFrame(in), StandardCharsets.UTF_8));
                // Opcode 8 closes the connection with status 1000 (0x03e8), a normal closure. The
                // answering close frame is read so the exchange ends before the socket closes.
                writeFrame(out, 8, new byte[]{0x03, (byte) 0xe8}, true);
                readFrame(in);
            }
        }
        // Asking for at least three messages means the text, its echo and a close have all been
        // recorded before the tab is checked.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/viewers/websocket".equals(t.getPath()) && t.getWebSocketMessages().size() >= 3);
        assertNotNull(recorded, "websocket recorded with its messages");
        GuiProgram.selectInSession(recorded);
        Component messages = topTab("WebSocket");
        // The messages tab renders into an XHTML panel whose document may be built later, so the
        // test polls its text.
        assertTrue(await(() -> {
            XHTMLPanel panel = GuiProgram.find((Container) messages, XHTMLPanel.class).get(0);
            return panel.getDocument() != null && panel.getDocument().getDocumentElement().getTextContent().contains("socket words");
        }), "the messages tab shows the message");
        // Painting the tab runs its rendering, which the text check alone does not.
        paint(messages);
    }

    // helpers

    /**
     * Sends a request with the body (a GET when null) through the program to a server answering with the response
     * body.
     */
    static void exchange(String path, String requestType, byte[] requestBody, String responseType, byte[] responseBody) throws Exception {
        // The handler drains any request body before answering with the fixed length, so POSTs
        // complete.
        HttpServer server = HeadlessProgram.server(exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", responseType);
            exchange.sendResponseHeaders(200, responseBody.length);
            exchange.getResponseBody().write(responseBody);
            exchange.close();
        });
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection(GuiProgram.proxy());
            // Without a body the connection stays a GET; with one, doOutput turns it into a POST.
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", requestType);
                connection.getOutputStream().write(requestBody);
            }
            // Asking for the response code sends the request, and reading the body lets the proxy
            // finish the transaction.
            assertEquals(200, connection.getResponseCode());
            connection.getInputStream().readAllBytes();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Selects the recorded transaction and the side's tab, waits until the side's viewers include the expected one
     * (any, when null) and shows its tab. The pane selects the viewer of the content type itself unless the user
     * picked another tab that applies here too (an earlier test's pick stays): then it is picked as the user would.
     */
    static Transaction show(String path, String side, String expectedTab) throws Exception {
        // Waiting for the response header means the transaction has its response, so the response
        // viewers can be built.
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded " + path);
        GuiProgram.selectInSession(recorded);
        // Polls until the side's viewer tabs exist and have a selection and, when a tab is
        // expected, include it.
        boolean shown = await(() -> {
            JTabbedPane viewers = GuiProgram.sideTabs(side);
            return viewers != null && viewers.getSelectedIndex() >= 0 && (expectedTab == null || viewers.indexOfTab(expectedTab) >= 0);
        });
        // On failure the message lists the tab titles the side does have.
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
        // The side is read from the title of the selected top-level tab, so the check follows
        // whichever side show left selected.
        String side = GuiProgram.onEdt(() -> {
            JTabbedPane tabs = (JTabbedPane) session().getCurrentViewPanel().getComponent();
            return tabs.getTitleAt(tabs.getSelectedIndex());
        });
        GuiProgram.assertShows(shown(side), expected);
    }

    /**
     * Picks the side's viewer tab as the user would and gives its component.
     */
    private static Component pick(String side, String tab) throws Exception {
        return GuiProgram.onEdt(() -> {
            JTabbedPane tabs = viewerTabs(side);
            // A failure inside the Swing task reports the titles that are present.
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

    private static String titles(JTabbedPane tabs) {
        StringBuilder titles = new StringBuilder();
        // A null pane gives an empty string; each title is followed by a space.
        for (int t = 0; tabs != null && t < tabs.getTabCount(); t++) {
            titles.append(tabs.getTitleAt(t)).append(' ');
        }
        return titles.toString();
    }
}
