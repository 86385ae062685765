/*
 * Base Swing table model whose rows are a List of T, while subclasses supply the columns and
 * newRow. Each mutating method changes the list, marks the model dirty and then fires the matching
 * table event so views repaint. The dirty flag stays set until setDirty(false) is called.
 */
package com.xk72.charles.gui.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractRowsTableModel<T> extends AbstractTableModel implements EditableTableModel<T>, Dirtyable {

    protected List<T> rows;
    protected boolean dirty;

    public AbstractRowsTableModel() {
        this(new ArrayList<T>());
    }

    /**
     * The given list itself is kept, so the model and the caller share every later change to it.
     */
    public AbstractRowsTableModel(List<T> rows) {
        this.rows = rows;
    }

    public final int getRowCount() {
        return rows.size();
    }

    public abstract T newRow();

    public int addRow(T newRow) {
        rows.add(newRow);
        setDirty();
        // New rows are always appended, so the inserted and returned index is size minus one.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        return rows.size() - 1;
    }

    public boolean isRemovable(int row) {
        return true;
    }

    public final void removeRows(int[] selected, int[] rowsToDelete) {
        // Sorts the caller's array in place, then deletes from the highest index down so that
        // earlier removals do not shift rows still to be removed. For example, [3, 1] becomes [1,
        // 3], and row 3 is removed before row 1. Indices outside the list are skipped.
        Arrays.sort(rowsToDelete);
        for (int i = rowsToDelete.length - 1; i >= 0; i--) {
            int row = rowsToDelete[i];
            if (row >= 0 && row < rows.size()) {
                removeRow(row);
            }
        }
    }

    public void removeRow(int rowIndex) {
        rows.remove(rowIndex);
        setDirty();
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public final List<T> getRows() {
        return rows;
    }

    /**
     * Sets the table model's rows
     */
    public final void setRows(List<T> rows) {
        this.rows = rows;

        setDirty();
        fireTableDataChanged();
    }

    public final T getRowAt(int index) {
        if (index < rows.size()) {
            return rows.get(index);
        }
        return null;
    }

    public void setRowAt(int index, T row) {
        if (index < rows.size()) {
            rows.set(index, row);
            setDirty();
            fireTableRowsUpdated(index, index);
        }
    }

    public int[] moveRows(int[] selected, int dir) {
        // Rows are walked in the direction of travel. A row that cannot move further stops the
        // walk, leaving it and every row behind it in place. For example, with rows 0 and 2 and
        // dir -1, row 0 stays at 0 and the loop breaks, so row 2 does not move either.
        Arrays.sort(selected);
        if (dir < 0) {
            for (int i = 0; i < selected.length; i++) {
                int index = selected[i];
                int newIndex = Math.max(index + dir, 0);
                if (newIndex == index) {
                    break;
                } else {
                    rows.add(newIndex, rows.remove(index));
                    selected[i] = newIndex;
                }
            }
        } else {
            for (int i = selected.length - 1; i >= 0; i--) {
                int index = selected[i];
                int newIndex = Math.min(index + dir, rows.size() - 1);
                if (newIndex == index) {
                    break;
                } else {
                    rows.add(newIndex, rows.remove(index));
                    selected[i] = newIndex;
                }
            }
        }
        // Dirty is set and a full data change is fired even when no row moved.
        setDirty();
        fireTableDataChanged();
        // The sorted input array, rewritten in place with the new indices, is what the caller gets
        // back.
        return selected;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDirty() {
        setDirty(true);
    }

}
