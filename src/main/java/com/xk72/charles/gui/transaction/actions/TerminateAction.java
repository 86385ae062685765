/*
 * Menu action that calls beginClose on the connection behind a transaction. It does nothing when
 * no transaction was given, or when the transaction returns no interruptable channel.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TerminateAction extends AbstractAction {

    private final Transaction transaction;

    public TerminateAction(Transaction transaction) {
        super("Terminate");

        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (transaction == null) {
            return;
        }

        Connection interruptableChannel = transaction.getInterruptableChannel();
        if (interruptableChannel != null) {
            interruptableChannel.beginClose();
        }
    }
}
