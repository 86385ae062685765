/*
 * Holds a mime type name with mutable public count and index fields; the constructor sets only the
 * name.
 */
package com.xk72.charles.gui.transaction.chart;

final class MimeTypeStat
{
    public long count;
    public String mimeType;
    public int index;
    private ChartTypeTableModel owner;

    public MimeTypeStat(ChartTypeTableModel owner, String mimeType)
    {
        super();
        this.mimeType = mimeType;
    }
}
