/*
 * Records a JSON body served as text/html and shows it with the HTML viewer picked. It then adds a
 * viewer mapping from the transaction's location to the JSON viewer, shows the transaction again
 * and expects the JSON tab to be selected. The mapping configuration is changed in place, so the
 * finally block removes the added mapping and restores the tool's enabled flag for other tests.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static com.xk72.charles.gui.GuiProgram.session;
import static com.xk72.charles.gui.GuiProgram.viewerTabs;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Viewer Mappings: a mapping of a location to a viewer makes the transactions there open in that viewer's tab.
 */
class ViewerMappingsGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void mappedLocationShowsTheChosenViewer() throws Exception {
        // a JSON body sent as text/html: both the HTML and the JSON viewers can show it
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/html", "{\"mappedKey\":\"mappedValue\"}"));
        TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration = TransactionViewerContentTypeManager.loadConfiguration();
        // Remembered so the finally block can put the tool back as it was.
        boolean enabled = configuration.isToolEnabled();
        // Stays null until the mapping is added, so the finally block removes only what this test
        // added.
        TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = null;
        try {
            HeadlessProgram.get("http://127.0.0.1:" + server.getAddress().getPort() + "/viewers/mapped", GuiProgram.proxy());
            Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/viewers/mapped".equals(t.getPath()) && t.getResponseBody() != null);
            assertNotNull(recorded, "recorded");
            // the user looks at it as HTML first
            show(recorded);
            // Both tabs must be offered, or the mapping's effect could not be told apart from the
            // pane's own choice.
            assertTrue(await(() -> viewerTabs("Response") != null && viewerTabs("Response").indexOfTab("HTML") >= 0 && viewerTabs("Response").indexOfTab("JSON") >= 0), "HTML and JSON tabs");
            GuiProgram.onEdt(() -> {
                // Picks HTML as the user would; that pick would carry over to the next showing
                // unless the mapping wins.
                viewerTabs("Response").setSelectedIndex(viewerTabs("Response").indexOfTab("HTML"));
                return null;
            });

            mapping = new TransactionViewerContentTypeManager$ViewerContentTypeMapping(recorded.toLocation(), null,
                new TransactionViewerContentTypeManager.ViewerContentTypeConfig(TransactionViewer.ViewerContentType.JSON, null, false, null));
            configuration.getMappings().add(mapping);
            configuration.setToolEnabled(true);

            // Clearing the selection first makes the next show select the transaction afresh, so
            // the viewer is chosen again with the mapping on.
            GuiProgram.onEdt(() -> session().select(new com.xk72.charles.model.ModelNode[0]));
            show(recorded);
            // The failure message reads the title that is actually selected.
            assertTrue(await(() -> "JSON".equals(selectedTitle())), "the mapped viewer's tab shown, not " + GuiProgram.onEdt(ViewerMappingsGuiTest::selectedTitle));
        } finally {
            if (mapping != null) {
                configuration.getMappings().remove(mapping);
            }
            configuration.setToolEnabled(enabled);
            server.stop(0);
        }
    }

    private static void show(Transaction recorded) throws Exception {
        assertTrue(await(() -> {
            // Retries until the transaction is shown and the session has a view panel.
            if (!GuiProgram.showInSession(recorded) || session().getCurrentViewPanel() == null) {
                return false;
            }
            GuiProgram.sideTabs("Response");
            return true;
        }), "selected");
    }

    private static String selectedTitle() {
        JTabbedPane tabs = viewerTabs("Response");
        // Null when the Response side has no viewer tabs or none is selected.
        return tabs == null || tabs.getSelectedIndex() < 0 ? null : tabs.getTitleAt(tabs.getSelectedIndex());
    }
}
