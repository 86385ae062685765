/*
 * A mutable boolean holder, false until a caller writes to it.
 */
package com.xk72.charles.gui.lib;

public final class ComponentFilter {
  public boolean value = false;
}
