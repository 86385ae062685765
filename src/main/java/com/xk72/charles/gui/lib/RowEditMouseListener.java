/*
 * On a double or higher click over a table row, asks the SettingsTableEditor's addHandler to edit
 * that row of its model. Single clicks, and clicks where rowAtPoint finds no row, are ignored.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RowEditMouseListener extends MouseAdapter {

    private SettingsTableEditor task;

    RowEditMouseListener(SettingsTableEditor task) {
        this.task = task;
    }

    public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() <= 1) return;
        int rowIndex = task.table.rowAtPoint(e.getPoint());
        if (rowIndex == -1) return;
        task.addHandler.editRow(rowIndex, task.model);
    }
}
