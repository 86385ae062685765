/*
 * Listens to the history list's item events and passes the chosen entry's saved FindOptions to the
 * dialog's static applyOptions.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Choosing an earlier search from the history restores its options.
 */
final class HistoryItemListener implements ItemListener {

    private final AdvancedFindDialog dialog;

    HistoryItemListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void itemStateChanged(ItemEvent e) {
        // Only SELECTED events act, so a deselection event does not apply options; items of other
        // types are skipped.
        if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof FindHistoryItem) {
            AdvancedFindDialog.applyOptions(this.dialog, ((FindHistoryItem) e.getItem()).getOptions());
        }
    }
}
