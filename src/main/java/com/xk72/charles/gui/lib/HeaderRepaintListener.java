package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;

/*
 * A property change listener which repaints the table header
 * so that changes are reflected immediately.
 */
final class HeaderRepaintListener
    implements PropertyChangeListener {
  private JTable table;

  HeaderRepaintListener (JTable table) {
    this.table = table;
  }

  @Override
  public final void propertyChange (PropertyChangeEvent event) {
    // Only the header is repainted, whichever property changed; the table body is untouched.
    table.getTableHeader().repaint();
  }
}
