/*
 * Builds the context menu for one transaction from groups of actions, each added by its own
 * protected method so subclasses can reuse or replace a group. prepare adds the groups in a fixed
 * order with separators between them: copy and export; repeat, publish and interrupt; ignore;
 * clear; then the tool entries. Two groups add items only when the transaction qualifies:
 * WebSocket message saving, and interrupting or terminating an open connection.
 */
package com.xk72.charles.gui.transaction.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.popups.AbstractModelNodePopupMenu;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$CurlCommand;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Response;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.InterruptAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveWebSocketMessagesAction;
import com.xk72.charles.gui.transaction.actions.TerminateAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

/**
 * Context menu for the transaction shown in a viewer; the menu is rebuilt each time it is shown.
 * Subclasses add their own items in prepare before or after calling super.prepare, or build their
 * own list from its add methods.
 */
public class TransactionViewerPopupMenu extends AbstractModelNodePopupMenu {

    /**
     * The transaction every action in this menu works on; it is also passed to the superclass as
     * the menu's node.
     */
    protected final Transaction transaction;

    public TransactionViewerPopupMenu(Transaction transaction) {
        // Viewers using this constructor have no navigator, focus manager or find dialog, so all
        // three are passed as null.
        this(transaction, null, null, null);
    }

    protected TransactionViewerPopupMenu(Transaction transaction, Navigator<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        super(transaction, navigator, focusManager, findDialog);
        this.transaction = transaction;
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        addCopyActions();
        addExportActions();

        // Separators divide the menu into groups; the interrupt group adds its own leading
        // separator only when it has items.
        addSeparator();
        addRepeatActions();
        add(new PublishAction(transaction));
        addInterruptActions();

        addSeparator();
        addIgnore();

        addSeparator();
        addClear();

        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    protected void addCopyActions() {
        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction$CurlCommand(transaction));
        add(new CopyToClipboardAction$Response(transaction));
    }

    protected void addExportActions() {
        // Export takes the superclass's nodes field rather than the transaction alone.
        add(new ExportAction(nodes));
        // Only a WebSocket transaction has messages to save.
        if (Boolean.TRUE.equals(transaction.getWebSocket())) {
            add(new SaveWebSocketMessagesAction(transaction));
        }
    }

    protected void addRepeatActions() {
        add(new RepeatAction(transaction));
        add(new AdvancedRepeatAction(transaction));
        add(new TransactionComposeAction(transaction));
        add(new ValidateAction(transaction));
    }

    /**
     * A transaction whose connection is still open can be cancelled or terminated.
     */
    protected void addInterruptActions() {
        // With no interruptable channel, neither the separator nor the two actions are added, so
        // no empty group appears.
        if (transaction.getInterruptableChannel() != null) {
            addSeparator();
            add(new InterruptAction(transaction));
            add(new TerminateAction(transaction));
        }
    }

    @Override
    protected Location toLocation() {
        // The menu's location is taken from the transaction itself.
        return transaction.toLocation();
    }
}
