/*
 * Supplies JFreeChart axis tick units whose sizes are powers of two, all formatted with the one
 * NumberFormat given at construction.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;

// tick units that double in size: 1, 2, 4, 8 ...
final class DoublingTickUnitSource implements org.jfree.chart.axis.TickUnitSource
{
  private NumberFormat format;

  DoublingTickUnitSource(NumberFormat format)
  {
    super();
    this.format = format;
  }

  public final TickUnit getLargerTickUnit(TickUnit unit)
  {
    // Doubles whatever size it gets, so a unit of 3 gives 6.
    return new NumberTickUnit(unit.getSize() * 2, this.format);
  }

  public final TickUnit getCeilingTickUnit(TickUnit u)
  {
    return this.getCeilingTickUnit(u.getSize());
  }

  /**
   * Doubles from 1 until reaching size: size 5 gives 1, 2, 4, 8 and returns 8. Size 1, zero, a
   * negative size or NaN returns 1.
   */
  public final TickUnit getCeilingTickUnit(double size)
  {
    double value;
    for(value = 1; value < size; value *= 2);

    return new NumberTickUnit(value, this.format);
  }
}
