package com.xk72.charles.gui.lib.treetable;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.model.Transaction;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTreeUI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.find;
import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A click on a node's handle in the JSON viewer's tree table expands it and a second click collapses it (the JSON
 * editor's test edits a cell).
 */
class TreeTableGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void handleClickExpandsAndCollapsesANode() throws Exception {
        // outer holds one child, so expanding it adds exactly one row.
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "application/json", "{\"outer\":{\"inner\":\"deep\"},\"other\":2}"));
        try {
            GuiProgram.record(server, "/treetable/json");
        } finally {
            server.stop(0);
        }
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/treetable/json".equals(t.getPath()) && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded");
        GuiProgram.selectInSession(recorded);

        JTreeTable[] shown = new JTreeTable[1];
        assertTrue(await(() -> {
            JTabbedPane tabs = GuiProgram.sideTabs("Response");
            if (tabs != null && tabs.indexOfTab("JSON") >= 0) {
                // Selected on every poll, since the table has rows only once its tab shows.
                tabs.setSelectedIndex(tabs.indexOfTab("JSON"));
                for (JTreeTable table : find(tabs, JTreeTable.class)) {
                    if (table.isShowing() && table.getRowCount() > 0) {
                        shown[0] = table;
                        return true;
                    }
                }
            }
            return false;
        }), "the response's JSON tree table");
        JTreeTable table = shown[0];

        // The row count while outer is collapsed; the expand and collapse checks are measured
        // against it.
        int rows = onEdt(table::getRowCount);
        int outer = onEdt(() -> rowOf(table, "outer"));
        assertTrue(outer >= 0, "a row for outer");
        click(table, outer);
        assertTrue(await(() -> table.getRowCount() == rows + 1 && rowOf(table, "inner") == outer + 1), "outer expanded");
        // Column 2 holds the node's value.
        assertTrue(onEdt(() -> String.valueOf(table.getValueAt(outer + 1, 2))).contains("deep"), "the inner value in its column");
        click(table, outer);
        assertTrue(await(() -> table.getRowCount() == rows && rowOf(table, "inner") < 0), "outer collapsed");
    }

    private static int rowOf(JTreeTable table, String key) {
        for (int r = 0; r < table.getRowCount(); r++) {
            // Every row's node is taken to be a JsonNode.
            if (key.equals(((JsonNode) table.getTree().getPathForRow(r).getLastPathComponent()).getKey())) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Presses the mouse on the row's handle in the tree column, as the user does.
     */
    private static void click(JTreeTable table, int row) throws Exception {
        onEdt(() -> {
            Rectangle node = table.getTree().getRowBounds(row);
            Rectangle cell = table.getCellRect(row, 0, true);
            // The handle lies one right-child indent to the left of the node's bounds: a cell at x
            // 0, a node at x 40 and an indent of 13 give x 27.
            int x = cell.x + node.x - ((BasicTreeUI) table.getTree().getUI()).getRightChildIndent();
            int y = cell.y + cell.height / 2;
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            // A press and a release with no click event: the tree table is expected to act on the
            // press alone.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
}
