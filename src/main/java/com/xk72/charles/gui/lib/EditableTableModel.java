package com.xk72.charles.gui.lib;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A table model whose rows are objects of one type that a SettingsTableEditor can add, remove,
 * move and replace.
 */
public interface EditableTableModel<T> extends TableModel {

    /**
     * Creates a row with default values, not yet added to the model.
     */
    T newRow();

    /**
     * Adds the row and returns its index in the model.
     */
    int addRow(T row);

    T getRowAt(int row);

    void setRowAt(int row, T value);

    List<T> getRows();

    void setRows(List<T> rows);

    /**
     * Whether the row at this model index may be removed.
     */
    boolean isRemovable(int row);

    /**
     * Removes the given model rows; viewRows are the same rows as selected in the view.
     */
    void removeRows(int[] viewRows, int[] rows);

    /**
     * Moves the rows by dir (-1 up, 1 down) and returns their new indices.
     */
    int[] moveRows(int[] rows, int dir);
}
