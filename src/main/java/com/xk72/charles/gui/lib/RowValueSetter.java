/*
 * Stores an accepted value in the table model: a negative row index appends a new row, while any
 * other index replaces the row at that position.
 */
package com.xk72.charles.gui.lib;

final class RowValueSetter implements ValueCallback {
  private int rowIndex;
  private EditableTableModel model;
  private AbstractSettingsFormPanel panel;

  RowValueSetter(AbstractSettingsFormPanel panel, int rowIndex, EditableTableModel model) {
    this.rowIndex = rowIndex;
    this.model = model;
  }

  @Override
  public final void accept(Object object) {
    if(rowIndex < 0) {
      model.addRow(object);
    } else {
      model.setRowAt(rowIndex, object);
    }
  }
}
