/*
 * Something whose shown state can be reloaded on request.
 */
package com.xk72.charles.gui.transaction.viewers;

public interface Refreshable {
  void refresh();
}
