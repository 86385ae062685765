/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.xk72.charles.gui.transaction.chart;

class ChartMarker
{
}
