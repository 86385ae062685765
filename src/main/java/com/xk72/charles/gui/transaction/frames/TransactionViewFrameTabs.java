/*
 * Links the request and response tabs to the frame: a change in tab selection makes the frame
 * redisplay its current value.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.TransactionTabs;

import javax.swing.JTabbedPane;

final class TransactionViewFrameTabs extends TransactionTabs {

    private TransactionViewFrame frame;
    
    TransactionViewFrameTabs(final TransactionViewFrame frame, final JTabbedPane tabbedPane) {
        super(tabbedPane);
        this.frame = frame;
    }

    @Override
    protected final void onSelectionChanged() {
        // reapplyCurrent goes through show, so the value is cleared and shown again.
        frame.reapplyCurrent();
    }
}
