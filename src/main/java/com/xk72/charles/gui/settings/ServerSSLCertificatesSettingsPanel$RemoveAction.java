/*
 * Action that deletes the removable selected rows of a certificate table from its editable model,
 * then clears the selection.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableTableModel;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Remove button action: removes the selected rows that can be removed, after any edit in progress
 * is finished.
 */
@SuppressWarnings("serial") class ServerSSLCertificatesSettingsPanel$RemoveAction extends AbstractAction {
  final ServerSSLCertificatesSettingsPanel settingsPanel;
  final JTable table;

  ServerSSLCertificatesSettingsPanel$RemoveAction(ServerSSLCertificatesSettingsPanel panel, String name, JTable certTable) {
    super(name);
    settingsPanel = panel;
    table = certTable;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Ends any cell edit first, so the edit is not left on a row that is about to move or vanish.
    if (table.getCellEditor() != null) {
      table.getCellEditor().stopCellEditing();
    }
    final EditableTableModel<?> model = (EditableTableModel<?>) table.getModel();
    // Selected view rows become model rows, since sorting can reorder them, and rows the model
    // will not remove are dropped; with nothing selected the array is empty.
    final int[] rows = Arrays.stream(table.getSelectedRows()).map(table::convertRowIndexToModel).filter(model::isRemovable).toArray();
    model.removeRows(rows, rows);
    table.clearSelection();
  }
}
