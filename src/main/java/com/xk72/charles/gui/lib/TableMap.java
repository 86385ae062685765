/*
 * Keeps one wrapped model in a protected field for subclasses, and registers itself as that
 * model's listener so the model's changes reach this wrapper's own listeners.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model that passes every call through to another model and forwards its change events.
 * Subclasses such as TableSorter map rows on the way.
 */
public class TableMap extends AbstractTableModel implements TableModelListener {
    protected TableModel model;

    public TableModel getModel() {
        return model;
    }

    public void setModel(TableModel model) {
        // Detaches from the previous model first; otherwise the old model would keep firing events
        // through this wrapper.
        if (this.model != null) {
            this.model.removeTableModelListener(this);
        }
        this.model = model;
        model.addTableModelListener(this);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, row, column);
    }

    /**
     * Row and column counts report 0 while no model is set; the other delegating calls need
     * setModel to have run first.
     */
    public int getRowCount() {
        return model == null ? 0 : model.getRowCount();
    }

    public int getColumnCount() {
        return model == null ? 0 : model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, column);
    }

    public void tableChanged(TableModelEvent e) {
        // The same event object is re-fired, so its source stays the wrapped model and its row
        // indices are the wrapped model's.
        fireTableChanged(e);
    }
}
