/*
 * Table model for the highlight categories, with three columns: color, location, and a one-line
 * summary of the conditions. The color column reports class Color, so a renderer registered for
 * Color paints it. newRow supplies an empty category when the table editor adds a row.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.awt.Color;
import java.util.List;

class HighlightSettingsPanel$CategoryTableModel extends AbstractRowsTableModel<CategoryConfiguration$Category> {

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(final int index, final int column) {
        final CategoryConfiguration$Category value = rows.get(index);
        switch (column) {
            case 0:
                return value.getColor();
            case 1:
                return value.getLocation();
            case 2:
                return conditionsToString(value.getConditions());
            default:
                return null;
        }
    }

    /**
     * Builds the summary from each condition's toString. A null or empty list returns null. One
     * condition returns its text alone. Two conditions A and B give "A and B", and three give "A
     * and B and C".
     */
    private static String conditionsToString(final List<CategoryConfiguration$CategoryCondition> list) {
        if (list == null) {
            return null;
        }
        switch (list.size()) {
            case 0: {
                return null;
            }
            case 1: {
                return list.get(0).toString();
            }
            default: {
                // The flag puts " and " between items only, never before the first one.
                boolean first = true;
                final StringBuilder sb = new StringBuilder();
                for (final CategoryConfiguration$CategoryCondition condition : list) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(" and ");
                    }
                    sb.append(condition);
                }
                return sb.toString();
            }
        }
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        // Column 0 is typed Color so the table picks the Color renderer, not the default text
        // renderer.
        switch (column) {
            case 0:
                return Color.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            default:
                return null;
        }
    }

    @Override
    public String getColumnName(final int column) {
        switch (column) {
            case 0:
                return "Color";
            case 1:
                return "Location";
            case 2:
                return "Conditions";
            default:
                return null;
        }
    }

    @Override
    public CategoryConfiguration$Category newRow() {
        return new CategoryConfiguration$Category();
    }
}
