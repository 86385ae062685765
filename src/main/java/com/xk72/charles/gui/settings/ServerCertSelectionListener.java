package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ServerCertSelectionListener implements ListSelectionListener {
	private JButton button;
	private JTable table;
	private ServerSSLCertificatesSettingsPanel panel;

	ServerCertSelectionListener(ServerSSLCertificatesSettingsPanel panel, JButton button, JTable table) {
		this.button = button;
		this.table = table;
	}

	public final void valueChanged(ListSelectionEvent event) {
		// Skipped while the selection is still adjusting, so the button updates once per settled
		// selection. The button is enabled only if hasRemovableSelection is true.
		if (!event.getValueIsAdjusting()) {
			this.button.setEnabled(ServerSSLCertificatesSettingsPanel.hasRemovableSelection(this.table));
		}
	}
}
