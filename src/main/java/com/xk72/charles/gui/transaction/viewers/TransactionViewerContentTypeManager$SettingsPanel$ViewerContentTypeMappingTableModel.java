/*
 * Adapts the settings panel's list of viewer mappings to a Swing table, one mapping per row.
 * Column 0 shows the mapping's location; columns 1 and 2 show only the types of its request and
 * response configurations. newRow supplies a blank mapping whenever the base class needs a new
 * row. The owning settings panel is kept in a field.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

/**
 * Three column table of viewer mappings: location, request type, response type. A side without a
 * configured type shows an empty cell.
 */
class TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel extends AbstractRowsTableModel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {
  final TransactionViewerContentTypeManager$SettingsPanel settingsPanel;

  TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel(TransactionViewerContentTypeManager$SettingsPanel settingsPanel) {
    this.settingsPanel = settingsPanel;
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // rows comes from AbstractRowsTableModel, and rowIndex must be within it.
    TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = rows.get(rowIndex);
    switch (columnIndex) {
    case 0:
      return mapping.getLocation();
    case 1:
      // Only the type is shown; the protobuf details of a configuration do not appear in the
      // table.
      return typeOf(mapping.getRequestType());
    case 2:
      return typeOf(mapping.getResponseType());
    }
    // Any column index other than 0 to 2 gives null.
    return null;
  }

  private static TransactionViewer.ViewerContentType typeOf(TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
    return config != null ? config.getType() : null;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Declaring the type columns as ViewerContentType lets JTable choose its renderer and editor
    // by that class.
    return columnIndex == 0 ? Object.class : TransactionViewer.ViewerContentType.class;
  }

  @Override
  public String getColumnName(int column) {
    switch (column) {
    case 0:
      return "Location";
    case 1:
      return "Request Type";
    case 2:
      return "Response Type";
    }
    return null;
  }

  @Override
  public TransactionViewerContentTypeManager$ViewerContentTypeMapping newRow() {
    return new TransactionViewerContentTypeManager$ViewerContentTypeMapping();
  }
}
