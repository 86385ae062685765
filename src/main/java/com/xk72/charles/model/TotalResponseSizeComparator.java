/*
 * Orders model nodes by ascending getTotalResponseSize, returning -1, 0 or 1. Comparing the two
 * long values directly avoids the overflow that subtracting them and casting to int could cause.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class TotalResponseSizeComparator implements Comparator {
  private static int compareResponseSizes(ModelNode a, ModelNode b) {
    long la = a.getTotalResponseSize();
    long lb = b.getTotalResponseSize();
    return la < lb ? -1 : la == lb ? 0 : 1;
  }

  public final int compare(Object first, Object second) {
    ModelNode firstNode;
    ModelNode secondNode;
    firstNode = (ModelNode)first;
    secondNode = (ModelNode)second;
    return compareResponseSizes(firstNode, secondNode);
  }
}
