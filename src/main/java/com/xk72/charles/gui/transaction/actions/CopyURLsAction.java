/*
 * Copies the URLs of several selected nodes to the clipboard as one text block. It passes the
 * nodes through a TransactionCollector and hands the nodes it reports to the inherited appendURLs.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionCollector;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

public class CopyURLsAction extends CopyURLAction {

    private final ModelNode[] nodes;

    public CopyURLsAction(ModelNode node) {
        this(new ModelNode[] { node });
    }

    public CopyURLsAction(ModelNode[] nodes) {
        super("Copy URLs");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        StringBuffer buffer = new StringBuffer();
        TransactionCollector transactions = new TransactionCollector();
        transactions.setNodes(nodes);
        appendURLs(transactions.getNodes().toArray(new ModelNode[transactions.getNodes().size()]), buffer);
        StringSelection selection = new StringSelection(buffer.toString());
        // The selection serves as its own clipboard owner, since StringSelection also implements
        // ClipboardOwner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

}
