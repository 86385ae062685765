/*
 * Builds the type chart's rows by grouping transactions into TypeSizeStats by response MIME type,
 * sorting the groups by total size, largest first, and keeping the largest and the summed sizes
 * for the rows. Rows and stats are filled in the same order, so getValueAt can index both by row.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per response MIME type, largest total size first, each bar scaled against the largest
 * type.
 */
public class ChartTypeTableModel extends ChartTableModel<ChartTypeRowModel>
{
    long maxSize;
    long totalSize;

    private final List<TypeSizeStats> stats = new ArrayList<TypeSizeStats>();

    public ChartTypeTableModel()
    {
        super("Type", "Size");
    }

    @Override
    void update(List<Transaction> transactions)
    {
        stats.clear();
        // Insertion order keeps the types in first-seen order, and List.sort is stable, so types
        // of equal size keep that order.
        Map<String, TypeSizeStats> byType = new LinkedHashMap<String, TypeSizeStats>();
        for (Transaction t : transactions)
        {
            // A transaction with no response header, or with a header that gives no MIME type, is
            // counted under "unknown".
            String mimeType = t.getResponseHeader() != null ? ContentTypeUtils.getMimeType(t.getResponseHeader()) : null;
            if (mimeType == null)
                mimeType = "unknown";
            TypeSizeStats typeStats = byType.get(mimeType);
            if (typeStats == null)
            {
                typeStats = new TypeSizeStats(mimeType);
                byType.put(mimeType, typeStats);
            }
            typeStats.add(t.getTotalResponseSize());
        }
        stats.addAll(byType.values());
        stats.sort((a, b) -> Long.compare(b.size, a.size));

        maxSize = 0;
        totalSize = 0;
        for (TypeSizeStats s : stats)
        {
            maxSize = Math.max(maxSize, s.size);
            totalSize += s.size;
        }

        for (TypeSizeStats s : stats)
        {
            ChartTypeRowModel row = new ChartTypeRowModel(this);
            row.updateFromStats(s);
            rows.add(row);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Column 0 holds the type's name; the other column holds the row model.
        return columnIndex == 0 ? stats.get(rowIndex).mimeType : rows.get(rowIndex);
    }
}
