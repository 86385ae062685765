package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;

/**
 * Mouse handling for an AMF tree table: a double-click shows the value of the row, and the popup
 * trigger opens the transaction's popup menu.
 */
public class AMFTableMouseListener extends SelectionMouseListener {
    private final Transaction transaction;

    public AMFTableMouseListener(Transaction transaction) {
        super(2);
        this.transaction = transaction;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Checked on both press and release because platforms differ in which event carries the
        // trigger.
        if (e.isPopupTrigger()) {
            // A new menu is built for each trigger, so the interrupt items reflect whether the
            // connection is still open.
            new TransactionViewerPopupMenu(transaction).show(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // The same handling as in mousePressed.
        if (e.isPopupTrigger()) {
            new TransactionViewerPopupMenu(transaction).show(e);
        }
    }
}
