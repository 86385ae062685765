/*
 * Adds a blank row to an editable table's model when an action fires, then selects the new row and
 * starts editing it in the chosen column. When a row initializer is set, the blank row is passed
 * to it instead, and this action neither adds the row nor stops editing or moves focus itself.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

final class AddRowAction implements ActionListener {
	private JTable table;
	private FormPanelCustomizer rowInitializer;
	private int column;

	AddRowAction(JTable table, FormPanelCustomizer rowInitializer, int column) {
		super();
		this.table = table;
		this.rowInitializer = rowInitializer;
		this.column = column;
	}

	public final void actionPerformed(ActionEvent event) {
		EditableTableModel model = (EditableTableModel) this.table.getModel();

		if (rowInitializer != null) {
			Object newRow = model.newRow();
			rowInitializer.newRow(newRow, model);
			return;
		}

		// Finish any edit in progress first so its value is committed before the model changes.
		TableCellEditor cellEditor = this.table.getCellEditor();
		if (cellEditor != null) {
			cellEditor.stopCellEditing();
		}

		int newRowIndex = model.addRow(model.newRow());
		if (newRowIndex >= 0) { // if add row was successful...
			this.table.grabFocus();
			// A column of -1 means the row is added without starting an edit.
			if (column != -1) {
				this.table.changeSelection(newRowIndex, column, false, false);
				this.table.editCellAt(newRowIndex, column);
				TableCellEditor editor = this.table.getCellEditor();
				if (editor instanceof DefaultCellEditor) {
					Component component = ((DefaultCellEditor) editor).getComponent();
					// Select the editor's existing text so that typing replaces it.
					if (component instanceof JTextComponent) {
						((JTextComponent) component).selectAll();
					}
					if (component instanceof JComponent) {
						((JComponent) component).grabFocus();
					}
				}
			}
		}
	}
}
