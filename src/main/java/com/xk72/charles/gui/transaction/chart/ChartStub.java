/*
 * Declares an empty final package-private class with no members.
 */
package com.xk72.charles.gui.transaction.chart;

final class ChartStub {
}
