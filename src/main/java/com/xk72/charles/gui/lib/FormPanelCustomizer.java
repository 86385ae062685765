/*
 * Hooks that receive the table model, together with either a new entity or a selected row index.
 */
package com.xk72.charles.gui.lib;

public interface FormPanelCustomizer<T> {
    void newRow(T newEntity, EditableTableModel<T> tableModel);

    void editRow(int selectedRow, EditableTableModel<T> tableModel);
}
