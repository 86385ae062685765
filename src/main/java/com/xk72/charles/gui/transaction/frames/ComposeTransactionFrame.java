/*
 * Frame for composing a request. It shows an EditableTransaction in a TransactionEditorPanel on a
 * Compose tab, with Cancel, Revert and Execute buttons below. display loads the transaction into
 * the editor, isReady requires the editor's changes to apply, and clear empties both the frame and
 * the editor. The editor field is package-visible so that ComposeExecuteListener can apply changes
 * before executing.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionEditor;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewers;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelEvent;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public final class ComposeTransactionFrame extends AbstractTabbedModelViewFrame {

    final TransactionEditor editor;
    private final JPanel composePanel;

    public ComposeTransactionFrame(NodeSelector selector) {
        super(selector);

        // The first viewer in the list is the default, so an empty list would throw here.
        final List<TransactionViewer> transactionViewers = TransactionViewers.createEditors(false);

        final TransactionViewer defaultViewer = transactionViewers.get(0);
        editor = new TransactionEditorPanel(transactionViewers, TransactionViewers.createAllEditors(), defaultViewer, true);


        composePanel = new JPanel(FormUtils.createFormLayout());
        composePanel.add(editor.getComponent(), "push, grow");

        // The MigLayout tags cancel and finish let the layout order the buttons by platform
        // convention, and split keeps them in one cell.
        final JPanel buttonPanel = new JPanel(new MigLayout("center,ins 0", "[]", "[]"));
        final JButton cancelButton = new JButton("Cancel");
        final JButton revertButton = new JButton("Revert");
        final JButton executeButton = new JButton("Execute");

        buttonPanel.add(cancelButton, "tag cancel, split");
        buttonPanel.add(revertButton, "tag cancel");
        buttonPanel.add(executeButton, "tag finish");

        composePanel.add(buttonPanel);

        tabbedPane.add(composePanel, "Compose");

        cancelButton.addActionListener(new RemoveTransactionListener(this));
        revertButton.addActionListener(new DuplicateTransactionListener(this));
        executeButton.addActionListener(new ComposeExecuteListener(this));
        // Makes Execute eligible to be the root pane's default button, which Enter triggers.
        executeButton.setDefaultCapable(true);
    }

    @Override
    public final boolean accepts(final Object value) {
        // Only EditableTransaction is accepted, which is what the cast in display relies on.
        return value instanceof EditableTransaction;
    }

    /**
     * This frame adds nothing to the View menu.
     */
    @Override
    protected final void populateMenu(final ViewMenu viewMenu) {
    }

    @Override
    protected final void display(Object value) {
        // There is no type check here because accepts has already admitted only
        // EditableTransaction.
        EditableTransaction transaction = (EditableTransaction)value;

        editor.setTransaction(transaction.getTransaction(), 1);
    }

    @Override
    public final boolean isReady() {
        if (!super.isReady()) {
            return false;
        }

        // The frame is ready only if the editor applies its changes; otherwise this returns false.
        return editor.applyChanges();
    }

    @Override
    public final void clear() {
        super.clear();

        editor.clear();
    }

    @Override
    public final void modelDescendantChanged(ModelEvent modelEvent) {
        // nothing to do
    }
}
