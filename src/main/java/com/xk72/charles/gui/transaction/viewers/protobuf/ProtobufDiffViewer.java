/*
 * Shows two protobuf bodies side by side for comparison: the viewed transaction and the one stored
 * under its Transaction.Diff property. createViewer decodes both, builds paired diff trees,
 * renders each in a tree table and ties the scroll bars and tree expansion of the two sides
 * together; onViewerLoaded then places the result into the panel returned by getComponent.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TextBytes;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.transaction.diff.DiffCharlesTreeCellRenderer;
import com.xk72.charles.gui.transaction.diff.DiffComparator;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTree;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class ProtobufDiffViewer extends ProtobufBodyViewer {

    private final JPanel panel;
    private final JSplitPane splitPane;

    public ProtobufDiffViewer() {
        this.panel = new JPanel(new BorderLayout());

        this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.5 splits extra width equally between the two sides.
        this.splitPane.setResizeWeight(0.5);
    }

    @Override
    public final boolean hasFlags(final Transaction transaction, final int location) {
        final Transaction diffTransaction;
        // Without a diff partner there is nothing to compare, so the viewer is not offered.
        if ((diffTransaction = (Transaction) transaction.getProperty("Transaction.Diff")) == null) {
            return false;
        }

        // Both transactions must be accepted by the single-body protobuf viewer for this location.
        if (!super.hasFlags(diffTransaction, location) || !super.hasFlags(transaction, location)) {
            return false;
        }

        return true;
    }

    @Override
    public final ViewerComponent createViewer(final Transaction transaction, final int location) {
        try {
            final Transaction diffTransaction = (Transaction) transaction.getProperty("Transaction.Diff");

            final TypeResolver leftModel, rightModel;
            // If either body fails to decode the viewer yields null; the right side is only
            // decoded once the left one succeeds.
            if ((leftModel = decodeMessage(transaction, location, getConfigFor(transaction, location))) == null ||
                    (rightModel = decodeMessage(diffTransaction, location, getConfigFor(diffTransaction, location))) == null) {
                return null;
            }

            final ProtobufTreeModel leftProtobufModel = new ProtobufTreeModel(leftModel);
            final ProtobufTreeModel rightProtobufModel = new ProtobufTreeModel(rightModel);

            // build the diff trees structures
            final DiffTree[] trees = DiffTree.build(leftProtobufModel, rightProtobufModel, new DiffComparator());

            // create the tree tables and pass it the trees
            final DiffJTreeTable leftTable = new DiffJTreeTable(trees[0]);

            // trees[0] belongs to the viewed transaction and trees[1] to the diff partner,
            // following the argument order given to DiffTree.build.
            final DiffJTreeTable rightTable = new DiffJTreeTable(trees[1]);

            populateTree(leftTable, transaction);
            leftTable.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());

            leftTable.prepareStyle();

            populateTree(rightTable, diffTransaction);
            rightTable.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());

            rightTable.prepareStyle();

            final JScrollPane leftScrollPane = new JScrollPane(leftTable);
            final JScrollPane rightScrollPane = new JScrollPane(rightTable);

            TextBytes.syncScrollBars(leftScrollPane, rightScrollPane);

            TreeSetup.linkExpansion(leftTable.getTree(), rightTable.getTree(), false);

            // The same split pane is reused on every call, so its previous pair of tables is
            // replaced here.
            splitPane.setLeftComponent(leftScrollPane);
            splitPane.setRightComponent(rightScrollPane);

            return new ViewerComponent(splitPane);

        } catch (Exception ex) {
            // Any exception while decoding or building the trees is shown as an error viewer
            // instead of propagating.
            return createErrorViewer(transaction, location, ex);
        }
    }

    @Override
    public final JComponent getComponent() {
        return panel;
    }

    @Override
    protected final void onViewerLoaded(final Transaction transaction, final ViewerComponent component) {
        // The panel is emptied first so an earlier diff never stays next to the new one; a null
        // component leaves it empty.
        panel.removeAll();
        if (component != null) {
            panel.add(component.getPrimary(), BorderLayout.CENTER);
        }
    }

    @Override
    public final void clearViewer() {
        super.clearViewer();
        panel.removeAll();
    }
}
