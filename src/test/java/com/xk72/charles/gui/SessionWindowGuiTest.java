/*
 * Records requests through local HTTP servers into one shared session window, then checks that the
 * window's filters narrow its views. Tab 0 of the window's first tabbed pane holds the structure
 * tree, and tab 1 holds the sequence view; the first text field in each tab is used as that tab's
 * filter. Swing components are read and changed through GuiProgram.onEdt, and each check is
 * retried through await. Each test clears its filters, custom column, layout and servers in
 * finally, because both tests share the same window and session.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$ColumnType;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$CustomColumn;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.record;
import static com.xk72.charles.gui.GuiProgram.session;
import static org.junit.jupiter.api.Assertions.*;

class SessionWindowGuiTest {

    /**
     * Runs once for the whole class, so both tests use one window and each sees the requests the
     * other recorded.
     */
    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void filterNarrowsStructureAndSequence() throws Exception {
        // Two servers give the two recorded requests different hosts, so the structure tree gets
        // two top-level nodes that the filter can tell apart.
        HttpServer one = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "one"));
        HttpServer two = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "two"));
        JTabbedPane tabs = GuiProgram.onEdt(() -> GuiProgram.find(session(), JTabbedPane.class).get(0));
        JTextField structureFilter = GuiProgram.onEdt(() -> GuiProgram.find((Container) tabs.getComponentAt(0), JTextField.class).get(0));
        JTextField sequenceFilter = GuiProgram.onEdt(() -> GuiProgram.find((Container) tabs.getComponentAt(1), JTextField.class).get(0));
        try {
            String hostOne = record(one, "/filter/alpha");
            String hostTwo = record(two, "/filter/beta");
            // The host text returned by record is looked up as a substring of the newline-joined
            // labels of the top-level nodes.
            assertTrue(await(() -> structureHosts(tabs).contains(hostOne) && structureHosts(tabs).contains(hostTwo)), "both hosts shown");
            // The check is at least two, not exactly two, because the shared session may already
            // hold requests recorded by the other test.
            assertTrue(await(() -> sequenceRows(tabs) >= 2), "both requests in the sequence");

            GuiProgram.onEdt(() -> {
                structureFilter.setText(hostOne);
                sequenceFilter.setText("/filter/alpha");
                return null;
            });
            // The structure filter is given the host and the sequence filter the path, so each
            // view is narrowed by a different field.
            assertTrue(await(() -> structureHosts(tabs).contains(hostOne) && !structureHosts(tabs).contains(hostTwo)), "structure narrowed to " + hostOne);
            assertTrue(await(() -> sequenceRows(tabs) == 1), "sequence narrowed to one request");
        } finally {
            // Clearing both filters here keeps the shared window unfiltered for the next test,
            // even when an assertion fails.
            GuiProgram.onEdt(() -> {
                structureFilter.setText("");
                sequenceFilter.setText("");
                return null;
            });
            one.stop(0);
            two.stop(0);
        }
    }

    @Test
    void sequenceFilterMatchesCustomColumn() throws Exception {
        // The X-Tag header is set before the plain responder runs, because HttpExchange sends
        // response headers when sendResponseHeaders is called.
        HttpServer tagged = HeadlessProgram.server(exchange -> {
            exchange.getResponseHeaders().set("X-Tag", "tagged-by-header");
            HeadlessProgram.respond(200, "text/plain", "tagged").handle(exchange);
        });
        HttpServer plain = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "plain"));
        JTabbedPane tabs = GuiProgram.onEdt(() -> GuiProgram.find(session(), JTabbedPane.class).get(0));
        JTextField sequenceFilter = GuiProgram.onEdt(() -> GuiProgram.find((Container) tabs.getComponentAt(1), JTextField.class).get(0));
        record(tagged, "/custom/one");
        record(plain, "/custom/two");
        // The current layout is saved so that finally can put it back.
        int layout = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getSessionNavSequenceLayout();
        // layout 1 is the table, whose header offers custom columns
        GuiProgram.showNavigator(1, "Sequence");
        assertTrue(await(() -> sequenceRows(tabs) >= 2), "both requests in the sequence");
        // The cast holds only while the table layout chosen above is showing.
        ExtensibleSessionSequenceTableModel model = GuiProgram.onEdt(() -> (ExtensibleSessionSequenceTableModel) GuiProgram.find((Container) tabs.getComponentAt(1), JTable.class).get(0).getModel());
        try {
            GuiProgram.onEdt(() -> {
                // The filter text is the X-Tag header value and appears in neither URL, so a count
                // of one shows that the filter searched the custom column.
                ExtensibleSessionSequenceTableModel$CustomColumn column = new ExtensibleSessionSequenceTableModel$CustomColumn();
                column.setType(ExtensibleSessionSequenceTableModel$ColumnType.RESPONSE_HEADER);
                column.setParameter("X-Tag");
                model.addColumn(column);
                sequenceFilter.setText("tagged-by-header");
                return null;
            });
            assertTrue(await(() -> sequenceRows(tabs) == 1), "sequence narrowed by the custom column's value");
        } finally {
            GuiProgram.onEdt(() -> {
                sequenceFilter.setText("");
                // The column is removed by position as the last one, which is where this test
                // expects addColumn to have placed it.
                model.removeColumn(model.getColumnCount() - 1);
                return null;
            });
            GuiProgram.showNavigator(layout, "Structure");
            tagged.stop(0);
            plain.stop(0);
        }
    }

    /**
     * Joins the text of each child of the root with newlines. Those top-level nodes are the hosts
     * shown in the structure view.
     */
    private static String structureHosts(JTabbedPane tabs) {
        StringBuilder hosts = new StringBuilder();
        TreeModel model = GuiProgram.find((Container) tabs.getComponentAt(0), JTree.class).get(0).getModel();
        for (int c = 0; c < model.getChildCount(model.getRoot()); c++) {
            hosts.append(model.getChild(model.getRoot(), c)).append('\n');
        }
        return hosts.toString();
    }

    /**
     * The first table or tree found in tab 1 gives the count, so this works for either sequence
     * layout. A table gives its filtered row count; a tree gives the number of its top-level
     * children.
     */
    private static int sequenceRows(JTabbedPane tabs) {
        Container panel = (Container) tabs.getComponentAt(1);
        for (JComponent view : GuiProgram.find(panel, JComponent.class)) {
            if (view instanceof JTable) {
                return ((JTable) view).getRowCount();
            }
            if (view instanceof JTree) {
                TreeModel model = ((JTree) view).getModel();
                return model.getChildCount(model.getRoot());
            }
        }
        // Failing here makes a missing view show up as an error rather than as a silent zero.
        throw new AssertionError("no sequence view");
    }
}
