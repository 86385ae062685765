package com.xk72.charles.gui.transaction.popups;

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
 * Subclasses add their own items in prepare before or after calling super.prepare.
 */
public class TransactionViewerPopupMenu extends AbstractModelNodePopupMenu {

    protected final Transaction transaction;

    public TransactionViewerPopupMenu(Transaction transaction) {
        super(transaction, null, null, null);
        this.transaction = transaction;
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction$CurlCommand(transaction));
        add(new CopyToClipboardAction$Response(transaction));
        add(new ExportAction(nodes));
        // Only a WebSocket transaction has messages to save.
        if (Boolean.TRUE.equals(transaction.getWebSocket())) {
            add(new SaveWebSocketMessagesAction(transaction));
        }

        addSeparator();
        add(new RepeatAction(transaction));
        add(new AdvancedRepeatAction(transaction));
        add(new TransactionComposeAction(transaction));
        add(new ValidateAction(transaction));
        add(new PublishAction(transaction));

        // A transaction whose connection is still open can be cancelled or terminated.
        if (transaction.getInterruptableChannel() != null) {
            addSeparator();
            add(new InterruptAction(transaction));
            add(new TerminateAction(transaction));
        }

        addSeparator();
        addIgnore();

        addSeparator();
        addClear();

        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    @Override
    protected Location toLocation() {
        return transaction.toLocation();
    }
}
