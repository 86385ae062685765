/*
 * Row model for per-type statistics: updateFromStats sets a bar for the type's total size, scaled
 * against the table model's largest size, and keeps the count. The label and description show that
 * size as a share of the model's total.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class ChartTypeRowModel extends ChartRowModel
{
    private ChartTypeTableModel model;
    private int count;

    public ChartTypeRowModel(ChartTypeTableModel model)
    {
        this.model = model;
    }
    
    public final void updateFromTransaction(Transaction transaction)
    {
    }
    
    public final void updateFromStats(TypeSizeStats stats)
    {
        barStart = 0;
        barEnd = stats.size;
        rangeMin = 0;
        rangeMax = model.maxSize;
        count = stats.count;
    }

    public final String getDescription()
    {
        StringBuffer buf = new StringBuffer();
        // The share is barEnd over totalSize as a double, e.g. 250 of 1000 gives 0.25 before
        // formatting; a totalSize of 0 yields NaN or Infinity rather than an exception.
        buf.append(model.formatter.formatPercent((double) barEnd / model.totalSize));
        buf.append(" ");
        buf.append(model.formatter.formatSizeFull(barEnd));
        buf.append(" ").append("Count").append(" ");
        buf.append(count);
        return buf.toString();
    }

    public final String getLabel()
    {
        return model.formatter.formatPercent((double) barEnd / model.totalSize) + " (" + model.formatter.formatSizeShort(barEnd) + ")";
    }
}
