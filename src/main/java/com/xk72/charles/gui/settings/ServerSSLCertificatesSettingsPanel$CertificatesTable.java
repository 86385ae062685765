/*
 * A table for the certificate list that, before each layout pass, has TableUtils resize its first
 * column, then runs the normal JTable layout.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;
import javax.swing.table.TableModel;

@SuppressWarnings("serial") class ServerSSLCertificatesSettingsPanel$CertificatesTable extends JTable {
  final ServerSSLCertificatesSettingsPanel settingsPanel;

  ServerSSLCertificatesSettingsPanel$CertificatesTable(ServerSSLCertificatesSettingsPanel panel, TableModel model) {
    super(model);
    settingsPanel = panel;
  }

  @Override
  public void doLayout() {
    // This runs before super.doLayout() so the default layout sees the column widths TableUtils
    // has just set.
    TableUtils.setFirstColumnWidth(this, 0, 0);
    super.doLayout();
  }
}
