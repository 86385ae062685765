/*
 * Records requests through the proxy to throwaway local servers and waits for their transactions.
 * It then selects tree nodes or transactions in the session window and reads the text of the
 * Overview tab. One test checks folder and host totals; the other checks that every connection
 * attribute gathered while the client-process tool is on appears in the Overview. The helpers poll
 * the GUI with await, because the session window may not show the selection or its tabs yet.
 */
package com.xk72.charles.gui.transaction.general;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.ClientProcessTool;

import java.awt.Component;
import java.util.Map;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Overview of a host node and of a folder node selected in the structure tree shows their totals; the Overview of
 * a transaction lists its connection attributes.
 */
class NodeOverviewGuiTest {

    /**
     * Kept from start so overview can bring the session window to the front before each selection.
     */
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void hostAndFolderOverviewsShowTheirTotals() throws Exception {
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "overview"));
        try {
            // a host of its own: two requests in the folder, one beside it
            GuiProgram.record(server, "/overviewDir/a");
            GuiProgram.record(server, "/overviewDir/b");
            GuiProgram.record(server, "/overviewOther");
        } finally {
            server.stop(0);
        }
        // The port tells these transactions apart from any earlier ones recorded at the same
        // paths.
        int port = server.getAddress().getPort();
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/overviewDir/b".equals(t.getPath()) && t.getPort() == port && t.getResponseHeader() != null);
        Transaction other = HeadlessProgram.awaitTransaction(t -> "/overviewOther".equals(t.getPath()) && t.getPort() == port && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded");
        assertNotNull(other, "recorded");
        // A transaction hangs under the folder node of its directory, which hangs under the host
        // node. The extra Host check makes sure the parent is a folder and not the host itself.
        ModelNode folder = recorded.getParent();
        assertTrue(folder instanceof Path && !(folder instanceof Host), "the folder node: " + folder);
        ModelNode host = folder.getParent();
        assertTrue(host instanceof Host, "the host node: " + host);

        // (?s) lets .* run across line breaks. The folder holds a and b, so 2; the host also holds
        // overviewOther, so 3.
        assertTrue(overview(folder).matches("(?s).*Requests 2 .*Completed 2 .*"), "folder: " + GuiProgram.textOf(overviewTab()));
        assertTrue(overview(host).matches("(?s).*Requests 3 .*Completed 3 .*"), "host: " + GuiProgram.textOf(overviewTab()));
        // overviewTab returns the tab that still shows the host's overview, the node selected
        // last.
        assertTrue(GuiProgram.textOf(overviewTab()).contains("127.0.0.1:" + port), "the host named");
    }

    @Test
    void transactionOverviewListsItsConnectionAttributes() throws Exception {
        // The tool is switched on only around the one request and off again in finally, so other
        // tests record without it.
        ClientProcessTool tool = CharlesContext.getInstance().getTool(ClientProcessTool.class);
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "attributes"));
        try {
            tool.activate(true);
            GuiProgram.record(server, "/overviewAttributes");
        } finally {
            tool.activate(false);
            server.stop(0);
        }
        int port = server.getAddress().getPort();
        Transaction recorded = HeadlessProgram.awaitTransaction(t -> "/overviewAttributes".equals(t.getPath()) && t.getPort() == port && t.getResponseHeader() != null);
        assertNotNull(recorded, "recorded");
        GuiProgram.selectInSession(recorded);
        Component tab = overviewTab();
        // this JVM is the client: lsof (which .ci/run installs) names it by its command
        assertEquals("java", recorded.getConnectionAttributes().get("Client Process"));
        // Each attribute must show as its name, a space, its value and a space, in the text that
        // assertShows reads from the tab.
        for (Map.Entry<String, String> attribute : recorded.getConnectionAttributes().entrySet()) {
            GuiProgram.assertShows(tab, attribute.getKey() + " " + attribute.getValue() + " ");
        }
    }

    /**
     * Selects the node in the session window's structure tree and gives the text of its Overview tab.
     */
    private static String overview(ModelNode node) throws Exception {
        // The selection is retried, bringing the session window forward on every try, until the
        // session reports the node as selected.
        assertTrue(GuiProgram.await(() -> {
            frame.bringToFront(GuiProgram.session());
            return GuiProgram.session().select(node) && GuiProgram.session().getSelectedModelNode() == node;
        }), "selected " + node);
        Component tab = overviewTab();
        // Waits for the word Requests so the text is taken only once the node's totals are shown.
        GuiProgram.assertShows(tab, "Requests");
        return GuiProgram.textOf(tab);
    }

    private static Component overviewTab() throws Exception {
        Component[] tab = new Component[1];
        // The one-element array carries the tab out of the lambda. await gets false until the view
        // panel is a tabbed pane with an Overview tab.
        assertTrue(GuiProgram.await(() -> {
            Component panel = GuiProgram.session().getCurrentViewPanel().getComponent();
            if (!(panel instanceof JTabbedPane) || ((JTabbedPane) panel).indexOfTab("Overview") < 0) {
                return false;
            }
            JTabbedPane tabs = (JTabbedPane) panel;
            // Selecting the tab first makes getSelectedComponent return its content.
            tabs.setSelectedIndex(tabs.indexOfTab("Overview"));
            tab[0] = tabs.getSelectedComponent();
            return true;
        }), "an Overview tab");
        return tab[0];
    }
}
