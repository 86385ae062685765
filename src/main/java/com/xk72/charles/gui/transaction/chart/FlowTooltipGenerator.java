/*
 * Builds tooltip text for a flow bar: series name, start and end times, duration, byte count and
 * rate. It reads the period and rate back from the TimePeriodValuesCollection and reverses the
 * rate formula used to build the bars to recover the bytes.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.XYDataset;

final class FlowTooltipGenerator implements XYToolTipGenerator {

	private com.xk72.charles.lib.DefaultValueFormatter formatter;
	private NumberFormat numberFormat;
	private StringBuilder buffer;

	FlowTooltipGenerator(com.xk72.charles.lib.DefaultValueFormatter formatter, NumberFormat numberFormat) {
		this.formatter = formatter;
		this.numberFormat = numberFormat;
		this.buffer = new StringBuilder();
	}

	public final String generateToolTip(XYDataset dataset, int seriesIndex, int itemIndex) {
		this.buffer.setLength(0);
		TimePeriodValuesCollection timeDataset = ((TimePeriodValuesCollection)dataset);
		TimePeriodValues series = timeDataset.getSeries(seriesIndex);
		buffer.append(series.getKey());
		buffer.append(':');
		buffer.append(' ');
		TimePeriod timePeriod = series.getTimePeriod(itemIndex);
		long start = timePeriod.getStart().getTime();
		long end = timePeriod.getEnd().getTime();
		double yValue = series.getValue(itemIndex).doubleValue();
		// Inverts rate = bytes * 1000 / (1 + end - start): a 100..199 period at rate 5000 gives
		// 100 * 5000 / 1000 = 500 bytes.
		long bytes = (long)((1L + (end - start)) * yValue / 1000d);
		formatter.appendDuration(buffer, start);
		buffer.append(" - ");
		// The end is inclusive, so one is added to show where the window closes and its full
		// length.
		formatter.appendDuration(buffer, end + 1L);
		buffer.append(" (");
		formatter.appendDuration(buffer, end + 1L - start);
		buffer.append(") ");
		buffer.append(formatter.formatSize(bytes));
		buffer.append(" (");
		buffer.append(numberFormat.format(yValue));
		buffer.append(")");
		return this.buffer.toString();
	}
}
