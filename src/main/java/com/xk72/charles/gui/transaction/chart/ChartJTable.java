package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table whose last column draws a chart bar per row. The popup menu exports or copies the table as
 * an image.
 */
public abstract class ChartJTable extends MemoryJTable
{
    /**
     * The popup listener is added for every chart table, so each one can export or copy its image.
     */
    ChartJTable(TableModel model, String prefKey)
    {
        super(model, prefKey);
        addMouseListener(new TablePopupListener(this));
    }

    /**
     * Paints the header and every row into one image, on a white background so it can be saved as
     * JPEG.
     */
    static BufferedImage createChartImage(ChartJTable table)
    {
        JTableHeader header = table.getTableHeader();
        int headerHeight = header != null ? header.getHeight() : 0;
        // BufferedImage rejects a width or height of 0, so a table not yet laid out still gets a
        // 1×1 image.
        int width = Math.max(1, table.getWidth());
        int height = Math.max(1, headerHeight + table.getHeight());

        // JPEG has no alpha channel, so the image is RGB and the white fill stands in for
        // transparency.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try
        {
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);
            if (header != null)
            {
                header.paint(g);
            }
            // The table then paints below the header instead of over it.
            g.translate(0, headerHeight);
            table.paint(g);
        }
        finally
        {
            // Runs even if painting throws, so the graphics context is always released.
            g.dispose();
        }
        return image;
    }

    /**
     * A label column and the chart column, which first takes the remaining width.
     */
    public static final class TwoCol extends ChartJTable
    {
        public TwoCol(TableModel model, String prefKey)
        {
            super(model, prefKey);
        }

        @Override
        protected void layoutColumns()
        {
            // The label column is sized first, so the chart column takes whatever width is left.
            TableUtils.growColumnWidth(this, 0, 5);
            TableUtils.fillRemainingWidth(this, 1);
        }
    }

    /**
     * A row number, the resource and the chart column, which first takes the remaining width.
     */
    public static final class ThreeCol extends ChartJTable
    {
        public ThreeCol(TableModel model, String prefKey)
        {
            super(model, prefKey);
        }

        @Override
        protected void layoutColumns()
        {
            TableUtils.growColumns(this, new int[] {0, 1}, 5);
            TableUtils.fillRemainingWidth(this, 2);
        }
    }
}
