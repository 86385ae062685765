/*
 * One chart row: a bar from barStart to barEnd on a rangeMin to rangeMax scale, optional segment
 * starts, a pending flag, and text supplied by subclasses.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public abstract class ChartRowModel 
{
    public boolean pending;
    public long barStart, barEnd, rangeMin, rangeMax;
    public long[] segmentBoundaries;

    public abstract void updateFromTransaction(Transaction transaction);
    public abstract String getDescription();
    public abstract String getLabel();
}
