/*
 * Grows columns 1 and 2 of a table through TableUtils.growColumns with the argument 5 whenever it
 * is used as a TableConfigurer.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableConfigurer;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class ClientCertColumnsListener implements TableConfigurer {
	private ClientSSLCertificatesSettingsPanel panel;

	ClientCertColumnsListener(ClientSSLCertificatesSettingsPanel panel) {}

	@Override
	public final void configure(JTable table) {
		TableUtils.growColumns(table, new int[] { 1, 2 }, 5);
	}
}
