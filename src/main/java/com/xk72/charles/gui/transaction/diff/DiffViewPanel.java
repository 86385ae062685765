/*
 * Shows a compare of two transactions in a tabbed pane with request and response panes, whose
 * viewers are text and protocol buffer diffs. display takes the first two transactions from a node
 * array and resets both panes. It then sets the property on the first transaction, pointing at the
 * second, and gives only the first to both panes. reset and clear undo this, and the menu actions
 * switch tabs.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.TransactionViewerPane;
import com.xk72.charles.gui.transaction.frames.DeferredViewHolder;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.DiffProtocolBuffersViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufDiffViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;

/**
 * The Compare view of a session frame: the request and the response of two transactions side by
 * side, the first on the left. The diff viewers find the second through the first's
 * "Transaction.Diff" property, set while the two are on show.
 */
public class DiffViewPanel extends DeferredViewHolder {

    static final String DIFF_PROPERTY = "Transaction.Diff";

    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Each pane gets its own viewers, since createViewers builds a new list of new viewers on
     * every call.
     */
    private final TransactionViewerPane requestPane = new TransactionViewerPane("Request", createViewers(), TransactionViewer.FLAG_REQUEST);
    private final TransactionViewerPane responsePane = new TransactionViewerPane("Response", createViewers(), TransactionViewer.FLAG_RESPONSE);

    /**
     * Selects the request tab; populateMenu adds this action and the response action to the View
     * menu.
     */
    private final AbstractAction requestAction = new AbstractAction("Request") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabbedPane.setSelectedComponent(requestPane.getComponent());
        }
    };
    private final AbstractAction responseAction = new AbstractAction("Response") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabbedPane.setSelectedComponent(responsePane.getComponent());
        }
    };

    /** The left transaction, which holds the property */
    private Transaction transaction;

    public DiffViewPanel(SessionFrame sessionFrame) {
        super(sessionFrame);
        tabbedPane.addTab(requestPane.getTitle(), requestPane.getComponent());
        tabbedPane.addTab(responsePane.getTitle(), responsePane.getComponent());
    }

    private static List<TransactionViewer> createViewers() {
        List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
        viewers.add(new TextDiffViewer());
        viewers.add(new DiffProtocolBuffersViewer());
        viewers.add(new ProtobufDiffViewer());
        return viewers;
    }

    /**
     * Compares the first two transactions among the nodes.
     */
    public void setNodes(ModelNode[] nodes) {
        show(nodes);
    }

    @Override
    public Component getComponent() {
        return tabbedPane;
    }

    @Override
    public boolean accepts(Object o) {
        // Only node arrays are accepted, which matches the cast that display applies to its value.
        return o instanceof ModelNode[];
    }

    @Override
    protected void display(Object value) {
        List<Transaction> transactions = new ArrayList<Transaction>();
        for (ModelNode node : (ModelNode[]) value) {
            // Nodes that are not transactions are skipped, and transactions after the second are
            // ignored; for a selection of a path, t1, t2 and t3, t1 is on the left and t2 on the
            // right.
            if (node instanceof Transaction && transactions.size() < 2) {
                transactions.add((Transaction) node);
            }
        }

        // Resetting first removes the property from the previous left transaction; with fewer than
        // two transactions, the panes stay empty.
        reset();
        if (transactions.size() == 2) {
            transaction = transactions.get(0);
            // The property is set before the panes get the node, so the diff viewers can find the
            // right transaction when they show it.
            transaction.putProperty(DIFF_PROPERTY, transactions.get(1));
            ModelNode[] shown = new ModelNode[] { transaction };
            requestPane.setNodes(shown);
            responsePane.setNodes(shown);
        }
    }

    private void reset() {
        requestPane.reset();
        responsePane.reset();
        // Removing the property on every reset stops a transaction from still pointing at its old
        // partner once another compare is shown or the view is cleared.
        if (transaction != null) {
            transaction.removeProperty(DIFF_PROPERTY);
            transaction = null;
        }
    }

    @Override
    public void clear() {
        super.clear();
        reset();
    }

    @Override
    protected void populateMenu(ViewMenu viewMenu) {
        viewMenu.add(requestAction);
        viewMenu.add(responseAction);
    }
}
