package com.xk72.charles.gui.transaction.chart;

/**
 * Total response size and number of transactions of one MIME type.
 */
final class TypeSizeStats
{
    public final String mimeType;
    /**
     * Starts at 0 and grows by each response's size.
     */
    public long size;
    /**
     * One per added transaction, including those of size 0.
     */
    public int count;

    TypeSizeStats(String mimeType)
    {
        this.mimeType = mimeType;
    }

    void add(long size)
    {
        this.size += size;
        this.count++;
    }
}
