package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for a two-column name / value table without a header: names are shown in bold.
 */
public class NameValueTableCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Font font = table.getFont();
        // Bold is chosen by model column, so the name column stays bold even if the user moves it.
        c.setFont(table.convertColumnIndexToModel(column) == 0 ? font.deriveFont(Font.BOLD) : font);
        return c;
    }
}
