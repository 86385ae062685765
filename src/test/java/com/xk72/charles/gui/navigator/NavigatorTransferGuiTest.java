package com.xk72.charles.gui.navigator;

import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The session window's navigators copy and drag the selected node: its text and its transactions.
 */
public class NavigatorTransferGuiTest {

    @BeforeAll
    static void start() throws Exception {
        GuiProgram.start();
    }

    @Test
    void copiedNodeIsOnTheClipboard() throws Exception {
        // The path is unique to this test, so the transaction found for it is the one just
        // recorded.
        JComponent tree = selected("/nav-copy");
        onEdt(() -> {
            // The copy action takes its handler from the event's source, so the tree is passed as
            // the source. It runs on the event thread like any real copy.
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, "copy"));
            return null;
        });
        // Read only after the copy action has returned, so the clipboard already holds the
        // navigator's transferable.
        Transferable copied = onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null));
        assertTrue(copied.isDataFlavorSupported(NavigatorTransferHandler.transactionFlavor), Arrays.toString(copied.getTransferDataFlavors()));
        List<?> transactions = (List<?>) copied.getTransferData(NavigatorTransferHandler.transactionFlavor);
        assertEquals(1, transactions.size());
        assertEquals("/nav-copy", ((Transaction) transactions.get(0)).getPath());
        assertTrue(((String) copied.getTransferData(DataFlavor.stringFlavor)).contains("nav-copy"), "text copied");
    }

    @Test
    void draggedNodeExportsItsTransaction() throws Exception {
        JComponent tree = selected("/nav-drag");
        NavigatorTransferHandler handler = (NavigatorTransferHandler) tree.getTransferHandler();
        assertEquals(TransferHandler.COPY_OR_MOVE, handler.getSourceActions(tree));
        Transferable dragged = onEdt(() -> handler.createTransferable(tree));
        // The transaction flavor has to be offered first, with plain text still offered after it.
        assertEquals(NavigatorTransferHandler.transactionFlavor, dragged.getTransferDataFlavors()[0]);
        assertTrue(dragged.isDataFlavorSupported(DataFlavor.stringFlavor), Arrays.toString(dragged.getTransferDataFlavors()));
        List<?> transactions = (List<?>) dragged.getTransferData(NavigatorTransferHandler.transactionFlavor);
        assertEquals(1, transactions.size());
        assertEquals("/nav-drag", ((Transaction) transactions.get(0)).getPath());
    }

    /**
     * Records a GET for the path, selects its transaction in the session window and gives the navigator component
     * that holds it selected.
     */
    private static JComponent selected(String path) throws Exception {
        // The server is only needed for the one request. The recorded transaction stays in the
        // session after it stops.
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "node"));
        try {
            GuiProgram.record(server, path);
        } finally {
            server.stop(0);
        }
        Transaction tx = HeadlessProgram.awaitTransaction(t -> path.equals(t.getPath()) && t.getStatus() == com.xk72.proxy.ProxyEventStatus.COMPLETE);
        assertNotNull(tx);
        GuiProgram.selectInSession(tx);
        return onEdt(() -> {
            for (JComponent c : GuiProgram.find(GuiProgram.session(), JComponent.class)) {
                // Only a showing component with a navigator transfer handler is considered. Hidden
                // navigators of other views are passed over.
                if (c.isShowing() && c.getTransferHandler() instanceof NavigatorTransferHandler) {
                    Navigator<?> navigator = Navigator.fromSource(c);
                    // The transaction must be the one and only selected node, compared by
                    // identity. A navigator that also selects other nodes does not count.
                    if (navigator != null && navigator.getSelectedNodes() != null && navigator.getSelectedNodes().length == 1
                        && navigator.getSelectedNodes()[0] == tx) {
                        return c;
                    }
                }
            }
            throw new AssertionError("no navigator holds the transaction selected");
        });
    }
}
