/*
 * Formats chart axis values as rates through the shared formatter, dropping a redundant .00 on
 * whole values; parse throws.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

class RateAxisFormat extends NumberFormat {

    final com.xk72.charles.lib.DefaultValueFormatter formatter;

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // The magnitude is formatted and the minus sign is added afterwards, so the regex never
        // sees a sign.
        String result = formatter.formatRate(Math.abs((float)number));
        // A .00 followed by a space is removed when it comes after three digits or after 32, 64 or
        // 96, e.g. "128.00 " becomes "128 ".
        result = result.replaceFirst("(([0-9][0-9][0-9])|(32)|(64)|(96))\\.00[ ]", "$1 ");
        if(number < 0.0D)
            result = "-" + result;
        return toAppendTo.append(result);
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double)number, toAppendTo, pos);
    }

    public Number parse(String source, ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }

    RateAxisFormat(com.xk72.charles.lib.DefaultValueFormatter chartFormatter) {
        super();
        formatter = chartFormatter;
    }
}
