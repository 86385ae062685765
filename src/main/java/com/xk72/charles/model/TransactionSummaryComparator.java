/*
 * Orders LeafNode values by start time through SummaryView.compareStartTimes. Because compare
 * casts both arguments, passing anything that is not a LeafNode throws ClassCastException.
 */
package com.xk72.charles.model;

import com.xk72.charles.gui.transaction.summary.SummaryView;

import java.util.Comparator;

public final class TransactionSummaryComparator implements Comparator {
  private static int compareSummaries(LeafNode first, LeafNode second) {
    return SummaryView.compareStartTimes(first, second);
  }

  public final int compare(Object first, Object second) {
    LeafNode firstNode;
    LeafNode secondNode;
    firstNode = (LeafNode)first;
    secondNode = (LeafNode)second;
    return SummaryView.compareStartTimes(firstNode, secondNode);
  }
}
