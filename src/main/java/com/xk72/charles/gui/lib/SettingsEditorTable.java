/*
 * JTable for settings editors that adjusts its columns on each layout pass before the standard
 * layout runs.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class SettingsEditorTable extends JTable {

    final EditableTableModel tableModel;
    final TableConfigurer tableLayout;
    final SettingsTableEditor editor;

    SettingsEditorTable(SettingsTableEditor editor, TableModel model, EditableTableModel editableModel, TableConfigurer configurer) {
        super(model);
        this.editor = editor;
        tableModel = editableModel;
        tableLayout = configurer;
    }

    public void doLayout() {
        // For checkable models, column 0 gets its preferred width plus 15 pixels as both its
        // preferred and maximum width, so it cannot be widened.
        if (tableModel instanceof CheckableTableModel) {
            int i = TableUtils.getPreferredColumnWidth(this, 0) + 15;
            TableColumn tablecolumn = TableUtils.getColumn2(this, 0);
            tablecolumn.setPreferredWidth(i);
            tablecolumn.setMaxWidth(i);
        }
        // An optional configurer adjusts the columns last, before super.doLayout distributes the
        // widths.
        if (tableLayout != null) {
            tableLayout.configure(this);
        }
        super.doLayout();
    }
}
