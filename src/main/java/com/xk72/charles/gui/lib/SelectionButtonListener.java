/*
 * Enables two buttons while the table has a selected row and disables them when it has none.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SelectionButtonListener implements ListSelectionListener
{
  private JTable table;
  private JButton firstButton;
  private JButton secondButton;
  
  SelectionButtonListener(JTable table, JButton firstButton, JButton secondButton)
  {
    this.table = table;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
  }
  
  public final void valueChanged(ListSelectionEvent e)
  {
    // Interim events are skipped while the selection is still adjusting, so the buttons change
    // only once per gesture. getSelectedRow returns -1 when nothing is selected.
    if (!e.getValueIsAdjusting())
    {
      int selectedRow = table.getSelectedRow();
      firstButton.setEnabled(selectedRow != -1);
      secondButton.setEnabled(selectedRow != -1);
    }
  }
}
