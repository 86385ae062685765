/*
 * Lets callers switch an object on or off through one method.
 */
package com.xk72.charles.gui.lib;

public interface Enableable {
  void setEnabled(boolean enabled);
}
