/*
 * Declares an empty final class with package access, holding no fields or methods.
 */
package com.xk72.charles.gui.transaction.chart;

final class ChartHelper 
{
}
