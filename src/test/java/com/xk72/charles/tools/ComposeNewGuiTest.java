/*
 * Drives the running GUI to compose requests and checks each result against a local HTTP server
 * started for the test. The first test picks Compose New from the Tools menu, finds the blank
 * request's URL field by its text, points it at the server and presses Execute. It then waits for
 * the recorded transaction and for the server's own record of path and Host. The second test
 * records a request, shows the Sequence navigator in layouts 0 and 1 in turn, composes from the
 * context menu, checks a single editable draft is selected with its URL in the editor, and cancels
 * it. Swing work runs through onEdt, and servers and the navigator are put back in finally blocks.
 */
package com.xk72.charles.tools;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.menuItem;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

class ComposeNewGuiTest {

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class; every test here needs the program's window and session to
        // exist.
        GuiProgram.start();
    }

    @Test
    void composeNewFillsAndSendsABlankRequest() throws Exception {
        // A concurrent queue, since the handler adds on the server's threads while the test thread
        // reads it in the final assertion.
        Queue<String> seen = new ConcurrentLinkedQueue<>();
        HttpServer server = HeadlessProgram.server(exchange -> {
            seen.add(exchange.getRequestURI().getPath() + " Host: " + exchange.getRequestHeaders().getFirst("Host"));
            HeadlessProgram.respond(200, "text/plain", "composed new").handle(exchange);
        });
        try {
            // composes in the session window in front
            GuiProgram.showRecordingSession();
            onEdt(() -> {
                // Matched by prefix, so text after "Compose New" in the item's label still
                // matches.
                menuItem("Tools", text -> text.startsWith("Compose New"), "Compose New").doClick();
                return null;
            });
            // the blank request's editor, its URL field
            JTextField url = GuiProgram.awaitTextField(text -> text.equals("http://localhost/"));
            assertNotNull(url, "a blank request's URL in the editor");
            JTextField urlField = url;
            String host = "127.0.0.1:" + server.getAddress().getPort();
            String target = "http://" + host + "/compose/new";
            onEdt(() -> {
                urlField.setText(target);
                // Pressed in the same EDT task right after setText, so the request is built from
                // the new URL.
                GuiProgram.clickShowing("Execute");
                return null;
            });

            // Waits for status 200 as well as the path, so the response has been recorded and not
            // just the request.
            Transaction sent = HeadlessProgram.awaitTransaction(t -> "/compose/new".equals(t.getPath()) && t.getResponseStatus() == 200);
            assertNotNull(sent, "the composed request and its response recorded");
            assertTrue(seen.contains("/compose/new Host: " + host), "server saw the composed request with its host: " + seen);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void composeFromTheSequenceViewSelectsTheDraftInBothLayouts() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "to compose"));
        // Saved so the finally block can restore the user's layout.
        int layout = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getSessionNavSequenceLayout();
        try {
            // layout 0 is the tree list, 1 the table
            for (int l = 0; l < 2; l++) {
                String path = "/compose/sequence/" + l;
                String url = "http://" + GuiProgram.record(server, path) + path;
                // Each layout uses its own path, so the second pass cannot pick up the first
                // pass's transaction.
                Transaction original = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()));
                GuiProgram.showNavigator(l, "Sequence");
                GuiProgram.selectInSession(original);
                JMenuItem compose = GuiProgram.contextItem("Compose", original);
                onEdt(() -> {
                    compose.doClick();
                    // closed as the user's click closes it; an open menu would take the next test's clicks
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                    return null;
                });
                // Polls until the active navigator has exactly one selected node and that node is
                // an EditableTransaction.
                assertTrue(GuiProgram.await(() -> {
                    ModelNode[] selected = GuiProgram.session().activeNavigator().getSelectedNodes();
                    return selected != null && selected.length == 1 && selected[0] instanceof EditableTransaction;
                }), "the draft selected, layout " + l);
                assertNotNull(GuiProgram.awaitTextField(url::equals), "the draft's editor shows its URL, layout " + l);
                onEdt(() -> {
                    // Closes the draft's editor before the next layout, so the next search for the
                    // URL field meets only the new draft.
                    GuiProgram.clickShowing("Cancel");
                    return null;
                });
            }
        } finally {
            // Restores the saved layout and shows the Structure view.
            GuiProgram.showNavigator(layout, "Structure");
            server.stop(0);
        }
    }
}
