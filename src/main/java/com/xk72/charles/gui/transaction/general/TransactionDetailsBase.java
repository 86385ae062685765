/*
 * Base for the detail models behind the general tab. Subclasses supply clear, the tree table model
 * and setNodes, and the date and range helpers pass through to a DefaultValueFormatter held by
 * each instance.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.ModelNode;

import java.util.Date;

public abstract class TransactionDetailsBase
{
    protected final ValueFormatter formatter = new DefaultValueFormatter();

    public abstract void clear();

    public abstract TreeTableModel getTreeTable();

    public abstract void setNodes(ModelNode[] nodes);

    protected final String formatRange(long start, long end)
    {
        return formatter.formatRange(start, end);
    }

    protected final String formatDate(Date date)
    {
        return formatter.formatDate(date);
    }
}
