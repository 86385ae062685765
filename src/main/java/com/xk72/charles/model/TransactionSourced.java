/*
 * Implemented by objects that can report the Transaction they come from.
 */
package com.xk72.charles.model;

public interface TransactionSourced {
  Transaction getSource();
}
