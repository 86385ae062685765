/*
 * Draws table cells as default labels and adds an icon based on the transaction's content type,
 * using "generic" when no icon name is found and no icon for other values.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.MimeTypeRegistry;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TransactionTableCellRenderer extends DefaultTableCellRenderer {
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Called first so the default text, colours and border are set; only the icon is changed
    // afterwards.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if (value instanceof Transaction) {
      final Transaction transaction = (Transaction) value;
      final String mimeType = MimeTypeRegistry.getIconName(transaction);
      if (mimeType != null) {
        setIcon(IconLibrary.getTreeIcon(mimeType, table));
      } else {
        setIcon(IconLibrary.getTreeIcon("generic", table));
      }
    } else {
      // Clears the icon because the renderer component is reused for every cell.
      setIcon(null);
    }

    return this;
  }
}
