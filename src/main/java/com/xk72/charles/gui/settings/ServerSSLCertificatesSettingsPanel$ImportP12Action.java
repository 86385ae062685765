/*
 * A toolbar action that imports a PKCS#12 certificate. The import goes through
 * ImportCertificateHelper, and each result it hands back becomes a row in the shared certificate
 * table model.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;

@SuppressWarnings("serial") class ServerSSLCertificatesSettingsPanel$ImportP12Action extends AbstractAction {
  final ServerSSLCertificatesSettingsPanel settingsPanel;
  final JComponent parent;
  final ImportCertificateHelper.CertificatesTableModel rowsTableModel;
  final JTable table;

  ServerSSLCertificatesSettingsPanel$ImportP12Action(ServerSSLCertificatesSettingsPanel panel, String name, JComponent parentComponent, ImportCertificateHelper.CertificatesTableModel model, JTable certTable) {
    super(name);
    settingsPanel=panel;
    parent = parentComponent;
    rowsTableModel = model;
    table = certTable;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The lambda runs once for each certificate the helper delivers, so a cancelled import adds
    // nothing.
    ImportCertificateHelper.importPkcs12(parent, f -> {
      // A negative index from addRow means no row was added, so focus stays where it is; otherwise
      // focus moves to the table.
      if (rowsTableModel.addRow(f) >= 0) {
        table.grabFocus();
      }
    });
  }
}
