package com.xk72.charles.gui.transaction.lib;

/**
 * The parts of a request or response whose sizes TransactionSummary totals; its ordinal indexes
 * the first dimension of the request and response size arrays.
 */
enum TransactionSummary$Type {
  /** Handshake, header and body together */
  TOTAL,
  /** TLS handshake */
  HANDSHAKE,
  /** Header */
  HEADER,
  /** Body */
  BODY
}
