/*
 * Transaction table for a navigator that sizes its columns from sample values and counts points
 * inside its parent as hits. layoutColumns first fits the columns with predictable content to
 * sample strings, then applies the owner's column layout through distributeWidthsFairly.
 * getDefaultWidth measures both the header and a prototype cell through the table's own renderers,
 * so the widths follow the current look and font.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.session.tables.TransactionField;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.RowSorter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class NavigatorTable extends MemoryJTable
{
    /**
     * Passed to NavigatorTableBase.getPrototype to choose a sample value for a column's class.
     */
    private final NavigatorTableBase owner;

    NavigatorTable(NavigatorTableBase owner, TableModel model, boolean[] columnFlags, RowSorter sorter, String name)
    {
        super(model, columnFlags, sorter, name);
        this.owner = owner;
    }


                @Override
                protected void layoutColumns()
                {
                    // Each fixed column is fitted to a sample string: the icon column to a single
                    // space, the method column to CONNECT, and the others to the owner's
                    // prototypes.
                    TableUtils.fitColumnWidth(this, TransactionField.ICON.ordinal(), 5, " ", true);
                    TableUtils.fitColumnWidth(this, TransactionField.HTTP_STATUS.ordinal(), 5, NavigatorTableBase.STATUS_PROTOTYPE, true);
                    TableUtils.fitColumnWidth(this, TransactionField.HTTP_METHOD.ordinal(), 5, "CONNECT", true);
                    TableUtils.fitColumnWidth(this, TransactionField.REQUEST_TIME.ordinal(), 5, NavigatorTableBase.REQUEST_TIME_PROTOTYPE, true);
                    TableUtils.fitColumnWidth(this, TransactionField.DURATION.ordinal(), 5, NavigatorTableBase.DURATION_PROTOTYPE, true);
                    TableUtils.fitColumnWidth(this, TransactionField.TOTAL_SIZE.ordinal(), 5, NavigatorTableBase.SIZE_PROTOTYPE, true);

                    // Runs after the fits, so it works with the widths just set.
                    TableUtils.distributeWidthsFairly(this, NavigatorTableBase.COLUMN_LAYOUT, NavigatorTableBase.COLUMN_LAYOUT_DEFAULTS);
                }

                @Override
                protected int getDefaultWidth(int column)
                {
                    Class columnClass = getColumnClass(column);
                    // Columns whose class is Transaction get a fixed 21 pixels instead of a
                    // measurement.
                    if (columnClass.equals(Transaction.class))
                    {
                        return 21;
                    }
                    else
                    {
                        // Takes the wider of the header and the prototype cell, plus 5; for
                        // example, a 40-pixel header and a 62-pixel prototype give 67.
                        return Math.max(
                                measureRenderer(getTableHeader().getDefaultRenderer(), getColumnModel().getColumn(column).getHeaderValue()),
                                measureRenderer(getCellRenderer(0, column), NavigatorTableBase.getPrototype(owner, columnClass))) + 5;
                    }
                }

                private int measureRenderer(TableCellRenderer renderer, Object value)
                {
                    // Renders the value as an unselected, unfocused cell at row 0, column 0, only
                    // to read its preferred width.
                    Component component = renderer.getTableCellRendererComponent(this, value, false, false, 0, 0);
                    return component.getPreferredSize().width;
                }

                @Override
                public boolean contains(int x, int y)
                {
                    if (super.contains(x, y))
                    {
                        return true;
                    }
                    else if (getParent() != null && getParent().contains(x, y))
                    {
                        return true;
                    }
                    return false;
                }
            }
