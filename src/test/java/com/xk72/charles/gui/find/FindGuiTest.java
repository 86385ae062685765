package com.xk72.charles.gui.find;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.HeadlessProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiProgram;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.xk72.charles.gui.GuiProgram.await;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Edit > Find Next and Find Previous, and a double-click on a hit in the find results: each moves the session
 * window's selection to the hit's transaction.
 */
class FindGuiTest {

    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = GuiProgram.start();
    }

    @Test
    void nextPreviousAndResultsSelectTheHitTransaction() throws Exception {
        // Both paths get the same body, so each response holds the needle once. The count of
        // exactly two hits below needs the needle in no other recorded transaction.
        HttpServer server = HeadlessProgram.server(HeadlessProgram.respond(200, "text/plain", "some text r2-needle-next more text"));
        AdvancedFindDialog dialog = null;
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HeadlessProgram.get(base + "/findnext/one", GuiProgram.proxy());
            HeadlessProgram.get(base + "/findnext/two", GuiProgram.proxy());
            // Waits for the response, since the needle is in the response body.
            Transaction one = HeadlessProgram.awaitTransaction(t -> "/findnext/one".equals(t.getPath()) && t.getResponseHeader() != null);
            Transaction two = HeadlessProgram.awaitTransaction(t -> "/findnext/two".equals(t.getPath()) && t.getResponseHeader() != null);
            assertNotNull(one);
            assertNotNull(two);
            SessionFrame session = GuiProgram.onEdt(() -> {
                // The recording session's window is brought to front, because the dialog is
                // matched to that session in awaitDialog.
                SessionFrame recording = frame.findSessionFrame(CharlesContext.getInstance().getProxyManager().getSession());
                frame.bringToFront(recording);
                return recording;
            });

            // Queued without waiting for the click; the dialog is then found by polling.
            SwingUtilities.invokeLater(() -> GuiProgram.menuItem("Edit", "Find\u2026").doClick());
            dialog = awaitDialog(session);
            // An effectively final copy, so the lambdas can use it.
            AdvancedFindDialog shown = dialog;
            GuiProgram.onEdt(() -> {
                shown.input.setSelectedItem("r2-needle-next");
                shown.findButton.doClick();
                return null;
            });
            // Two hits means one for each response.
            assertTrue(await(() -> hits(shown.tree).size() == 2), "a hit in each response");

            clickMenu("Find Next");
            // Passing null as the earlier hit accepts any hit first; the next call needs a hit
            // other than this one.
            ModelNode first = awaitSelectedHit(shown, session, null);
            clickMenu("Find Next");
            ModelNode second = awaitSelectedHit(shown, session, first);
            // Compared as sets, because the order in which Find Next visits the two is not fixed
            // here.
            assertEquals(Set.of(one, two), Set.of(first, second), "Find Next visits both transactions");
            clickMenu("Find Previous");
            // Starting from the second hit, Find Previous must return to the first.
            assertSame(first, awaitSelectedHit(shown, session, second), "Find Previous goes back");

            // a double-click on the other hit in the results jumps to its transaction
            GuiProgram.onEdt(() -> {
                TreePath path = hitPath(shown.tree, second);
                shown.tree.makeVisible(path);
                Rectangle bounds = shown.tree.getPathBounds(path);
                int x = bounds.x + 2;
                // Two pixels into the row's bounds, at half its height, lands on the hit's label.
                int y = bounds.y + bounds.height / 2;
                // A single MOUSE_CLICKED with a click count of 2 stands for the double-click; no
                // press or release is sent.
                shown.tree.dispatchEvent(new MouseEvent(shown.tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, x, y, 2, false, MouseEvent.BUTTON1));
                return null;
            });
            assertTrue(await(() -> session.getSelectedModelNode() == second && frame.getSelectedFrame() == session),
                "double-click on a hit selects its transaction");
        } finally {
            // The dialog is hidden even after a failure, so it does not stay showing.
            if (dialog != null) {
                AdvancedFindDialog shown = dialog;
                GuiProgram.onEdt(() -> {
                    shown.setVisible(false);
                    return null;
                });
            }
            server.stop(0);
        }
    }

    /**
     * Queued without waiting, like the Find menu click; the callers poll for the result.
     */
    private static void clickMenu(String item) {
        SwingUtilities.invokeLater(() -> GuiProgram.menuItem("Edit", item).doClick());
    }

    /**
     * Waits for the results tree to select a hit other than the one before, and for the session window to select
     * that hit's transaction; gives the transaction.
     */
    private static ModelNode awaitSelectedHit(AdvancedFindDialog dialog, SessionFrame session, ModelNode before) throws Exception {
        ModelNode[] node = new ModelNode[1];
        assertTrue(await(() -> {
            TreePath path = dialog.tree.getSelectionPath();
            if (path == null || !(path.getLastPathComponent() instanceof ModelNodeHit)) {
                return false;
            }
            node[0] = ((ModelNodeHit) path.getLastPathComponent()).getNode();
            // Identity comparison: the wait ends only on a different node, and only once the
            // session window shows that node too.
            return node[0] != before && session.getSelectedModelNode() == node[0];
        }), "the session window selects the hit's transaction");
        return node[0];
    }

    private static TreePath hitPath(JTree tree, ModelNode node) {
        for (TreePath path : hits(tree)) {
            if (((ModelNodeHit) path.getLastPathComponent()).getNode() == node) {
                return path;
            }
        }
        // Fails the test if the results hold no hit for the node.
        throw new AssertionError("no hit for " + node);
    }

    private static List<TreePath> hits(JTree tree) {
        List<TreePath> found = new ArrayList<>();
        collect(tree.getModel(), new TreePath(tree.getModel().getRoot()), found);
        return found;
    }

    /**
     * A depth-first walk from the root that collects hits at any depth, including hits under other
     * hits.
     */
    private static void collect(TreeModel model, TreePath path, List<TreePath> found) {
        Object node = path.getLastPathComponent();
        if (node instanceof ModelNodeHit) {
            found.add(path);
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            collect(model, path.pathByAddingChild(model.getChild(node, i)), found);
        }
    }

    private static AdvancedFindDialog awaitDialog(SessionFrame session) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 seconds in all.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof AdvancedFindDialog && window.isShowing() && ((AdvancedFindDialog) window).sessionFrame == session) {
                    return (AdvancedFindDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no find dialog for the session shown");
    }
}
