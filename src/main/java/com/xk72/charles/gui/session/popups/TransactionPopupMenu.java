/*
 * Builds the context menu for one transaction from the viewer menu's item groups. The order is
 * copy, save and export; repeat, validate, publish and interrupt; focus and ignore; clear; then
 * the tool items. Some items are added only when the transaction calls for them, so the menu
 * differs between transactions.
 */
package com.xk72.charles.gui.session.popups;

import com.proxy.http.HttpUtils;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.gui.transaction.actions.SaveBodyAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Context menu for a transaction node.
 */
public class TransactionPopupMenu extends TransactionViewerPopupMenu {

    public TransactionPopupMenu(Transaction transaction, Navigator<?> list, FocusManager manager, AdvancedFindDialog findDialog) {
        super(transaction, list, manager, findDialog);
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        addCopyActions();
        add(new SaveTransactionsAction(transaction));
        // Save Response is offered only when the transaction has a response body.
        if (transaction.hasResponseBody()) {
            // The anonymous subclass supplies the decoded response body, so the saved file holds
            // the body in decoded form rather than as received.
            add(new SaveBodyAction("Save Response\u2026", transaction) {
                @Override
                protected byte[] getBody() throws IOException {
                    return transaction.getDecodedResponseBody();
                }
            });
        }
        addExportActions();
        addSwitchNavigator();

        addSeparator();
        addRepeatActions();
        add(new RepeatAndValidateAction(transaction));
        add(new PublishAction(transaction));
        addInterruptActions();

        addSeparator();
        addFocus();
        addIgnore();

        addSeparator();
        addClear();
        addClearOthers();
        // SSL proxying items appear for https transactions or tunnels. getTunnel returns a Boolean
        // that may be null, so it is checked before unboxing, and a null counts as not a tunnel.
        if (HttpUtils.isHttpsScheme(transaction.getProtocol()) || (transaction.getTunnel() != null && transaction.getTunnel())) {
            addSeparator();
            addSSLProxyingSelector();
        }

        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }
}
