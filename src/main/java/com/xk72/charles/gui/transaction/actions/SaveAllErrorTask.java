package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Shows a save failure on the event thread, parented on the component that started the save.
 */
final class SaveAllErrorTask implements Runnable {

    private IOException exception;
    private SaveTransactionsTask owner;

    SaveAllErrorTask(final SaveTransactionsTask owner, final IOException exception) {
        this.owner = owner;
        this.exception = exception;
    }

    public final void run() {
        ExtendedJOptionPane.showException((Component) owner.event.getSource(), exception, "Save All", JOptionPane.ERROR_MESSAGE);
    }
}
