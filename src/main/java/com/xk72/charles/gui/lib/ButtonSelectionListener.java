package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the Remove button only while the selection holds rows that may be removed.
 */
final class ButtonSelectionListener implements ListSelectionListener {
    private final JButton button;
    private final JTable table;

    ButtonSelectionListener(JButton removeButton, JTable table) {
        this.button = removeButton;
        this.table = table;
    }

    public final void valueChanged(ListSelectionEvent e) {
        // Updates only once the selection stops changing, so a drag sets the button once rather
        // than for every row passed.
        if (!e.getValueIsAdjusting()) {
            button.setEnabled(SettingsTableEditor.hasRemovableSelection(table));
        }
    }
}
