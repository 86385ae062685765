/*
 * Sends an AMF call with two arguments through the proxy to a local server, finds the recorded
 * transaction, opens it in Compose, edits both argument values in the AMF tree and executes it.
 * The server handler appends every body it receives to seen, so the first entry is the original
 * call and the second is the composed one. The test decodes that second body and checks that both
 * edits arrived with their types.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.amf.AMFArray;
import com.xk72.amf.AmfBody;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.AmfWriter;
import com.xk72.amf.CertificateStoreCallback;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.editors.RequestEditorsGuiTest;
import com.xk72.charles.gui.transaction.viewers.amf.AmfValueCell;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JSplitPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * An AMF request recorded through the program is decoded into its tree in Compose, a value edited there, and the
 * server gets the message encoded again with the edit.
 */
class AMFBodyEditorGuiTest {

    private static final String PATH = "/editors/amf";

    private static HttpServer server;
    /** The bodies the server got */
    private static final List<byte[]> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
        // The handler runs on the server's threads while the test thread polls seen, which is why
        // the list is copy-on-write. It stores the body before answering 200.
        server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestBody().readAllBytes());
            HeadlessProgram.respond(200, "text/plain", "ok").handle(exchange);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        // A zero delay stops the server at once; the GUI is then switched to the recording
        // session, the test having opened Compose.
        server.stop(0);
        GuiProgram.showRecordingSession();
    }

    @Test
    void editedArgumentIsEncodedAgain() throws Exception {
        AMFArray arguments = new AMFArray();
        arguments.add("argBefore");
        arguments.add(7.0);
        AmfMessage request = new AmfMessage();
        request.addBody(new AmfBody("r2Service.echo", "/1", arguments));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
        // Opening the connection with the program's proxy is what gets the request recorded; the
        // URL carries the server's own port.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(GuiProgram.proxy());
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-amf");
        connection.setDoOutput(true);
        connection.getOutputStream().write(new AmfWriter().serialize(request));
        // Asking for the response code sends the request, and reading the body next lets the
        // exchange finish before the test waits for the record.
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().readAllBytes();
        // Requiring a response header waits until the transaction is complete, not merely started.
        Transaction original = HeadlessProgram.awaitTransaction(t -> PATH.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(original, "recorded " + PATH);

        GuiProgram.selectInSession(original);
        onEdt(() -> {
            GuiProgram.menuItem("Tools", "Compose").doClick();
            return null;
        });
        JSplitPane editor = RequestEditorsGuiTest.composeEditor(PATH);

        JTreeTable tree = RequestEditorsGuiTest.shown(editor, true, "AMF", JTreeTable.class);
        GuiProgram.assertShows(tree, "r2Service.echo", "argBefore");

        editValue(tree, "argBefore", "argAfter");
        // a number cell takes text and keeps its type
        editValue(tree, 7.0, "8.5");

        RequestEditorsGuiTest.execute(editor);
        // Polls up to 100 times at 100 ms, about ten seconds, until the composed request arrives
        // as the second body.
        for (int i = 0; i < 100 && seen.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, seen.size(), "the server got the composed request");
        // Decodes the raw bytes the server got, so the check does not depend on what the editor
        // displayed.
        AmfMessage got = new CertificateStoreCallback().deserialize(new ByteArrayInputStream(seen.get(1)));
        assertEquals(1, got.getBodies().size());
        AmfBody body = got.getBodies().get(0);
        assertEquals("r2Service.echo", body.getTarget());
        AMFArray args = (AMFArray) body.getData();
        assertEquals(2, args.size());
        assertEquals("argAfter", args.get(0));
        // assertEquals compares objects here, so it passes only for the Double 8.5; a cell that
        // stored the string "8.5" would fail.
        assertEquals(8.5, args.get(1));
    }

    /**
     * Types the text into the value cell of the row that shows the value, as the user does.
     */
    private static void editValue(JTreeTable tree, Object value, String text) throws Exception {
        // Scans the visible rows on the Swing thread and returns the first node whose value equals
        // the given one. equals is type-sensitive, so 7.0 matches the Double argument but an
        // Integer 7 would not.
        int row = onEdt(() -> {
            for (int r = 0; r < tree.getRowCount(); r++) {
                Object node = tree.getTree().getPathForRow(r).getLastPathComponent();
                if (node instanceof AmfValueCell && value.equals(((AmfValueCell) node).getValue())) {
                    return r;
                }
            }
            // An AssertionError thrown here fails the test and names the value that had no row.
            throw new AssertionError("no row for " + value);
        });
        RequestEditorsGuiTest.editCell(tree, row, 2, text);
    }
}
