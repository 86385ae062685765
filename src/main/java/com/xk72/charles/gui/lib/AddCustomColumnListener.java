/*
 * Each time the action fires, builds a new custom session-table column from the type chosen in the
 * combo box and the text typed in the field. It then adds that column to the model held by the
 * owning NewCustomColumnAction.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$ColumnType;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$CustomColumn;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

final class AddCustomColumnListener implements ActionListener {
  private JComboBox typeBox;
  private JTextField textField;
  private NewCustomColumnAction parent;

  AddCustomColumnListener(NewCustomColumnAction parent, JComboBox box, JTextField field) {
    this.parent = parent;
    typeBox = box;
    textField = field;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    ExtensibleSessionSequenceTableModel$CustomColumn customColumn = new ExtensibleSessionSequenceTableModel$CustomColumn();
    // The cast assumes the combo box holds only ColumnType items, and any other selected item
    // throws ClassCastException.
    customColumn.setType((ExtensibleSessionSequenceTableModel$ColumnType)typeBox.getSelectedItem());
    customColumn.setParameter(textField.getText());
    parent.model.addColumn(customColumn);
  }
}
