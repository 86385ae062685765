/*
 * Adds a MIME-type icon to transaction table cells whose value is a string containing a slash,
 * using the registry's icon name, or a generic icon when the registry has none.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.MimeTypeRegistry;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.gui.transaction.lib.TransactionTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class MimeTypeTableCellRenderer extends TransactionTableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof String)
        {
            String str = (String) value;
            if (str.indexOf('/') != -1)
            {
                String type = MimeTypeRegistry.getIconName(str);
                if (type != null)
                {
                    setIcon(IconLibrary.getTreeIcon(type, table));
                }
                else
                {
                    setIcon(IconLibrary.getTreeIcon("generic", table));
                }
            }
            else
            {
                // The icon is cleared for every other value because the same renderer component
                // paints each cell and would otherwise keep the last icon.
                setIcon(null);
            }
        }
        else
        {
            setIcon(null);
        }

        return this;
    }
}
