/*
 * A tree table for the general panel. Its layout first widens column 0 through
 * TableUtils.growColumnWidth and lets column 1 take the remaining width, then runs the normal
 * JTreeTable layout with those widths.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class OverviewTreeTable extends JTreeTable
{
    final GeneralPanel outer;

    OverviewTreeTable(GeneralPanel panel, TreeTableModel treeTableModel)
    {
        super(treeTableModel);
        outer = panel;
    }

    @Override
    public void doLayout()
    {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.fillRemainingWidth(this, 1);
        super.doLayout();
    }
}
