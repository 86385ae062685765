package com.xk72.charles.gui.transaction.editors.amf;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.amf.AMFArray;
import com.xk72.amf.AmfBody;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.AmfWriter;
import com.xk72.amf.CertificateStoreCallback;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.viewers.amf.AmfValueCell;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * An AMF request recorded through the program is decoded into its tree in Compose, a value edited there, and the
 * server gets the message encoded again with the edit.
 */
class AMFBodyEditorGuiTest {

    private static final String PATH = "/editors/amf";

    private static CharlesFrame frame;
    private static HttpServer server;
    /** The bodies the server got */
    private static final List<byte[]> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
        server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestBody().readAllBytes());
            HeadlessProgram.respond(200, "text/plain", "ok").handle(exchange);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        onEdt(() -> {
            frame.bringToFront(frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession()));
            return null;
        });
    }

    @Test
    void editedArgumentIsEncodedAgain() throws Exception {
        AMFArray arguments = new AMFArray();
        arguments.add("argBefore");
        arguments.add(7.0);
        AmfMessage request = new AmfMessage();
        request.addBody(new AmfBody("r2Service.echo", "/1", arguments));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(GuiProgram.proxy());
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-amf");
        connection.setDoOutput(true);
        connection.getOutputStream().write(new AmfWriter().serialize(request));
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().readAllBytes();
        Transaction original = HeadlessProgram.awaitTransaction(t -> PATH.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(original, "recorded " + PATH);

        GuiProgram.selectInSession(original);
        onEdt(() -> {
            GuiProgram.menuItem("Tools", "Compose").doClick();
            return null;
        });
        JSplitPane editor = null;
        for (int i = 0; i < 100 && editor == null; i++) {
            Thread.sleep(100);
            editor = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    for (JSplitPane pane : find(window, JSplitPane.class)) {
                        if (pane.isShowing() && pane.getClientProperty("myClientProperty") instanceof TransactionEditorPanel) {
                            for (JTextField field : find(pane, JTextField.class)) {
                                if (field.getText().endsWith(PATH)) {
                                    return pane;
                                }
                            }
                        }
                    }
                }
                return null;
            });
        }
        assertNotNull(editor, "Compose shows " + PATH);

        JSplitPane composed = editor;
        JTreeTable table = null;
        for (int i = 0; i < 50 && table == null; i++) {
            table = onEdt(() -> {
                JTabbedPane tabs = (JTabbedPane) composed.getBottomComponent();
                int index = tabs.indexOfTab("AMF");
                assertTrue(index >= 0, "an AMF tab");
                tabs.setSelectedIndex(index);
                List<JTreeTable> all = find((Container) tabs.getSelectedComponent(), JTreeTable.class);
                return all.isEmpty() ? null : all.get(0);
            });
            Thread.sleep(table == null ? 100 : 0);
        }
        assertNotNull(table, "the AMF tree table");
        GuiProgram.assertShows(table, "r2Service.echo", "argBefore");

        JTreeTable tree = table;
        editValue(tree, "argBefore", "argAfter");
        // a number cell takes text and keeps its type
        editValue(tree, 7.0, "8.5");

        onEdt(() -> {
            for (AbstractButton button : find(composed.getParent(), AbstractButton.class)) {
                if ("Execute".equals(button.getText())) {
                    button.doClick();
                }
            }
            return null;
        });
        for (int i = 0; i < 100 && seen.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, seen.size(), "the server got the composed request");
        AmfMessage got = new CertificateStoreCallback().deserialize(new ByteArrayInputStream(seen.get(1)));
        assertEquals(1, got.getBodies().size());
        AmfBody body = got.getBodies().get(0);
        assertEquals("r2Service.echo", body.getTarget());
        AMFArray args = (AMFArray) body.getData();
        assertEquals(2, args.size());
        assertEquals("argAfter", args.get(0));
        assertEquals(8.5, args.get(1));
    }

    /**
     * Types the text into the value cell of the row that shows the value, as the user does.
     */
    private static void editValue(JTreeTable tree, Object value, String text) throws Exception {
        onEdt(() -> {
            for (int r = 0; r < tree.getRowCount(); r++) {
                Object node = tree.getTree().getPathForRow(r).getLastPathComponent();
                if (node instanceof AmfValueCell && value.equals(((AmfValueCell) node).getValue())) {
                    assertTrue(tree.editCellAt(r, 2), "the value " + value + " editable");
                    ((JTextField) tree.getEditorComponent()).setText(text);
                    tree.getCellEditor().stopCellEditing();
                    return null;
                }
            }
            throw new AssertionError("no row for " + value);
        });
    }
}
