/*
 * GUI tests for each Compose request editor. A local server records the raw query, the headers and
 * the body of every request in seen, keyed by path. compose sends an original request through the
 * program's proxy, which becomes the first entry for its path, then opens Compose on the recorded
 * transaction. The test edits in one editor tab, and execute presses Execute, waits for the second
 * entry, and returns it. tab, shown and editCell do the GUI work on the event thread. Each request
 * uses its own path, so every list in seen holds at most the original and the composed request.
 */
package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Each request editor of Compose edits a recorded request, and the local server gets the edit.
 */
public class RequestEditorsGuiTest {

    /**
     * Started in start and stopped in stop; it serves every test of this class.
     */
    private static HttpServer server;
    private static String base;
    /** What the server got, per path: the query, the headers and the body of each request */
    private static final Map<String, List<String[]>> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // The program comes first, because compose sends its requests through the program's proxy.
        GuiProgram.start();
        server = HeadlessProgram.server(exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Handler threads add while test threads read, so a concurrent map and copy-on-write
            // lists are used. The query is stored raw, and as "null" when absent; the headers are
            // stored as the text of their entry set.
            seen.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new CopyOnWriteArrayList<>()).add(new String[]{
                String.valueOf(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders().entrySet().toString(), body});
            // Every request is answered 200, so the assertion in compose holds for the original
            // request.
            HeadlessProgram.respond(200, "text/plain", "edited").handle(exchange);
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        // Returns the window to the recording session, away from any session the Compose runs left
        // showing.
        GuiProgram.showRecordingSession();
    }

    @Test
    void headerEditorsEditTheQueryAHeaderAndACookie() throws Exception {
        // The cookie is sent as a Cookie header, so the Cookies tab should show one row, c, with
        // value cookieBefore.
        Map<String, String> headers = Map.of("X-Edit", "headerBefore", "Cookie", "c=cookieBefore");

        JSplitPane editor = compose("/editors/query?q=queryBefore", "GET", headers, null);
        JTextField url = onEdt(() -> {
            // The URL field is found by its text, not by its position in the tab.
            for (JTextField field : find((Container) tab(editor, false, "URL"), JTextField.class)) {
                if (field.getText().contains("queryBefore")) {
                    return field;
                }
            }
            return null;
        });
        onEdt(() -> {
            url.setText(url.getText().replace("queryBefore", "queryAfter"));
            return null;
        });
        // Element 0 is the raw query the server got for the composed request.
        assertEquals("q=queryAfter", execute(editor, "/editors/query")[0]);
        // The composed request must also pass through the proxy and be recorded with the edited
        // query and a 200 response.
        assertNotNull(HeadlessProgram.awaitTransaction(t -> "/editors/query".equals(t.getPath()) && "q=queryAfter".equals(t.getQuery())
            && t.getResponseStatus() == 200), "the composed request and its response recorded");

        JSplitPane headersEditor = compose("/editors/header", "GET", headers, null);
        JTextComponent text = shown(headersEditor, false, "Headers", JTextComponent.class);
        // The Headers text fills in after the tab shows, so this waits for it.
        assertTrue(await(() -> text.getText().contains("headerBefore")), "the headers shown");
        onEdt(() -> {
            text.setText(text.getText().replace("headerBefore", "headerAfter"));
            return null;
        });
        String[] got = execute(headersEditor, "/editors/header");
        // Element 1 is the header text; the old value must be gone, not merely joined by the new
        // one.
        assertTrue(got[1].contains("headerAfter") && !got[1].contains("headerBefore"), got[1]);

        JSplitPane cookieEditor = compose("/editors/cookie", "GET", headers, null);
        JTable cookies = shown(cookieEditor, false, "Cookies", JTable.class);
        // Column 1 holds the cookie's value.
        assertTrue(await(() -> cookies.getRowCount() == 1 && "cookieBefore".equals(cookies.getValueAt(0, 1))), "the cookie shown");
        editCell(cookies, 0, 1, "cookieAfter");
        got = execute(cookieEditor, "/editors/cookie");
        assertTrue(got[1].contains("c=cookieAfter"), got[1]);
    }

    @Test
    void editsOnEveryTabAreSentWhicheverTabShowsAtExecute() throws Exception {
        // a header added, then the URL tab shown again at Execute
        JSplitPane fromUrl = compose("/editors/tabs-url", "GET", Map.of("X-Edit", "kept"), null);
        // The header is added on the Headers tab, and then the URL tab is selected, so Execute
        // runs while another tab is showing.
        addHeader(fromUrl);
        tab(fromUrl, false, "URL");
        String[] got = execute(fromUrl, "/editors/tabs-url");
        assertTrue(got[1].contains("tabAdded"), got[1]);

        // the query edited, then the Headers tab shown at Execute
        JSplitPane fromHeaders = compose("/editors/tabs-headers?q=queryBefore", "GET", Map.of("X-Edit", "kept"), null);
        onEdt(() -> {
            // Replaces the query in every text field of the URL tab.
            for (JTextField url : find((Container) tab(fromHeaders, false, "URL"), JTextField.class)) {
                url.setText(url.getText().replace("queryBefore", "queryAfter"));
            }
            return null;
        });
        // Adding the header leaves the Headers tab selected when Execute is pressed.
        addHeader(fromHeaders);
        got = execute(fromHeaders, "/editors/tabs-headers");
        assertEquals("q=queryAfter", got[0]);
        assertTrue(got[1].contains("tabAdded"), got[1]);
    }

    @Test
    void formAndMultipartEditorsEditAField() throws Exception {
        // Two fields, so the Form table should show a and b, with a in row 0.
        JSplitPane form = compose("/editors/form", "POST", Map.of("Content-Type", "application/x-www-form-urlencoded"), "a=formBefore&b=2");
        JTable fields = shown(form, true, "Form", JTable.class);
        assertTrue(await(() -> fields.getRowCount() == 2 && "formBefore".equals(fields.getValueAt(0, 1))), "the form's fields shown");
        editCell(fields, 0, 1, "formAfter");
        // Element 2 is the body: only a changes, and the field order is kept.
        assertEquals("a=formAfter&b=2", execute(form, "/editors/form")[2]);

        // One part named "part", framed by the boundary XyZ that the Content-Type declares.
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"part\"\r\n\r\npartBefore\r\n--XyZ--\r\n";
        JSplitPane parts = compose("/editors/multipart", "POST", Map.of("Content-Type", "multipart/form-data; boundary=XyZ"), multipart);
        JTreeTable table = shown(parts, true, "Multipart", JTreeTable.class);
        // Writes into column 3 of the first row; the assertion then looks for the new value and
        // the part's name in the sent body.
        editCell(table, 0, 3, "partAfter");
        String body = execute(parts, "/editors/multipart")[2];
        assertTrue(body.contains("name=\"part\"") && body.contains("partAfter") && !body.contains("partBefore"), body);
    }

    /** Delete Part with the first two of three parts selected deletes those two, and only the third is sent. */
    @Test
    void multipartDeletePartWithTwoPartsSelected() throws Exception {
        // Three parts, a, b and c, in that order.
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\npartA\r\n--XyZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n"
            + "partB\r\n--XyZ\r\nContent-Disposition: form-data; name=\"c\"\r\n\r\npartC\r\n--XyZ--\r\n";
        JSplitPane parts = compose("/editors/multipart-delete", "POST", Map.of("Content-Type", "multipart/form-data; boundary=XyZ"), multipart);
        JTreeTable table = shown(parts, true, "Multipart", JTreeTable.class);
        assertTrue(await(() -> table.getRowCount() == 3), "the three parts shown");
        JMenuItem delete = onEdt(() -> {
            // Closes any open menu, so the first element of the selected path below is the popup
            // this press opens.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            table.setRowSelectionInterval(0, 1);
            Rectangle cell = table.getCellRect(0, 0, true);
            // A right-button press inside the first cell, with the popup-trigger flag set, sent
            // straight to the table as a user's right-click would be.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
            // The popup is the root of the menu selection path.
            for (JMenuItem item : find((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0], JMenuItem.class)) {
                if ("Delete Part".equals(item.getText())) {
                    return item;
                }
            }
            return null;
        });
        assertNotNull(delete, "Delete Part in the popup");
        onEdt(() -> {
            delete.doClick();
            // Closes the popup so no menu stays open for the tests that follow.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
        String body = execute(parts, "/editors/multipart-delete")[2];
        assertTrue(body.contains("partC") && !body.contains("partA") && !body.contains("partB"), body);
    }

    @Test
    void jsonTreeEditorEditsAValue() throws Exception {
        JSplitPane json = compose("/editors/json", "POST", Map.of("Content-Type", "application/json"), "{\"name\":\"jsonBefore\",\"n\":1}");
        JTreeTable table = shown(json, true, "JSON", JTreeTable.class);
        // The row is found by the JsonNode key rather than by a fixed row number; -1 means there
        // is no "name" row.
        int row = onEdt(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                if ("name".equals(((JsonNode) table.getTree().getPathForRow(r).getLastPathComponent()).getKey())) {
                    return r;
                }
            }
            return -1;
        });
        assertTrue(row >= 0, "a row for the name");
        // Column 2 takes the value as JSON text, hence the quotes that make it a string.
        editCell(table, row, 2, "\"jsonAfter\"");
        String body = execute(json, "/editors/json")[2];
        // similar compares the objects regardless of key order and formatting.
        assertEquals(new org.json.JSONObject("{\"name\":\"jsonAfter\",\"n\":1}").similar(new org.json.JSONObject(body)), true, body);
    }

    @Test
    void textEditorEditsTheRawBody() throws Exception {
        JSplitPane raw = compose("/editors/raw", "POST", Map.of("Content-Type", "text/plain"), "rawBefore");
        JTextComponent text = shown(raw, true, "Text", JTextComponent.class);
        // Waits until the editor has loaded the body before replacing it.
        assertTrue(await(() -> "rawBefore".equals(text.getText())), "the raw body shown");
        onEdt(() -> {
            text.setText("rawAfter");
            return null;
        });
        // The body must arrive exactly as typed.
        assertEquals("rawAfter", execute(raw, "/editors/raw")[2]);
    }

    // helpers

    /**
     * Adds a header on the Headers tab, which shows the request as the other tabs left it.
     */
    private static void addHeader(JSplitPane editor) throws Exception {
        JTextComponent text = shown(editor, false, "Headers", JTextComponent.class);
        assertTrue(await(() -> text.getText().contains("X-Edit: kept")), "the headers shown");
        onEdt(() -> {
            // Inserts the new header line right after X-Edit, keeping the existing headers.
            text.setText(text.getText().replace("X-Edit: kept", "X-Edit: kept\nX-Added: tabAdded"));
            return null;
        });
    }

    /**
     * Sends the request through the program, opens Compose on the recorded request and gives its editor.
     */
    private static JSplitPane compose(String pathAndQuery, String method, Map<String, String> headers, String body) throws Exception {
        String path = pathAndQuery.replaceFirst("\\?.*", "");
        // Sent through the program's proxy, so the program records it and the server stores it as
        // the path's first entry.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection(GuiProgram.proxy());
        connection.setRequestMethod(method);
        headers.forEach(connection::setRequestProperty);
        if (body != null) {
            // Output must be enabled before the body is written; the body is sent as UTF-8.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        // Reading the response completes the exchange before the program is asked for the recorded
        // transaction.
        connection.getInputStream().readAllBytes();
        Transaction original = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(original, "recorded " + path);

        // Compose acts on the transaction selected in the session, so the selection must come
        // before the menu click.
        GuiProgram.selectInSession(original);
        onEdt(() -> {
            GuiProgram.menuItem("Tools", "Compose").doClick();
            return null;
        });
        // Matching the full path and query avoids picking up a Compose editor left open by an
        // earlier call.
        return composeEditor(pathAndQuery);
    }

    /**
     * Waits for the Compose editor whose URL ends with the text.
     */
    public static JSplitPane composeEditor(String urlEnd) throws Exception {
        // Up to 100 tries at 100 ms, about 10 s, across every window.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            JSplitPane editor = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    for (JSplitPane pane : find(window, JSplitPane.class)) {
                        // Only a showing split pane whose client property holds a
                        // TransactionEditorPanel counts as a Compose editor.
                        if (pane.isShowing() && pane.getClientProperty("myClientProperty") instanceof TransactionEditorPanel) {
                            for (JTextField field : find(pane, JTextField.class)) {
                                if (field.getText().endsWith(urlEnd)) {
                                    return pane;
                                }
                            }
                        }
                    }
                }
                return null;
            });
            if (editor != null) {
                return editor;
            }
        }
        // Reached only when no matching editor appears in time.
        throw new AssertionError("Compose shows " + urlEnd);
    }

    /**
     * Picks the editor tab of the header or body part as the user would and gives its component; on the event thread.
     */
    private static Component tab(JSplitPane editor, boolean body, String title) {
        // The top component holds the header-side tabs and the bottom one the body-side tabs; a
        // missing title gives -1 and fails.
        JTabbedPane tabs = (JTabbedPane) (body ? editor.getBottomComponent() : editor.getTopComponent());
        int index = tabs.indexOfTab(title);
        assertTrue(index >= 0, "a " + title + " tab");
        tabs.setSelectedIndex(index);
        // The tab is selected first, so the component returned is the one the user would see.
        return tabs.getSelectedComponent();
    }

    /**
     * Picks the tab and waits for its editor to show a component of the type (some editors load after the tab is
     * shown).
     */
    public static <T extends Component> T shown(JSplitPane editor, boolean body, String title, Class<T> type) throws Exception {
        // Up to 50 tries, sleeping 100 ms only after a try finds nothing.
        for (int i = 0; i < 50; i++) {
            T found = onEdt(() -> {
                // The first component of the type inside the tab.
                List<T> all = find((Container) tab(editor, body, title), type);
                return all.isEmpty() ? null : all.get(0);
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the " + title + " tab");
    }

    /**
     * Types the text into the cell's editor and confirms it.
     */
    public static void editCell(JTable table, int row, int column, String text) throws Exception {
        onEdt(() -> {
            // editCellAt returns false for a cell that is not editable, which fails here.
            assertTrue(table.editCellAt(row, column), "cell " + row + "," + column + " editable");
            ((JTextField) table.getEditorComponent()).setText(text);
            // Stopping the edit commits the typed text to the table's model.
            table.getCellEditor().stopCellEditing();
            return null;
        });
    }

    /**
     * Presses Execute and gives what the server got for the composed request: its query, headers and body.
     */
    private static String[] execute(JSplitPane editor, String path) throws Exception {
        execute(editor);
        // The path's first entry is the original request from compose, so the composed one is the
        // second. This waits up to about 10 s for it.
        for (int i = 0; i < 100 && seen.get(path).size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, seen.get(path).size(), "the server got the composed request of " + path);
        // Returns {raw query, header text, body} of the composed request.
        return seen.get(path).get(1);
    }

    /**
     * Presses the editor's Execute button.
     */
    public static void execute(JSplitPane editor) throws Exception {
        onEdt(() -> {
            // Execute is searched in the editor's parent, and every button with that text is
            // clicked.
            for (AbstractButton button : find(editor.getParent(), AbstractButton.class)) {
                if ("Execute".equals(button.getText())) {
                    button.doClick();
                }
            }
            return null;
        });
    }
}
