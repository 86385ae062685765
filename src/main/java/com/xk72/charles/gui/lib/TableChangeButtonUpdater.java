/*
 * After every model change, enables the remove button only if the table selection still contains
 * removable rows.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class TableChangeButtonUpdater implements TableModelListener {
	private JButton button;
	private JTable table;

	TableChangeButtonUpdater(JButton removeButton, JTable table) {
		super();
		this.button = removeButton;
		this.table = table;
	}

	public final void tableChanged(TableModelEvent event) {
		button.setEnabled( SettingsTableEditor.hasRemovableSelection(table) );
	}
}
