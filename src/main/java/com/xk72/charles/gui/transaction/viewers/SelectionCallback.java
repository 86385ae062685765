/*
 * Reports either the Refreshable that was chosen or that the choice was cancelled.
 */
package com.xk72.charles.gui.transaction.viewers;

public interface SelectionCallback {
  void onSelect(Refreshable initialSelection);

  void onCancel();
}
