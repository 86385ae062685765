/*
 * Keeps two buttons in step with a boolean property change on a table.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

final class RowSelectionButtonsUpdater implements PropertyChangeListener {
  private JTable table;
  private JButton firstButton;
  private JButton secondButton;

  RowSelectionButtonsUpdater(JTable table, JButton firstButton, JButton secondButton) {
    this.table = table;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent e) {
    // The new value must be a non-null Boolean; when true both buttons enable only while a row is
    // selected (getSelectedRow gives -1 for none), and when false both are disabled.
    if((Boolean)e.getNewValue()) {
      int i = table.getSelectedRow();
      firstButton.setEnabled(i != -1);
      secondButton.setEnabled(i != -1);
    } else {
      firstButton.setEnabled(false);
      secondButton.setEnabled(false);
    }
  }
}
