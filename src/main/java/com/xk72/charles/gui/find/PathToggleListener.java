/*
 * Enables the dialog's path field only while the toggled item is selected. State change 1 is
 * ItemEvent.SELECTED, so deselecting disables the field.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PathToggleListener implements ItemListener {

    private AdvancedFindDialog dialog;

    PathToggleListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void itemStateChanged(ItemEvent e) {
        this.dialog.path.setEnabled(e.getStateChange() == 1);
    }
}
