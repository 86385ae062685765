/*
 * Row model showing a transaction's total response size as a bar from zero, scaled against the
 * shared table model's maxSize, with the size formatted for its label and description.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class ChartSizeRowModel extends ChartRowModel
{
    private ChartSizeTableModel model;
    
    public ChartSizeRowModel(ChartSizeTableModel model)
    {
        this.model = model;
    }
    
    public final void updateFromTransaction(Transaction transaction)
    {
        barStart = 0;
        barEnd = transaction.getTotalResponseSize();
        rangeMin = 0;
        rangeMax = model.maxSize;
        // No end time marks the row pending, so the renderer uses its other palette and appends an
        // ellipsis.
        pending = transaction.getEndTime() == null;
    }

    public final String getDescription()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Size").append(" ");
        buf.append(model.formatter.formatSizeFull(barEnd));
        return buf.toString();
    }

    public final String getLabel()
    {
        return model.formatter.formatSizeShort(barEnd);
    }
}
