package com.xk72.charles.gui.session.popups;

import com.proxy.http.HttpUtils;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.trees.ListNavigator;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$CurlCommand;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Response;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.InterruptAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.gui.transaction.actions.SaveBodyAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SaveWebSocketMessagesAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.TerminateAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Context menu for a transaction node.
 */
public class TransactionPopupMenu extends AbstractModelNodePopupMenu {

    private final Transaction transaction;

    public TransactionPopupMenu(Transaction transaction, Navigator<?> list, FocusManager manager, AdvancedFindDialog findDialog) {
        super(transaction, list, manager, findDialog);
        this.transaction = transaction;
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction$CurlCommand(transaction));
        add(new CopyToClipboardAction$Response(transaction));
        add(new SaveTransactionsAction(transaction));
        if (transaction.hasResponseBody()) {
            add(new SaveBodyAction("Save Response\u2026", transaction) {
                @Override
                protected byte[] getBody() throws IOException {
                    return transaction.getDecodedResponseBody();
                }
            });
        }
        add(new ExportAction(nodes));
        // Only a WebSocket transaction has messages to save.
        if (Boolean.TRUE.equals(transaction.getWebSocket())) {
            add(new SaveWebSocketMessagesAction(transaction));
        }
        // The structure view offers the sequence view and the other way round.
        if (navigator instanceof ListNavigator) {
            add(new SwitchSequenceNavigatorAction(transaction, navigator));
        } else if (navigator != null) {
            add(new SwitchStructureNavigatorAction(transaction, navigator));
        }

        addSeparator();
        add(new RepeatAction(transaction));
        add(new AdvancedRepeatAction(transaction));
        add(new TransactionComposeAction(transaction));
        add(new ValidateAction(transaction));
        add(new RepeatAndValidateAction(transaction));
        add(new PublishAction(transaction));

        // A transaction whose connection is still open can be cancelled or terminated.
        if (transaction.getInterruptableChannel() != null) {
            addSeparator();
            add(new InterruptAction(transaction));
            add(new TerminateAction(transaction));
        }

        addSeparator();
        addFocus();
        addIgnore();

        addSeparator();
        addClear();
        addClearOthers();
        if (HttpUtils.isHttpsScheme(transaction.getProtocol()) || (transaction.getTunnel() != null && transaction.getTunnel())) {
            addSeparator();
            addSSLProxyingSelector();
        }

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
