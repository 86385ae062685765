/*
 * Fills one chart row with a bar from 0 to a transaction's duration, scaled against the longest
 * duration held by the shared duration model.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;

public class DurationRow extends ChartRowModel
{
    private ChartDurationTableModel model;

    public DurationRow(ChartDurationTableModel model)
    {
        super();
        this.model = model;
    }

    @Override
    public final void updateFromTransaction(Transaction transaction)
    {
        super.barStart = 0L;
        super.barEnd = ChartDurationTableModel.getDuration(transaction);
        super.rangeMin = 0L;
        // The maximum is copied at update time, so the model's maxDuration must already cover
        // every row; a later change shows only after the row updates again.
        super.rangeMax = this.model.maxDuration;
        super.pending = transaction.getEndTime() == null;
    }

    @Override
    public final String getDescription()
    {
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append("Duration ");
        ValueFormatter valueFormatter = this.model.formatter;
        // The text is built from barEnd, so it matches the drawn bar length.
        long displayDuration = super.barEnd;
        stringBuffer.append(valueFormatter.appendFullDuration(new StringBuilder(), displayDuration, true).toString());
        return stringBuffer.toString();
    }

    @Override
    public final String getLabel()
    {
        return this.model.formatter.formatShortDuration(super.barEnd);
    }
}
