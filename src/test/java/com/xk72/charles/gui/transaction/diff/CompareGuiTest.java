/*
 * GUI test of comparing two recorded transactions. A local server answers two paths with bodies
 * that share a first line and differ in the second, and both requests go through the program's
 * proxy. Both transactions are selected and "Compare" is clicked from their context menu. The test
 * then polls on the event thread until the session's current view is a DiffViewPanel whose
 * Response tab shows two filled text panes. It checks each pane's text and which lines carry a
 * background attribute. In finally, the left transaction is selected again, so the session shows a
 * normal view to tests that run later.
 */
package com.xk72.charles.gui.transaction.diff;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.session;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Two recorded transactions selected in the session window are compared from its context menu.
 */
class CompareGuiTest {

    @BeforeAll
    static void start() throws Exception {
        // The program and its proxy must be running before any request is sent.
        GuiProgram.start();
    }

    @Test
    void compareShowsTheDifferingLine() throws Exception {
        HttpServer server = HeadlessProgram.server(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, "/compare/left" gets "same line\nleft only line\n", and any other path
            // gets "right only line" as its second line.
            HeadlessProgram.respond(200, "text/plain", "same line\n" + (path.endsWith("left") ? "left only line" : "right only line") + "\n").handle(exchange);
        });
        Transaction left;
        Transaction right;
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HeadlessProgram.get(base + "/compare/left", GuiProgram.proxy());
            HeadlessProgram.get(base + "/compare/right", GuiProgram.proxy());
            // Both requests are sent first and then both are awaited; a transaction counts only
            // once its response header has arrived.
            left = HeadlessProgram.awaitTransaction(t -> "/compare/left".equals(t.getPath()) && t.getResponseHeader() != null);
            right = HeadlessProgram.awaitTransaction(t -> "/compare/right".equals(t.getPath()) && t.getResponseHeader() != null);
            assertNotNull(left, "left recorded");
            assertNotNull(right, "right recorded");
        } finally {
            // Stopped in finally; both responses were needed only for recording.
            server.stop(0);
        }

        // select both, then right-click the selection as the user would
        JMenuItem compare = GuiProgram.contextItem("Compare", left, right);
        assertNotNull(compare, "a Compare item in the context menu of the two transactions");
        JMenuItem item = compare;
        GuiProgram.onEdt(() -> {
            item.doClick();
            // Closes the open context menu so it does not stay over the compare view.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });

        try {
            // the response's two sides: the first transaction on the left, its differing line marked
            List<JTextPane> sides = null;
            // Retries up to 50 times, every 100 ms, while the compare view is missing, two panes
            // are not shown, or the right pane has not yet received its text.
            for (int i = 0; i < 50 && (sides == null || sides.size() != 2 || !sides.get(1).getText().contains("right only line")); i++) {
                Thread.sleep(100);
                sides = GuiProgram.onEdt(() -> {
                    // Null until Compare has replaced the session's current view.
                    if (!(session().getCurrentViewPanel() instanceof DiffViewPanel)) {
                        return null;
                    }
                    JTabbedPane tabs = (JTabbedPane) session().getCurrentViewPanel().getComponent();
                    // Selecting the Response tab makes its panes the ones that are showing, so the
                    // isShowing filter drops the panes of the other tabs.
                    tabs.setSelectedIndex(tabs.indexOfTab("Response"));
                    List<JTextPane> showing = new ArrayList<>();
                    for (JTextPane pane : GuiProgram.find(tabs, JTextPane.class)) {
                        if (pane.isShowing()) {
                            showing.add(pane);
                        }
                    }
                    return showing;
                });
            }
            assertNotNull(sides, "the compare view shown");
            assertEquals(2, sides.size(), "two sides shown");
            // The first showing pane that find returns is taken as the left side.
            JTextPane leftSide = sides.get(0);
            JTextPane rightSide = sides.get(1);
            // Text and attributes are read on the event thread.
            GuiProgram.onEdt(() -> {
                assertTrue(leftSide.getText().contains("same line") && leftSide.getText().contains("left only line"), "left: " + leftSide.getText());
                assertTrue(rightSide.getText().contains("same line") && rightSide.getText().contains("right only line"), "right: " + rightSide.getText());
                assertNotNull(background(leftSide, "left only line"), "the differing line marked on the left");
                assertNotNull(background(rightSide, "right only line"), "the differing line marked on the right");
                // A line both bodies share must have no background attribute.
                assertNull(background(rightSide, "same line"), "the same line unmarked");
                return null;
            });
        } finally {
            // back to the transaction's own view
            GuiProgram.onEdt(() -> session().select(left));
        }
    }

    private static Object background(JTextPane pane, String line) throws BadLocationException {
        // Searches the document's full text; a line that is missing gives -1 and fails the
        // assertion.
        int offset = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(line);
        assertTrue(offset >= 0, line);
        // Takes the background of the character run where the line starts; null when that run sets
        // no background.
        return pane.getStyledDocument().getCharacterElement(offset).getAttributes().getAttribute(StyleConstants.Background);
    }
}
