/*
 * Enableable callback that turns off the guard panel's save prompt when it is passed true; passing
 * false leaves the prompt as it is.
 */
package com.xk72.charles.gui.lib;

final class PromptSaveListener implements Enableable
{
  private UnsavedChangesGuard holder;
  
  PromptSaveListener(UnsavedChangesGuard holder)
  {
    this.holder = holder;
  }
  
  public final void setEnabled(boolean saved)
  {
    if (saved)
      holder.panel.setPromptToSave(false);
  }
}
