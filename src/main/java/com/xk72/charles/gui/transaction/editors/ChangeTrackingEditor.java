/*
 * Editable JavaScript body view that only writes text back when it has actually changed. Each call
 * to createViewer records the transaction and index, builds the view, attaches the change listener
 * and clears the modified flag. When applyFilter succeeds and the flag is set, it stores the
 * pane's text as the body, then detaches the listener. The listener is therefore attached and
 * detached once per view cycle.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;

import javax.swing.event.DocumentListener;

/**
 * Editable variant of JavaScriptViewer that remembers whether its text has been modified.
 */
public final class ChangeTrackingEditor extends JavaScriptViewer {

    private final DocumentListener documentListener;

    private Transaction transaction;
    private int index;

    // stores if the body has been edited, and therefore needs to be set on the transaction
    volatile boolean modified = false;


    public ChangeTrackingEditor() {
        super(true);

        // A single listener instance is kept, so the same object can be both added in createViewer
        // and removed in applyFilter.
        documentListener = new FieldChangeListener(this);
    }

    /**
     * Package-private so a listener in this package can raise the flag that applyFilter checks.
     */
    void markModified() {
        modified = true;
    }

    @Override
    protected final boolean hasBody(Transaction transaction, int index) {
        // Reports a body even when the transaction has none, so an empty editor is still offered
        // and a body can be typed in.
        return true;
    }

    @Override
    protected final String getBodyText(Transaction transaction, int index) {
        final String text = super.getBodyText(transaction, index);
        // A missing body becomes an empty document rather than null text.
        return text != null ? text : "";
    }

    @Override
    protected final ViewerComponent createViewer(Transaction transaction, int index) {
        this.transaction = transaction;
        this.index = index;

        final ViewerComponent viewerComponent = super.createViewer(transaction, index);

        // The listener is added only after the superclass has loaded the text, so loading the body
        // does not mark it as edited.
        delegate.getEditorPane().getDocument().addDocumentListener(documentListener);

        // Clears the flag left from the previous transaction, so it reflects only edits made in
        // this view.
        modified = false;

        return viewerComponent;
    }

    @Override
    public final boolean applyFilter(boolean silent) {
        if (!super.applyFilter(silent)) {
            return false;
        }

        // Unchanged text is not written, which leaves the stored body as it was.
        if (transaction != null && modified) {
            String text = delegate.getEditorPane().getText();
            setBodyText(transaction, index, text);
        }

        // Removing the listener here balances the add in createViewer.
        delegate.getEditorPane().getDocument().removeDocumentListener(documentListener);

        return true;
    }

}
