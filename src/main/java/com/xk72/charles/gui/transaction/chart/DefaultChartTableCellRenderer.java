/*
 * Table cell renderer that paints a ChartRowModel as a horizontal bar instead of text.
 * getTableCellRendererComponent stores the row model and selection state. paintComponent then maps
 * the model's range onto the cell width, fills the bar, overpaints any segments from their start
 * to the bar's end, and draws the label just right of the bar. Pending rows use the second palette
 * and get a trailing ellipsis. Cells whose value is not a ChartRowModel render as ordinary text.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DefaultChartTableCellRenderer extends DefaultTableCellRenderer
{
    private static final int MAX_SEGMENTS = 3, BAR_START_INDEX = 0, BAR_END_INDEX = 1, SEGMENT_INDEX = 2, LAST_SEGMENT_INDEX = 3;
    private static final int SEGMENT_LIMIT = 2;
    /**
     * Each palette pairs colors: index 0 for the bar and 1 when selected, then 2+2i and 3+2i for
     * segment i, so the eight entries cover the bar and three segments.
     */
    private static final Color[] normalBarColors, errorBarColors;
    static
    {
        normalBarColors = new Color[] {
            new Color(61, 50, 216),
            new Color(123,126,241),
            new Color(57,124,203),
            new Color(128, 182, 228),
            new Color(52,178,226),
            new Color(128, 227, 251),
            new Color(50,214,216),
            new Color(123, 241, 232),
        };
        errorBarColors = new Color[] {
            new Color(215, 58, 50),
            new Color(240, 127, 123),
            new Color(202,57,176),
            new Color(227, 128, 217),
            new Color(195,52,225),
            new Color(224, 128, 250),
            new Color(141,50,215),
            new Color(183, 123, 240),
        };
    }

    private static final Color unselectedTextColor = Color.gray, selectedTextColor = Color.white;
    private static final int DEFAULT_RIGHT_MARGIN = 35;

    /**
     * Set per cell by getTableCellRendererComponent and read by paintComponent, because Swing
     * reuses this one component for every cell.
     */
    private ChartRowModel info;
    private boolean selected;
    private final int rightMargin;

    private final StringBuffer buf = new StringBuffer();

    public DefaultChartTableCellRenderer()
    {
        this(DEFAULT_RIGHT_MARGIN);
    }

    public DefaultChartTableCellRenderer(int rightMargin)
    {
        this.rightMargin = rightMargin;
    }

    public void paintComponent(Graphics gr)
    {
        super.paintComponent(gr);
        if (info != null)
        {
            Color[] colors = info.pending ? errorBarColors : normalBarColors;
            // The drawable width leaves a 3-pixel inset on each side plus the right margin
            // reserved for the label.
            int w = getWidth() - 6 - rightMargin, h = getHeight();
            long rangeSpan = info.rangeMax - info.rangeMin;
            // Model units per pixel; e.g. a range of 0 to 1000 over 200 pixels gives 5, so a
            // barStart of 100 lands at pixel 20.
            double modelPixels = rangeSpan / (double) w;
            int start = (int) ((info.barStart - info.rangeMin) / modelPixels);

            int[] segStarts;
            if (info.segmentBoundaries != null) {
                segStarts = new int[info.segmentBoundaries.length];
                for (int i = 0; i < segStarts.length; i++) {
                    // A boundary of -1 means the segment is absent, and it is skipped when
                    // drawing.
                    if (info.segmentBoundaries[i] != -1) {
                        segStarts[i] = (int) ((info.segmentBoundaries[i] - info.rangeMin) / modelPixels);
                    } else {
                        segStarts[i] = -1;
                    }
                }
            } else segStarts = null;
            
            int span = (int) ((info.barEnd - info.barStart) / modelPixels);

            gr.setColor(selected ? colors[1] : colors[0]);
            gr.fillRect(start + 3, 3, span + 1, h - 6 + 1);

            if (segStarts != null)
            {
                for (int i = 0; i < segStarts.length; i++) 
                {
                    if (segStarts[i] != -1) 
                    {
                        gr.setColor(selected ? colors[LAST_SEGMENT_INDEX + (i << 1)] : colors[SEGMENT_INDEX + (i << 1)]);
                        // Each segment runs from its own start to the bar's end, so later segments
                        // paint over earlier ones and the bar shows stacked bands.
                        gr.fillRect(segStarts[i] + 3, 3, span + 1 - (segStarts[i] - start), h - 6 + 1);
                    }
                }
            }

            gr.setColor(selected ? selectedTextColor : unselectedTextColor);

            String text = info.getLabel();
            if (text != null)
            {
                ((Graphics2D) gr).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The shared buffer is cleared so text from the previous cell does not carry over.
                buf.setLength(0);
                buf.append(text);
                if (info.pending)
                {
                    buf.append("…");
                }
                gr.drawString(buf.toString(), start + 3 + span + 3, h - 3);
            }
        }
    }

    public void setFont(Font f)
    {
        f = UIUtils.scaleFont(f, 0.8f);
        super.setFont(f);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        selected = isSelected;

        if (value instanceof ChartRowModel)
        {
            // Clearing the text stops the default label painting, so only the bar and its drawn
            // label appear.
            setText(null);
            info = (ChartRowModel) value;
        }
        else
        {
            info = null;
        }

        return this;
    }

}
