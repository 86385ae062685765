/*
 * Shows request and response data flow over time for a set of model nodes as a bar chart. view
 * collects every transaction under the nodes, merges and sorts their request and response flow
 * records, builds a fresh JFreeChart, installs it in the panel, then applies the light or dark
 * theme. The axes of the last chart are kept so that a repeat call with the same nodes is ignored
 * while the user has zoomed or panned. Each bar spans one flow record's time window, offset from
 * the earliest transaction start, and its height is that record's byte rate.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.DarkModeSupport;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.model.LongTriple;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodValue;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;

public class FlowChartPanel extends JPanel
{
    private final ChartPanel thePanel;

	public FlowChartPanel()
	{
		setLayout(new BorderLayout());

        // Starts with no chart. The arguments give a 160x90 preferred and minimum draw size and a
        // 1920x1080 maximum, turn buffering, save, zoom and tooltips on, and turn properties and
        // print off.
        thePanel = new NearestTooltipChartPanel(this, null, 160, 90, 160, 90, 1920, 1080, true, false, true, false, true, true);
        
        add(thePanel, BorderLayout.CENTER);

        UIUtils.enableLcdText(thePanel);
    }
    
    /**
     * Axes of the chart currently shown, read by isSameNodes to detect a user zoom or pan.
     */
    private ValueAxis domain, range;
    private ModelNode[] currentNodes = null;
    
    /**
     * True only when an axis is no longer auto-ranged and the node array matches the current one
     * element by element by reference. A zoomed view therefore survives refreshes, while an
     * unzoomed one is rebuilt on every call.
     */
    private boolean isSameNodes(ModelNode[] nodes)
    {
        if (domain != null && range != null && (!domain.isAutoRange() || !range.isAutoRange()))
        {
            if (currentNodes != null && nodes != null && currentNodes.length == nodes.length)
            {
                for (int i = 0; i < nodes.length; i++)
                {
                    if (currentNodes[i] != nodes[i])
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        
        return false;
    }

    public void view(ModelNode[] nodes)
    {
        if (this.isSameNodes(nodes))
        {
            // No changes, just return
            return;
        }
        
        currentNodes = nodes;

        List<Transaction> transactions = new ArrayList<Transaction>();
        TransactionCollector collector = new TransactionCollector(transactions);
        collector.collect(nodes);

        ArrayList<LongTriple> requests = new ArrayList<LongTriple>(), responses = new ArrayList<LongTriple>();
        // Long.MAX_VALUE lets the first transaction's start replace it; with no transactions it
        // stays there and both series are empty.
        long start = Long.MAX_VALUE, end = 0;
        
        boolean pending = false;
        
        for (Transaction t : transactions)
        {
            if (t.getEndTime() == null)
            {
                pending = true;
            }
            else if (t.getEndTime().getTime() > end)
            {
                end = t.getEndTime().getTime();
            }

            if (t.getStartTime().getTime() < start)
            {
                start = t.getStartTime().getTime();
            }

            requests.addAll(t.getRequestFlow().getData());
            responses.addAll(t.getResponseFlow().getData());
        }

        if (pending)
        {
            end = System.currentTimeMillis();
        }

        requests.trimToSize();
        Collections.sort(requests);
        responses.trimToSize();
        Collections.sort(responses);

        JFreeChart chart = buildChart(start, requests, responses);
        // Stored when each chart is built so the next view call can compare against this chart's
        // axes.
        this.range = ((XYPlot) chart.getPlot()).getRangeAxis();
        this.domain = ((XYPlot) chart.getPlot()).getDomainAxis();
        thePanel.setChart(chart);
        
        // The listener reruns applyTheme on appearance changes; the direct call sets colors for
        // the current appearance right away.
        DarkModeSupport.addAppearanceListener(this, (ChangeEvent ev) -> this.applyTheme(chart));
        applyTheme(chart);
    }
    
    /**
     * Sets chart, plot, legend and tick label colors for the dark or light appearance; the light
     * branch also repeats the white legend background set in buildChart.
     */
    private void applyTheme(JFreeChart chart) {
       if (DarkModeSupport.isDarkAppearance(this)) {
                chart.setBackgroundPaint(new Color(49, 49, 51));
                chart.getPlot().setBackgroundPaint(new Color(49, 49, 51));
                chart.getXYPlot().getDomainAxis().setTickLabelPaint(Color.white);
                chart.getXYPlot().getRangeAxis().setTickLabelPaint(Color.white);
                chart.getLegend().setBackgroundPaint(new Color(59, 59, 61));
                chart.getLegend().setItemPaint(Color.white);
        } else {
                chart.setBackgroundPaint(new Color(237, 237, 237));
                chart.getPlot().setBackgroundPaint(Color.white);
                chart.getXYPlot().getDomainAxis().setTickLabelPaint(Color.black);
                chart.getXYPlot().getRangeAxis().setTickLabelPaint(Color.black);
                chart.getLegend().setBackgroundPaint(Color.white);
                chart.getLegend().setItemPaint(Color.black);
        }
    }

    private static JFreeChart buildChart(long start, List<LongTriple> requests, List<LongTriple> responses)
    {
        TimePeriodValues requestValues = new TimePeriodValues("Request");
        TimePeriodValues responseValues = new TimePeriodValues("Response");

        for (LongTriple t : requests)
        {
            // Bytes per second over an inclusive millisecond window: first 100, second 199 and
            // third 500 give 500 * 1000 / 100 = 5000.
            double rate = (t.third) * 1000L / (double) (1 + t.second - t.first);
            // Times are shifted by the earliest start so the x axis reads as milliseconds from
            // zero.
            TimePeriod period = new SimpleTimePeriod(t.first - start, t.second - start);
            requestValues.add(new TimePeriodValue(period, rate));
        }

        for (LongTriple t : responses)
        {
            double rate = (t.third) * 1000L / (double) (1 + t.second - t.first);
            TimePeriod period = new SimpleTimePeriod(t.first - start, t.second - start);
            responseValues.add(new TimePeriodValue(period, rate));
        }

        TimePeriodValuesCollection collection = new TimePeriodValuesCollection();
        collection.addSeries(requestValues);
        collection.addSeries(responseValues);

        Font font = UIUtils.getConfiguredFont("Table");
		font = UIUtils.scaleFont(font, 0.85f);
		DefaultValueFormatter formatter = new DefaultValueFormatter();
		formatter.setCompact(true);
		formatter.setPrecise(false);

        NumberAxis timeAxis = new NumberAxis();
        timeAxis.setTickLabelFont(font);
        timeAxis.setAutoRangeIncludesZero(true);
        timeAxis.setNumberFormatOverride(new DurationAxisFormat(formatter));

        NumberAxis flowAxis = new NumberAxis();
        flowAxis.setTickLabelFont(font);
        flowAxis.setAutoRangeIncludesZero(true);

		RateAxisFormat rangeFormat = new RateAxisFormat(formatter);

		flowAxis.setNumberFormatOverride(rangeFormat);
		// The same rate format instance drives both the axis labels and the tick unit source.
		flowAxis.setStandardTickUnits(new DoublingTickUnitSource(rangeFormat));

        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        // Alpha 175 keeps overlapping request and response bars partly see-through.
        renderer.setSeriesPaint(0, new Color(61, 50, 216, 175));
        renderer.setSeriesPaint(1, new Color(215, 58, 50, 175));
        renderer.setShadowVisible(false);
        renderer.setDefaultToolTipGenerator(new FlowTooltipGenerator(formatter, rangeFormat));

        XYPlot xyplot = new XYPlot(collection, timeAxis, flowAxis, renderer);
        xyplot.setDomainPannable(true);
        xyplot.setRangePannable(true);
        xyplot.setDomainZeroBaselineVisible(false);
        xyplot.setRangeZeroBaselineVisible(true);

        LegendTitle legend = new LegendTitle(xyplot);
        legend.setMargin(new RectangleInsets(1.0D, 1.0D, 1.0D, 1.0D));
        legend.setFrame(new LineBorder(xyplot.getOutlinePaint(), new BasicStroke(1.0f), new RectangleInsets(1.0D, 1.0D, 1.0D, 1.0D)));
        legend.setBackgroundPaint(Color.white);
		legend.setItemFont(font);

        // The built-in legend is turned off here and replaced by the framed legend configured
        // above.
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, xyplot, false);
        chart.addLegend(legend);

		chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);

		// This overrides the line above with the desktop text anti-alias setting, when the desktop has one.
		Map<RenderingHints.Key, Object> desktopHints = UIUtils.getDesktopRenderingHints();
		// A missing hint map or a missing key keeps the anti-aliasing set just above.
		Object textAntiAlias = desktopHints != null ? desktopHints.get(RenderingHints.KEY_TEXT_ANTIALIASING) : null;
		if (textAntiAlias != null) chart.setTextAntiAlias(textAntiAlias);
        
		return chart;
    }


}
