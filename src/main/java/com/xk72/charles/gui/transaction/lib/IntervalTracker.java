/*
 * Merges time intervals so that overlapping spans count only once, and also keeps a running total
 * of the values passed with each interval. Intervals are held in a doubly linked chain of
 * TransactionTimes nodes, ordered from the latest start at head to the earliest start at the tail.
 * addInterval inserts a node or extends one, then merges overlaps walking back toward head.
 * getDuration sums the chain and caches the result until the next add.
 */
package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

public class IntervalTracker {
  private TransactionTimes head;
  /**
   * A value of -1 marks the cache as stale; addInterval sets it back to -1 so the next getDuration
   * recomputes.
   */
  private long cachedDuration = -1;
  private long totalAdded = 0;

  public final void addInterval(Date startTime, Date endTime, long newValueAdded) {
    totalAdded += newValueAdded;
    cachedDuration = -1;
    if(head == null) {
      head = new TransactionTimes();
      head.startTime = startTime;
      head.endTime = endTime;
    } else {
      TransactionTimes current = head;
      TransactionTimes last = null;

      // Stops at the first node whose start is not later than the new start, which keeps the chain
      // in descending start order.
      while(current != null && startTime.before(current.startTime)) {
        last = current;
        current = current.sibling;
      }

      // Because head is non-null, reaching null means the loop ran at least once, so last is set
      // and the node is appended at the tail.
      if(current == null) {
        // Need to add a new one
        current = new TransactionTimes();
        current.startTime = startTime;
        current.endTime = endTime;
        last.sibling = current;
        current.previous = last;
      } else if(current.endTime.before(startTime)) {
        final TransactionTimes newLeft = new TransactionTimes();
        newLeft.startTime = startTime;
        newLeft.endTime = endTime;

        current.previous = newLeft;
        newLeft.sibling = current;
        if(last != null) {
          last.sibling = newLeft;
          newLeft.previous = last;
        } else {
          head = newLeft;
        }
      } else if(current.endTime.before(endTime)) {
        current.endTime = endTime;
      }

      // Merge overlapping intervals walking back towards the head
      while(current != null) {
        final TransactionTimes previous = current.previous;
        if(previous != null && !current.endTime.before(previous.startTime)) {
          previous.startTime = current.startTime;
          if(current.endTime.after(previous.endTime))
            previous.endTime = current.endTime;
          previous.sibling = current.sibling;
          if(current.sibling != null)
            current.sibling.previous = previous;
        }
        current = previous;
      }
    }
  }

  /**
   * Gaps are not counted: [0,10] and [20,30] give 20.
   */
  public final long getDuration() {
    if(cachedDuration < 0) {
      long total = 0;
      TransactionTimes element = head;
      while(element != null) {
        total += (element.endTime.getTime() - element.startTime.getTime());
        element = element.sibling;
      }
      cachedDuration = total;
    }
    return cachedDuration;
  }

  public final long getTotalAdded() {
    return totalAdded;
  }
}
