package com.xk72.charles.gui.transaction.lib;

/**
 * The statistics TransactionSummary keeps for each size; its ordinal indexes the size arrays.
 */
enum TransactionSummary$Dimension {
  /** Smallest completed value */
  MIN,
  /** Largest value */
  MAX,
  /** Sum of all values */
  TOTAL,
  /** Sum of the completed values */
  COMPLETED
}
