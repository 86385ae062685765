/*
 * Maps one transaction onto a timeline bar whose range runs from the model's earliest start to its
 * latest end, with optional request and response boundaries inside it, and formats description and
 * label text from those values.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class TimelineRow extends ChartRowModel
{
    private long totalBytes;

    private ChartTimelineTableModel timelineModel;

    public TimelineRow(ChartTimelineTableModel timelineModel)
    {
        super();
        this.timelineModel = timelineModel;
    }

    @Override
    public final void updateFromTransaction(Transaction transaction)
    {
        // Reads the model's minStart and maxEnd without a null check, so both must be set before
        // any row updates.
        super.rangeMin = timelineModel.minStart.getTime();
        super.rangeMax = timelineModel.maxEnd.getTime();

        // A transaction with no start time is drawn from the range start.
        super.barStart = transaction.getStartTime() != null ? transaction.getStartTime().getTime() : timelineModel.minStart.getTime();
        // Boundary 0 is the request-complete time and boundary 1 the response-begin time; -1 marks
        // a missing one and suppresses that part of the description.
        super.segmentBoundaries = new long[] {transaction.getRequestCompleteTime() != null ? transaction.getRequestCompleteTime().getTime() : -1, transaction.getResponseBeginTime() != null ? transaction.getResponseBeginTime().getTime() : -1};

        if (transaction.getEndTime() != null)
        {
            super.barEnd = transaction.getEndTime().getTime();
            super.pending = false;
        }
        else
        {
            // Unfinished transactions stretch to the range end, and that end also feeds the
            // Response and Total figures in getDescription.
            super.barEnd = timelineModel.maxEnd.getTime();
            super.pending = true;
        }

        // Adds together the handshake, header and body sizes of both the request and the response.
        this.totalBytes = transaction.getRequestHandshakeSize() + transaction.getRequestHeaderSize() + transaction.getRequestSize() + transaction.getResponseHandshakeSize() + transaction.getResponseHeaderSize() + transaction.getResponseSize();
    }

    @Override
    public final String getDescription()
    {
        StringBuilder s = new StringBuilder();
        // With rangeMin 1000, start 1100, request complete 1150, response begin 1400 and end 1600,
        // this prints 100 - 600, Request 50, Latency 250, Response 200 and Total 500, each through
        // appendDuration.
        this.timelineModel.formatter.appendDuration(s, super.barStart - super.rangeMin);

        if (!pending)
        {
            s.append(" - ");
            this.timelineModel.formatter.appendDuration(s, super.barEnd - super.rangeMin);
        }
        else
        {
            s.append(" - \u2026");
        }

        s.append("   ");

        if (super.segmentBoundaries[0] != -1)
        {
            s.append(" Request: ");
            this.timelineModel.formatter.appendDuration(s, super.segmentBoundaries[0] - super.barStart);

            if (super.segmentBoundaries[1] != -1)
            {
                s.append(" Latency: ");
                this.timelineModel.formatter.appendDuration(s, super.segmentBoundaries[1] - super.segmentBoundaries[0]);
            }
        }

        // Checked on its own, so Response appears even when the request-complete time is missing,
        // while Latency needs both boundaries.
        if (super.segmentBoundaries[1] != -1)
        {
            s.append(" Response: ");
            this.timelineModel.formatter.appendDuration(s, super.barEnd - super.segmentBoundaries[1]);
        }

        s.append(" Total: ");

        this.timelineModel.formatter.appendDuration(s, super.barEnd - super.barStart);
        s.append(" / ");
        s.append(this.timelineModel.formatter.formatSize(this.totalBytes));
        return s.toString();
    }

    @Override
    public final String getLabel()
    {
        return this.timelineModel.formatter.formatShortDuration(super.barEnd - super.barStart);
    }
}
