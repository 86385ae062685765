/*
 * Puts the URLs of model nodes on the system clipboard as text. actionPerformed passes the node
 * given at construction to appendURLs, which writes the URLs into a buffer, and the buffer's text
 * is set on the clipboard as a StringSelection.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

/**
 * Copies the URL of a transaction, path or host to the clipboard as text.
 */
public class CopyURLAction extends AbstractAction {

    private ModelNode node;

    public CopyURLAction(ModelNode node) {
        this("Copy URL");
        this.node = node;
    }

    protected CopyURLAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        StringBuffer buffer = new StringBuffer();
        // A one-element array lets the single node go through the same loop used for many nodes; a
        // node with no URL leaves the clipboard holding an empty string.
        appendURLs(new ModelNode[] { node }, buffer);
        StringSelection selection = new StringSelection(buffer.toString());
        // The selection is also passed as the clipboard owner, which works because StringSelection
        // implements ClipboardOwner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Appends the URL of each node, one per line; nodes without a URL are skipped.
     */
    protected void appendURLs(ModelNode[] nodes, StringBuffer buffer) {
        for (ModelNode node : nodes) {
            String url = null;
            if (node instanceof Transaction) {
                url = ((Transaction) node).toURL().toString();
            } else if (node instanceof EditableTransaction) {
                url = ((EditableTransaction) node).getTransaction().toURL().toString();
            } else if (node instanceof Path) {
                try {
                    url = ((Path) node).toURL().toString();
                } catch (MalformedURLException ex) {
                    // no URL for this node
                }
            }
            if (url != null) {
                // A newline goes only between URLs, so for nodes a, a path whose URL fails, and c,
                // the text is "a\nc" with no newline at the end.
                if (buffer.length() > 0) {
                    buffer.append('\n');
                }
                buffer.append(url);
            }
        }
    }
}
