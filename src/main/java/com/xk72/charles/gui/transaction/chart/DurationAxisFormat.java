/*
 * Adapts the shared value formatter to NumberFormat so chart axis ticks read as durations; it only
 * formats, and parse throws.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

class DurationAxisFormat extends NumberFormat {
    final com.xk72.charles.lib.DefaultValueFormatter formatter;

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // Fractional tick values are truncated toward zero, e.g. 1500.9 becomes 1500 before
        // formatting.
        return toAppendTo.append(formatter.formatDuration((long) number));
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(formatter.formatDuration(number));
    }

    public Number parse(String s, ParsePosition parseposition) {
        throw new UnsupportedOperationException();
    }

    DurationAxisFormat(com.xk72.charles.lib.DefaultValueFormatter chartFormatter) {
        super();
        formatter = chartFormatter;
    }
}
