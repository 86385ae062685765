/*
 * Orders model nodes by ascending getTotalSize, returning -1, 0 or 1. The long values are compared
 * directly rather than subtracted, so a large gap cannot overflow an int.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class TotalSizeComparator implements Comparator {
  private static int compareTotalSizes(ModelNode a, ModelNode b) {
    long la = a.getTotalSize();
    long lb = b.getTotalSize();
    return la < lb ? -1 : la == lb ? 0 : 1;
  }

  public final int compare(Object first, Object second) {
    ModelNode firstNode;
    ModelNode secondNode;
    firstNode = (ModelNode)first;
    secondNode = (ModelNode)second;
    return compareTotalSizes(firstNode, secondNode);
  }
}
