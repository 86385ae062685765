/*
 * When rows are inserted into the table's model, focuses the table and selects the inserted range,
 * for example rows 3 to 5. Update and delete events are ignored.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class ServerCertTableListener implements TableModelListener {
	private JTable table;
	private ServerSSLCertificatesSettingsPanel panel;

	ServerCertTableListener(ServerSSLCertificatesSettingsPanel panel, JTable table) {
		this.table = table;
	}

	public final void tableChanged(TableModelEvent e) {
		if (e.getType() == TableModelEvent.INSERT) {
			this.table.grabFocus();
			this.table.getSelectionModel().setSelectionInterval(e.getFirstRow(), e.getLastRow());
		}
	}
}
