/*
 * On each item event, applies the select-all box's state again: setDirty when isDirty reports
 * true, and setClean otherwise.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SelectAllStateListener implements ItemListener {
    private ImportExportDialog$SelectAllCheckBox checkBox;

    SelectAllStateListener(ImportExportDialog$SelectAllCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        if (this.checkBox.isDirty()) {
            this.checkBox.setDirty();
        } else {
            this.checkBox.setClean();
        }
    }
}
