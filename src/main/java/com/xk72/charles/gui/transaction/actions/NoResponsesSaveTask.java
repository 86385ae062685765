package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Error dialog shown when a save run wrote nothing, parented on the component that fired the
 * event.
 */
final class NoResponsesSaveTask implements Runnable {

    private SaveTransactionsTask owner;

    NoResponsesSaveTask(final SaveTransactionsTask owner) {
        this.owner = owner;
    }

    public final void run() {
        ExtendedJOptionPane.showAlert((Component) owner.event.getSource(), "No responses were found to save.", "Save All", JOptionPane.ERROR_MESSAGE);
    }
}
