/*
 * Applies protobuf viewer options to a transaction. When fired, it copies the message type, JSON
 * choice and delimited flag from the options panel into the content-type config, then asks the
 * view action to store that config for the transaction.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewDetailsCallback implements ActionListener {

    private ViewAsTypeAction action;
    private TransactionViewerContentTypeManager.ViewerContentTypeConfig config;
    private ProtobufOptionsPanel viewerOptions;
    private Transaction transaction;

    ViewDetailsCallback(ViewAsTypeAction action, TransactionViewerContentTypeManager.ViewerContentTypeConfig config,
                ProtobufOptionsPanel viewerOptions, Transaction transaction) {
        this.action = action;
        this.config = config;
        this.viewerOptions = viewerOptions;
        this.transaction = transaction;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        config.setProtobufMessageType(viewerOptions.getMessageType());
        config.setJson(viewerOptions.isJsonSelected());
        config.setProtobufDelimited(viewerOptions.getDelimited());
        // The config is stored only after all three settings are copied, so the saved config
        // reflects the panel's current state.
        action.storeContentTypeConfig(transaction, config);
    }

}
