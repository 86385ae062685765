/*
 * Turns one FlowEvent into a chart bar placed inside the flow model's start-to-end window, and
 * formats a description and a short label from it. Rows are filled through setFlowEvent; the
 * transaction-based update is left empty.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class FlowRow extends ChartRowModel
{
    private long bytes;
    private ChartFlowTableModel model;

    public FlowRow(ChartFlowTableModel model)
    {
        super();
        this.model = model;
    }

    @Override
    public final void updateFromTransaction(Transaction t)
    {
    }

    public final void setFlowEvent(FlowEvent flowEvent)
    {
        // The window bounds are copied from the model at call time, so the model's start and end
        // must be set before rows are filled.
        super.rangeMin = this.model.start;
        super.rangeMax = this.model.end;
        super.barStart = flowEvent.startTime;
        
        // Both boundaries sit at one end of the bar, so getDescription shows exactly one segment.
        // A REQUEST event from 100 to 250 gets [250, 250] and prints Request: 150. Any other type
        // gets [100, 100] and prints Response: 150. A zero-length event prints neither.
        if (flowEvent.type == ChartFlowTableModel.FlowType.REQUEST)
        {
            super.segmentBoundaries = new long[] { flowEvent.endTime, flowEvent.endTime };
        }
        else
        {
            super.segmentBoundaries = new long[] { flowEvent.startTime, flowEvent.startTime };
        }

        super.barEnd = flowEvent.endTime;

        super.pending = false;
        this.bytes = flowEvent.bytes;
    }

    @Override
    public final String getDescription()
    {
        StringBuilder stringBuilder = new StringBuilder();
        
        // Start and end are shown as offsets from the window start: with rangeMin 1000 and
        // barStart 1200 this prints 200.
        this.model.formatter.appendDuration(stringBuilder, super.barStart - super.rangeMin);

        if (!pending)
        {
            stringBuilder.append(" - ");
            this.model.formatter.appendDuration(stringBuilder, super.barEnd - super.rangeMin);
        }
        else
        {
            stringBuilder.append(" - \u2026");
        }

        stringBuilder.append("   ");
        
        if (super.segmentBoundaries[0] != -1 && super.segmentBoundaries[0] > super.barStart)
        {
            stringBuilder.append(" Request: ");
            this.model.formatter.appendDuration(stringBuilder, super.segmentBoundaries[0] - super.barStart);
            
            if (super.segmentBoundaries[1] != -1 && super.segmentBoundaries[1] > super.segmentBoundaries[0])
            {
                stringBuilder.append(" Latency: ");
                this.model.formatter.appendDuration(stringBuilder, super.segmentBoundaries[1] - super.segmentBoundaries[0]);
            }
        }
        
        if (super.segmentBoundaries[1] != -1 && super.segmentBoundaries[1] < super.barEnd)
        {
            stringBuilder.append(" Response: ");
            this.model.formatter.appendDuration(stringBuilder, super.barEnd - super.segmentBoundaries[1]);
        }

        stringBuilder.append(" / ");
        // The byte count comes from the event, so it reflects only that span and not the whole
        // transaction.
        stringBuilder.append(this.model.formatter.formatSize(this.bytes));
        
        return stringBuilder.toString();
    }

    @Override
    public final String getLabel()
    {
        return this.model.formatter.formatShortDuration(super.barEnd - super.barStart);
    }
}
