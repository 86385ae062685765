/*
 * A toolbar action that imports a PEM certificate through ImportCertificateHelper. Each
 * certificate it returns is added to the shared table model, and focus moves to the certificate
 * table when a row is added.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;

@SuppressWarnings("serial") class ServerSSLCertificatesSettingsPanel$ImportPemAction extends AbstractAction {
  final ServerSSLCertificatesSettingsPanel settingsPanel;
  final JComponent parent;
  final ImportCertificateHelper.CertificatesTableModel rowsTableModel;
  final JTable table;

  ServerSSLCertificatesSettingsPanel$ImportPemAction(ServerSSLCertificatesSettingsPanel panel, String name, JComponent parentComponent, ImportCertificateHelper.CertificatesTableModel model, JTable certTable) {
    super(name);
    settingsPanel=panel;
    parent = parentComponent;
    rowsTableModel = model;
    table = certTable;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The callback gets each imported certificate; the dialog and parsing are left to the helper,
    // with parent as the owner component.
    ImportCertificateHelper.importPemCertificate(parent, f -> {
      // addRow returns a negative value when it adds no row; only a real insertion moves focus to
      // the table.
      if (rowsTableModel.addRow(f) >= 0) {
        table.grabFocus();
      }
    });
  }
}
