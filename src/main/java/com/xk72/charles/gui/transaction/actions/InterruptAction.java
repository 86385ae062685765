/*
 * Cancels an in-flight transaction by closing its interruptable connection; a null transaction, or
 * one with no such channel, is left alone.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Connection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InterruptAction extends AbstractAction {

    private final Transaction transaction;

    public InterruptAction(Transaction transaction) {
        super("Cancel");
        this.transaction = transaction;
    }

    public void actionPerformed(ActionEvent e) {
        Connection channel;
        // The channel is read once and the same reference is closed.
        if (transaction != null && (channel = transaction.getInterruptableChannel()) != null) {
            channel.finishClose();
        }
    }

}
