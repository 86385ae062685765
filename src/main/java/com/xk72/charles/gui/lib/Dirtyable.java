/*
 * Contract for reading and setting an unsaved-changes flag, with an extra setter that takes no
 * argument.
 */
package com.xk72.charles.gui.lib;

public interface Dirtyable
{
  public boolean isDirty();
  public void setDirty(boolean dirty);
  public void setDirty();
}
